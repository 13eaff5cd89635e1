package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PayStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/** Payment state of transfer bills and its write-back to their deduction or acceptance source bills. */
public class TransBillHelper {

    /** Passive payment (被动付款): the payment identify has type "1". */
    private static boolean isPassiveIdentify(DynamicObject paymentIdentify) {
        return paymentIdentify != null && "1".equals(paymentIdentify.getString("type"));
    }

    /** A deduction is paid at once unless it is a centre agent deduction paid actively. */
    public static boolean isAutoPaid(DynamicObject deduction) {
        String deductionType = deduction.getString("deductiontype");
        return !DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType)
                || isPassivePay(deduction.getDynamicObject("paymentidentify"), deductionType);
    }

    /** A centre agent deduction with a passive payment identify. */
    public static boolean isPassivePay(DynamicObject paymentIdentify, String deductionType) {
        return DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType) && isPassiveIdentify(paymentIdentify);
    }

    public static boolean isTranPassivePay(DynamicObject transBill) {
        return isPassiveIdentify(transBill.getDynamicObject("paymentidentify"));
    }

    /**
     * Writes the paid state to the source: the deduction's entry row (sourcebillentryid) succeeds and its status goes
     * upstream; an acceptance bill takes the paid status.
     */
    public static void writeDeDuctionPayAccStatus(DynamicObject transBill) {
        String sourceBillType = transBill.getString("sourcebilltype");
        if (TransSourceTypeEnum.isIfmDeduction(sourceBillType)) {
            DynamicObject deduction = TmcDataServiceHelper.loadSingle(transBill.get("sourcebillid"), "ifm_deduction", "id,entryentity");
            long entryId = transBill.getLong("sourcebillentryid");
            deduction.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getLong("id") == entryId)
                    .forEach(row -> row.set("paystatus", PayStatusEnum.SUCCEED.getValue()));
            SaveServiceHelper.save(new DynamicObject[]{deduction});
            DeductionPayHelper.payStatusWriteBack(new DynamicObject[]{deduction});
        } else if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
            writePayAccStatus(transBill);
        }
    }

    /** The source acceptance bill takes the transfer bill's paid status. */
    public static void writePayAccStatus(DynamicObject transBill) {
        DynamicObject acceptBill = loadAcceptanceBill(transBill);
        acceptBill.set("paidstatus", transBill.getString("paidstatus"));
        SaveServiceHelper.save(new DynamicObject[]{acceptBill});
    }

    /** The source acceptance bill takes the pay date and bank check flag; returned with its own source. */
    public static DynamicObject syncAcceptanceBill(DynamicObject transBill) {
        DynamicObject acceptBill = loadAcceptanceBill(transBill);
        acceptBill.set("paydate", transBill.getDate("paydate"));
        acceptBill.set("bankcheckflag", transBill.getString("bankcheckflag"));
        SaveServiceHelper.save(new DynamicObject[]{acceptBill});
        return acceptBill;
    }

    private static DynamicObject loadAcceptanceBill(DynamicObject transBill) {
        return TmcDataServiceHelper.loadSingle("ifm_payacceptancebill", "id,sourcebillid,sourcebilltype,paidstatus,paydate,bankcheckflag",
                new QFilter[]{new QFilter("id", "=", transBill.getLong("sourcebillid"))});
    }

    /** The flag sent to cas: a linkage payment's bank-side flag where there is one, else the bill's own flag. */
    public static String getBankCheckFlagToCas(DynamicObject transBill, String flag, String beiFlag) {
        if (TransTypeEnum.isLinkagePAY(transBill.getString("transtype")) && EmptyUtil.isNoEmpty(beiFlag)) {
            return beiFlag;
        }
        return flag;
    }

    /** The bank-side flag: the bank's own for a linkage payment, else empty; genIfEmpty makes a new one when it is empty. */
    public static String getBankCheckFlag(String transType, String beiFlag, boolean genIfEmpty) {
        String flag = TransTypeEnum.isLinkagePAY(transType) && EmptyUtil.isNoEmpty(beiFlag) ? beiFlag : "";
        return genIfEmpty && EmptyUtil.isEmpty(flag) ? GenBankcheckCode.genCode() : flag;
    }

    /** App parameter "bookifm": the company keeps a funds-accounting book. */
    public static boolean isBookIfm(long companyId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.IFM.getId(), companyId, "bookifm");
    }

    /** App parameter "bookinner": the company keeps an internal book. */
    public static boolean isBookInner(long companyId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.IFM.getId(), companyId, "bookinner");
    }
}
