package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;

/**
 * Write-off look-ups for current-interest bills (ifm_currentintbill). The settlement centre's
 * pre-interest method is kept in its ifm_settcentersetting row (field preintway, PreIntWayEnum
 * values); bills are grouped by interest object and ordered by begindate.
 */
public class SettleIntWriteOffHelper {

    /** The centre's pre-interest method; null when the centre is empty or has no setting. */
    public static String getPreIntWay(DynamicObject settleCenter) {
        if (settleCenter == null) {
            return null;
        }
        DynamicObject setting = TmcDataServiceHelper.loadSingle("ifm_settcentersetting", "id,preintway",
                new QFilter[]{new QFilter("settlecenter", "=", settleCenter.getPkValue())});
        return setting == null ? null : setting.getString("preintway");
    }

    /** The latest bill (by begindate) of the given biztype for the bill's interest object, or null. */
    public static DynamicObject getLastIntBill(DynamicObject bill, String bizType) {
        DynamicObject intObject = bill.getDynamicObject("intobject");
        if (intObject == null) {
            return null;
        }
        QFilter filter = new QFilter("intobject", "=", intObject.getPkValue());
        filter.and(new QFilter("biztype", "=", bizType));
        DynamicObject[] bills = TmcDataServiceHelper.load("ifm_currentintbill", "id,begindate",
                filter.toArray(), "begindate desc");
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * The audited, not yet written-off pre-interest bills that the interest bills can write off:
     * same interest object, beginning on or after the interest bill's begindate. extFilter, when
     * given, further narrows the bills.
     */
    public static DynamicObject[] getPreIntBills(DynamicObject[] intBills, QFilter extFilter) {
        List<DynamicObject> preIntBills = new ArrayList<>();
        for (DynamicObject intBill : intBills) {
            DynamicObject intObject = intBill.getDynamicObject("intobject");
            if (intObject == null) {
                continue;
            }
            QFilter filter = new QFilter("intobject", "=", intObject.getPkValue());
            filter.and(new QFilter("biztype", "=", CurrentBizTypeEnum.PREINT.getValue()));
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.NO_WRITEOFF.getValue()));
            Date beginDate = intBill.getDate("begindate");
            if (beginDate != null) {
                filter.and(new QFilter("begindate", ">=", beginDate));
            }
            if (extFilter != null) {
                filter.and(extFilter);
            }
            for (DynamicObject preIntBill : TmcDataServiceHelper.load("ifm_currentintbill",
                    "id,begindate,intobject,writeoffstatus", filter.toArray(), "begindate desc")) {
                preIntBills.add(preIntBill);
            }
        }
        return preIntBills.toArray(new DynamicObject[0]);
    }
}
