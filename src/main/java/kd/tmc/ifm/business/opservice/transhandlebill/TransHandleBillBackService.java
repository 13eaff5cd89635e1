/*
 * Rejects transfer handling bills and pushes the rejection back to their sources. Bills sourced
 * from a deduction become DeductionPayBean entries carrying the bill id, entry row id and
 * rejection reason, and DeductionPayHelper.payBack handles them in one call. Bills sourced from a
 * payment acceptance bill have those acceptance bills loaded and set to refused and saved status;
 * acceptance bills that themselves came from cas_paybill have their source ids collected. The
 * transfer bills are then saved, and each collected cas id is written back through
 * TransBillBusHelper with the rejection of the transfer bill that rejected its acceptance bill.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;

/**
 * 转账处理单驳回服务
 *
 */
public class TransHandleBillBackService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TransHandleBillBackService.class);
    
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(10);
        list.add("sourcebilltype");
        list.add("sourcebillentryid");
        list.add("sourcebillid");
        list.add("bankpaystatus");
        list.add("reason");
        list.add("backuser");
        list.add("backdate");
        return list;
    }
    
    @Override
    public void process(DynamicObject[] transBills) throws KDException {
        // The collections are sized to the bill count, the most ids they can receive.
        // casPayTransBills maps each cas_paybill id to the transfer bill whose rejection it takes.
        Map<Long, DynamicObject> casPayTransBills = new HashMap<>(transBills.length);
        List<Long> acceptBillIds = new ArrayList<>(transBills.length);
        // acceptance bill id -> the transfer bill that rejects it
        Map<Long, DynamicObject> acceptTransBills = new HashMap<>(transBills.length);
        List<DeductionPayBean> deductionPayBeans = new ArrayList<>(10);
        for (DynamicObject transBill : transBills) {
            String sourceBillType = transBill.getString("sourcebilltype");
            // A bill of any other source type fits neither branch, adds nothing to either list,
            // and is still saved at the end.
            if (TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType)) {
                acceptBillIds.add(transBill.getLong("sourcebillid"));
                acceptTransBills.put(transBill.getLong("sourcebillid"), transBill);
            } else if (TransSourceTypeEnum.IFM_DEDUCTION.getValue().equals(sourceBillType)) {
                Long deductionBillId = (Long) transBill.get("sourcebillid");
                Long sourceBillEntryId = (Long) transBill.get("sourcebillentryid");
                DeductionPayBean deductionPayBean = new DeductionPayBean();
                deductionPayBean.setBillId(deductionBillId);
                deductionPayBean.setEntryRowId(sourceBillEntryId);
                deductionPayBean.setReturnMessage(transBill.getString("reason"));
                deductionPayBeans.add(deductionPayBean);
            }
        }
        // payBack is skipped entirely when no deduction-sourced bill is in the batch.
        if (deductionPayBeans.size() > 0) {
            // 扣款的原单处理
            DeductionPayHelper.payBack(deductionPayBeans);
        }
        if (!acceptBillIds.isEmpty()) {
            // 反写承兑汇票：驳回原因/退票人/退票日期
            DynamicObject[] acceptBills = TmcDataServiceHelper.load("ifm_payacceptancebill", "reason,backuser,backdate,bizstatus,billstatus,sourcebillid,sourcebilltype", new QFilter[]{
                new QFilter("id", "in", acceptBillIds)});
            // Each acceptance bill takes the rejection reason, user and date of its own transfer
            // bill, moves to the REFUSED business status, and drops back to the SAVE bill status.
            for (DynamicObject acceptBill : acceptBills) {
                DynamicObject transBill = acceptTransBills.get(acceptBill.getLong("id"));
                acceptBill.set("reason", transBill.get("reason"));
                acceptBill.set("backuser", transBill.get("backuser"));
                acceptBill.set("backdate", transBill.get("backdate"));
                acceptBill.set("bizstatus", PayAcceptBizStatusEnum.REFUSED.getValue());
                acceptBill.set("billstatus", BillStatusEnum.SAVE.getValue());
                // Only acceptance bills sourced from cas_paybill contribute ids, so there may be no
                // cas write-back at all.
                if ("cas_paybill".equals(acceptBill.getString("sourcebilltype"))) {
                    casPayTransBills.put(acceptBill.getLong("sourcebillid"), transBill);
                }
            }
            // Acceptance bills are saved before the transfer bills, and both saves happen before
            // the write-back to cas.
            SaveServiceHelper.save(acceptBills);
        }
        SaveServiceHelper.save(transBills);
        casPayTransBills.forEach((casPayId, transBill) -> TransBillBusHelper.writeBackToCas(transBill, Collections.singletonList(casPayId)));
    }
}
