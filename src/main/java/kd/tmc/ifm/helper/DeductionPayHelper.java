/*
 * Records the outcome of deduction payments. A rejected row is marked failed with the returned
 * message and saved, then each row's pay status is copied onto the upstream bill it names. payBack
 * drives this whole path and calls payStatusWriteBack after saving the deductions;
 * payStatusWriteBack can also be called on its own.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.DeductionPayBean;
import kd.tmc.ifm.enums.PayStatusEnum;

/**
 * Pay status of the deduction entry rows. Each entry row may name the upstream bill it pays (e_sourcebilltype,
 * e_sourcebillid); that bill's paystatus follows the row's.
 */
public class DeductionPayHelper {

    /** Writes each entry row's paystatus onto its upstream bill; rows without one are skipped. */
    public static void payStatusWriteBack(DynamicObject[] deductions) {
        // Groups statuses by source entity so each entity is loaded and saved once. When two rows
        // name the same upstream bill, the later row's status wins.
        Map<String, Map<Long, String>> statusByEntity = new HashMap<>();
        for (DynamicObject deduction : deductions) {
            for (DynamicObject row : deduction.getDynamicObjectCollection("entryentity")) {
                String srcType = row.getString("e_sourcebilltype");
                long srcId = row.getLong("e_sourcebillid");
                if (EmptyUtil.isEmpty(srcType) || srcId == 0L) {
                    continue;
                }
                statusByEntity.computeIfAbsent(srcType, k -> new HashMap<>()).put(srcId, row.getString("paystatus"));
            }
        }
        for (Map.Entry<String, Map<Long, String>> entry : statusByEntity.entrySet()) {
            Map<Long, String> statuses = entry.getValue();
            // Only upstream bills that still exist are loaded, so ids of missing bills are dropped
            // without an error.
            DynamicObject[] srcBills = TmcDataServiceHelper.load(entry.getKey(), "id,paystatus",
                    new QFilter[]{new QFilter("id", "in", statuses.keySet())});
            for (DynamicObject srcBill : srcBills) {
                srcBill.set("paystatus", statuses.get(srcBill.getLong("id")));
            }
            SaveServiceHelper.save(srcBills);
        }
    }

    /** A rejected transfer bill: its deduction entry row fails with the reason, and the status goes upstream. */
    public static void payBack(List<DeductionPayBean> payBeans) {
        // Grouping by deduction id means the get call below is non-null for every deduction loaded
        // by these ids.
        Map<Long, List<DeductionPayBean>> beansByBill = payBeans.stream()
                .collect(Collectors.groupingBy(DeductionPayBean::getBillId));
        DynamicObject[] deductions = TmcDataServiceHelper.load("ifm_deduction", "id,entryentity",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(beansByBill.keySet()))});
        for (DynamicObject deduction : deductions) {
            for (DeductionPayBean bean : beansByBill.get(deduction.getLong("id"))) {
                for (DynamicObject row : deduction.getDynamicObjectCollection("entryentity")) {
                    // A bean without an entry row id marks no row. The == compares unboxed long
                    // values, so Long identity never matters here.
                    if (bean.getEntryRowId() != null && row.getLong("id") == bean.getEntryRowId()) {
                        row.set("paystatus", PayStatusEnum.FAIL.getValue());
                        row.set("returnmsg", bean.getReturnMessage());
                    }
                }
            }
        }
        SaveServiceHelper.save(deductions);
        // Runs after the save so the upstream bills receive the FAIL status now held on the rows.
        // Only the upstream bills are reloaded, not the deductions.
        payStatusWriteBack(deductions);
    }
}
