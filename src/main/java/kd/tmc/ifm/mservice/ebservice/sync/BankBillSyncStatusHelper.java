package kd.tmc.ifm.mservice.ebservice.sync;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.helper.TransDetailHelper;

/**
 * Brings a transfer bill's payment onto the cashier payment bill (cas_paybill) behind its acceptance bill. The
 * status info names the cas_paybill (payBillId) and the paying transfer bill (bankBillId) and carries that bill's
 * bank status; its one detail carries the bank check flag (bankDetailSeqId), the transfer bill's bank message and
 * the pay date.
 */
public class BankBillSyncStatusHelper {

    public static SyncStatusInfo getSyncStatusInfo(Long transBillId, Long casPayBillId, String flag) {
        SyncStatusInfo info = new SyncStatusInfo();
        info.setEntityType("cas_paybill");
        info.setPayBillId(casPayBillId);
        info.setBankBillId(transBillId);
        info.setStatusCode(EBResultStatusCode.SUCCESS);
        DynamicObject transBill = TmcDataServiceHelper.loadSingle(transBillId, "ifm_transhandlebill", "id,bankpaystatus,bankreturnmsg");
        info.setBankPayStatus(transBill.getString("bankpaystatus"));
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setBankDetailSeqId(flag);
        detail.setEbStatusMsg(transBill.getString("bankreturnmsg"));
        info.getDetailList().add(detail);
        return info;
    }

    /**
     * Writes the flag and pay date onto the cas_paybill (loaded when casPayBill is null), paid when isPaid, then
     * matches the given details with it by that flag.
     */
    public static void syncPaymentBill(SyncStatusInfo info, DynamicObject casPayBill, List<Long> detailIds, boolean isPaid) {
        DynamicObject payBill = casPayBill != null ? casPayBill : loadPayBill(info);
        writePayment(info, payBill, isPaid);
        SaveServiceHelper.save(new DynamicObject[]{payBill});
        TransDetailHelper.matchBillByBankCheckFlag(detailIds, true);
    }

    /** Writes the bank's result (status, message, submit state) and the payment onto the cas_paybill. */
    public static void syncBankBill(SyncStatusInfo info) {
        DynamicObject payBill = loadPayBill(info);
        writePayment(info, payBill, info.getStatusCode() == EBResultStatusCode.SUCCESS);
        payBill.set("bankpaystatus", info.getBankPayStatus());
        if (!info.getDetailList().isEmpty()) {
            payBill.set("bankreturnmsg", info.getDetailList().get(0).getEbStatusMsg());
        }
        payBill.set("iscommitbe", info.isCommitBe() ? "1" : "0");
        payBill.set("commitbetime", info.getCommitBeTime());
        SaveServiceHelper.save(new DynamicObject[]{payBill});
    }

    /** The cas_paybill behind the transfer bill's acceptance bill, or 0 when that acceptance bill has none. */
    public static long getCasPayBillId(DynamicObject transBill) {
        DynamicObject acceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid,sourcebilltype",
                new QFilter[]{new QFilter("id", "=", transBill.getLong("sourcebillid"))});
        if (acceptBill == null || !"cas_paybill".equals(acceptBill.getString("sourcebilltype"))) {
            return 0L;
        }
        return acceptBill.getLong("sourcebillid");
    }

    private static DynamicObject loadPayBill(SyncStatusInfo info) {
        return TmcDataServiceHelper.loadSingle(info.getPayBillId(), "cas_paybill", "id,billstatus,bankcheckflag,paydate,bankpaystatus,bankreturnmsg,iscommitbe,commitbetime");
    }

    private static void writePayment(SyncStatusInfo info, DynamicObject payBill, boolean isPaid) {
        if (!info.getDetailList().isEmpty()) {
            SyncStatusDetail detail = info.getDetailList().get(0);
            payBill.set("bankcheckflag", detail.getBankDetailSeqId());
            payBill.set("paydate", detail.getPayDate());
        }
        if (isPaid) {
            payBill.set("billstatus", BillStatusEnum.PAYED.getValue());
        }
    }
}
