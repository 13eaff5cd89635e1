package kd.tmc.ifm.mservice.transdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * Inner transaction details (ifm_transdetail) of paid transfer and receipt bills. A detail row holds its source bill,
 * the inner bank account (accountbank), currency, the amount as debitamount (paid out) or creditamount (received),
 * the dates, the bank check flag and receredtype Pending until a cashier bill is matched to it.
 */
public class TransDetailService {

    /**
     * Creates, saves and returns the details of a paid bill. A transfer bill (ifm_transhandlebill, amount actpayamt)
     * pays out of payeracctbank; an inner transfer also credits payeeacctbank, and a release only credits it.
     * A receipt bill (ifm_rectransbill, amount actrecamt) credits payeeaccountbank.
     */
    public static DynamicObject[] createTransDetail(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        List<DynamicObject> details = new ArrayList<>(2);
        if ("ifm_rectransbill".equals(entity)) {
            details.add(newDetail(bill, entity, bill.getDynamicObject("payeeaccountbank"), bill.getBigDecimal("actrecamt"), false, 1));
        } else {
            String transType = bill.getString("transtype");
            BigDecimal amount = bill.getBigDecimal("actpayamt");
            if (!TransTypeEnum.isRelease(transType)) {
                details.add(newDetail(bill, entity, bill.getDynamicObject("payeracctbank"), amount, true, details.size() + 1));
            }
            if (TransTypeEnum.isRelease(transType) || TransTypeEnum.isInnerFundTransfer(transType)) {
                details.add(newDetail(bill, entity, bill.getDynamicObject("payeeacctbank"), amount, false, details.size() + 1));
            }
        }
        DynamicObject[] detailArr = details.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(detailArr);
        return detailArr;
    }

    private static DynamicObject newDetail(DynamicObject bill, String entity, DynamicObject account, BigDecimal amount, boolean isPay, int seq) {
        DynamicObject detail = TmcDataServiceHelper.newDynamicObject("ifm_transdetail");
        detail.set("billno", bill.getString("billno") + "-" + seq);
        detail.set("sourcebillid", bill.getLong("id"));
        detail.set("sourcebilltype", entity);
        detail.set("sourcebillno", bill.getString("billno"));
        detail.set("accountbank", account);
        detail.set("currency", bill.getDynamicObject("currency"));
        detail.set("debitamount", isPay ? amount : BigDecimal.ZERO);
        detail.set("creditamount", isPay ? BigDecimal.ZERO : amount);
        detail.set("bizdate", bill.getDate("bizdate"));
        // The transaction date is the pay date where the bill has one.
        detail.set("transdate", bill.getDate("paydate") != null ? bill.getDate("paydate") : bill.getDate("bizdate"));
        detail.set("bankcheckflag", bill.getString("bankcheckflag"));
        detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        return detail;
    }

    /** The details (id, sourcebillid, billno) whose source bill is one of the given ids. */
    public static DynamicObjectCollection getDetailColls(List<Long> srcIds) {
        return QueryServiceHelper.query("ifm_transdetail", "id,sourcebillid,billno",
                new QFilter[]{new QFilter("sourcebillid", "in", srcIds)});
    }

    /**
     * Reverts details: they are deleted, then the cashier payment (isPay) or receipt bills matched to them lose the
     * match; a refused delete throws before any cashier bill changes.
     */
    public static void revertTransDetail(Object[] ids, boolean isPay) {
        TmcOperateServiceHelper.execOperate("delete", "ifm_transdetail", ids, OperateOption.create());
        String casEntity = isPay ? "cas_paybill" : "cas_recbill";
        DynamicObject[] casBills = TmcDataServiceHelper.load(casEntity, "id,transdetailid",
                new QFilter[]{new QFilter("transdetailid", "in", Arrays.asList(ids))});
        for (DynamicObject casBill : casBills) {
            casBill.set("transdetailid", null);
        }
        SaveServiceHelper.save(casBills);
    }

    /** Deletes transfer bills (true) or receipt transfer bills (false). */
    public static void deleteTransBill(Object[] ids, boolean isTransHandleBill) {
        TmcOperateServiceHelper.execOperate("delete", isTransHandleBill ? "ifm_transhandlebill" : "ifm_rectransbill",
                ids, OperateOption.create());
    }

    /** Deletes cashier payment bills (true) or cashier receipt bills (false). */
    public static void deleteCasPayRecBill(Object[] ids, boolean isPayBill) {
        TmcOperateServiceHelper.execOperate("delete", isPayBill ? "cas_paybill" : "cas_recbill", ids, OperateOption.create());
    }
}
