package kd.tmc.ifm.mservice.ebservice.sync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * Applies a bank payment result to the transfer bill it pays (payBillId of entityType). Bank pay status "success"
 * makes the bill paid on the bank's pay date, "fail" puts it back to waiting; any other status leaves it paying.
 */
public class TransBillSyncStatusService {

    public void syncStatus(SyncStatusInfo info) {
        DynamicObject bill = TmcDataServiceHelper.loadSingle(info.getPayBillId(), info.getEntityType(),
                "id,paidstatus,paydate,bankpaystatus,bankreturnmsg,beibankcheckflag,commitbetime");
        String bankPayStatus = info.getBankPayStatus();
        bill.set("bankpaystatus", bankPayStatus);
        bill.set("commitbetime", info.getCommitBeTime());
        SyncStatusDetail detail = info.getDetailList().isEmpty() ? new SyncStatusDetail() : info.getDetailList().get(0);
        bill.set("bankreturnmsg", detail.getEbStatusMsg());
        bill.set("beibankcheckflag", detail.getBankDetailSeqId());
        if ("success".equals(bankPayStatus)) {
            bill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
            bill.set("paydate", detail.getPayDate());
        } else if ("fail".equals(bankPayStatus)) {
            bill.set("paidstatus", TransBillPaidStatusEnum.WAITING.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
