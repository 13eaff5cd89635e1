/*
 * Synchronises bank payment results back onto transfer handling bills and their linked payment
 * bills. For a bill submitted to the bank and still paying, it reads the bank payment bill created
 * from it and hands its state to TransBillSyncStatusService. For a paid bill sourced from a
 * payment acceptance bill, it writes the acceptance status and then checks the linked cas_paybill.
 * If that bill is still in the BEING status, it pushes a bank-status sync and matches pending
 * details. If the bill is already PAYED, it only matches details.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillSyncStatusService;

public class TransHandelSynStatusService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TransHandelSynStatusService.class);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // beiBankCheckFlag is reset for every bill, so a flag taken from one bill's bank payment
        // bill never carries over to the next bill.
        for (DynamicObject transBill : dataEntities) {
            boolean isCommitbe = transBill.getBoolean("iscommitbe");
            String paidStatus = transBill.getString("paidstatus");
            boolean isPay = TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus);
            String beiBankCheckFlag = "";
            // Only a bill that was submitted to the bank (iscommitbe) and whose stored paid status
            // is PAYING triggers a bank status pull; isPay is computed from the value read before
            // any sync.
            if (!isPay && isCommitbe && TransBillPaidStatusEnum.PAYING.getValue().equals(paidStatus)) {
                // The selected fields are exactly those getSyncStatusInfo reads, and the filter
                // links the bank payment bill to this transfer bill through its sourcebillid.
                DynamicObject bankpayBill = QueryServiceHelper.queryOne("bei_bankpaybill", "id,bankpaystate,sourcebillid,statementrefno,bankreturnmsg,paytime", new QFilter[]{
                    new QFilter("sourcebillid", "=", transBill.getPkValue())
                });
                logger.info("cas update");
                // The submit time comes from the transfer bill, because the bank payment bill
                // query does not select it.
                this.synTransBillStatus(bankpayBill, transBill.getDate("commitbetime"));
                // The statement reference of the bank payment bill is kept as the bank-side check
                // flag for the later cas sync.
                beiBankCheckFlag = bankpayBill.getString("statementrefno");
            }

            // Paid bills whose source is a payment acceptance bill also need their linked
            // cas_paybill brought in line.
            if (isPay && "ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
                TransBillHelper.writePayAccStatus(transBill);
                long casPayBillId = BankBillSyncStatusHelper.getCasPayBillId(transBill);
                DynamicObject casPayBill = QueryServiceHelper.queryOne("cas_paybill", "id,billstatus", new QFilter[]{
                    new QFilter("id", "=", casPayBillId)
                });
                if (EmptyUtil.isEmpty(casPayBill)) {
                    logger.info("casPayBill is empty, casPayBillId:{}", casPayBillId);
                    continue;
                }
                if (BillStatusEnum.BEING.getValue().equals(casPayBill.getString("billstatus"))) {
                    // When no statement reference was taken from a bank payment bill in this
                    // iteration, the bill's stored beibankcheckflag is used instead.
                    beiBankCheckFlag = EmptyUtil.isEmpty(beiBankCheckFlag) ?
                        transBill.getString("beibankcheckflag") : beiBankCheckFlag;
                    String bankCheckBei = TransBillHelper.getBankCheckFlag(transBill.getString("transtype"), beiBankCheckFlag, false);
                    String bankCheckFlagToCas = TransBillHelper.getBankCheckFlagToCas(transBill, transBill.getString("bankcheckflag"), bankCheckBei);
                    logger.info("cas update being");
                    SyncStatusInfo info = BankBillSyncStatusHelper.getSyncStatusInfo(transBill.getLong("id"), casPayBill.getLong("id"), bankCheckFlagToCas);
                    // Each detail's pay date is overwritten with the transfer bill's paydate,
                    // whatever the helper filled in.
                    info.getDetailList().forEach(o -> o.setPayDate(transBill.getDate("paydate")));
                    info.setCommitBe(true);
                    info.setCommitBeTime(transBill.getDate("commitbetime"));
                    BankBillSyncStatusHelper.syncBankBill(info);
                    // Matching runs only after syncBankBill, so the pending details are matched
                    // against the synced payment bill.
                    this.detailMatch(transBill.getLong("id"));
                } else if (BillStatusEnum.PAYED.getValue().equals(casPayBill.getString("billstatus"))) {
                    logger.info("match details");
                    this.detailMatch(transBill.getLong("id"));
                }
            }
        }
    }

    /**
     * Queries the ids of transaction details sourced from the given transfer bill that are still
     * in the Pending received/recorded type. It passes them to matchBillByBankCheckFlag with true.
     * If no pending detail exists, nothing is called.
     */
    private void detailMatch(Long tranBillId) {
        DynamicObjectCollection details = QueryServiceHelper.query("ifm_transdetail", "id", new QFilter[]{
            new QFilter("sourcebillid", "=", tranBillId),
            new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue())
        });
        if (EmptyUtil.isNoEmpty(details)) {
            TransDetailHelper.matchBillByBankCheckFlag(details.stream().map(o -> o.getLong("id")).collect(Collectors.toList()), true);
        }
    }

    private void synTransBillStatus(DynamicObject bankpayBill, Date commitbeTime) {
        SyncStatusInfo info = getSyncStatusInfo(bankpayBill);
        info.setCommitBeTime(commitbeTime);
        TransBillSyncStatusService syncService = new TransBillSyncStatusService();
        syncService.syncStatus(info);
    }

    /**
     * Builds a status info that is always marked as submitted to the bank and successful, typed as
     * ifm_transhandlebill. Its pay bill id is the bank bill's sourcebillid, which is the transfer
     * bill id. It holds exactly one detail: the detail sequence id is the statement reference, the
     * message is the bank return message, and the date is paytime passed through
     * DateUtils.truncateDate.
     */
    private SyncStatusInfo getSyncStatusInfo(DynamicObject bankpayBill) {
        SyncStatusInfo info = new SyncStatusInfo();
        info.setCommitBe(true);
        info.setBankBillId(bankpayBill.getLong("id"));
        info.setBankPayStatus(bankpayBill.getString("bankpaystate"));
        info.setPayBillId(bankpayBill.getLong("sourcebillid"));
        // 表示成功
        info.setStatusCode(EBResultStatusCode.SUCCESS);
        info.setEntityType("ifm_transhandlebill");
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setBankDetailSeqId(bankpayBill.getString("statementrefno"));
        detail.setEbStatusMsg(bankpayBill.getString("bankreturnmsg"));
        detail.setPayDate(DateUtils.truncateDate(bankpayBill.getDate("paytime")));
        info.setDetailList(Collections.singletonList(detail));
        return info;
    }
}
