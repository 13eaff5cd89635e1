package kd.tmc.ifm.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Batch checks run before a bill's payment or receipt is cancelled; each returns the ids that
 * fail. Vouchers are gl_voucher rows naming their bill by sourcebilltype/sourcebillid; a
 * downloaded bank statement line is a bei_transdetail row whose sourcebillid is an ifm_transdetail
 * id; the settlement centre's acceptance date is the acceptdate of its ifm_settcentersetting row.
 */
public class TransValidatorHelper {

    /** The bills of the entity that already have a voucher. */
    public static Set<Long> hasVoucherList(String entity, List<Long> ids) {
        Set<Long> hasVoucherIds = new HashSet<>();
        if (EmptyUtil.isEmpty(ids)) {
            return hasVoucherIds;
        }
        QueryServiceHelper.query("gl_voucher", "sourcebillid", new QFilter[]{
                new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "in", ids)})
                .forEach(v -> hasVoucherIds.add(v.getLong("sourcebillid")));
        return hasVoucherIds;
    }

    /**
     * The bills whose transaction details (ifm_transdetail) are on a downloaded bank statement.
     * When bankmentIds is given, only the bills among it are checked.
     */
    public static Set<Long> checkTransDetailRef(String entity, List<Long> ids, Set<Long> bankmentIds) {
        Set<Long> refIds = new HashSet<>();
        Set<Long> checkIds = new HashSet<>(ids);
        if (bankmentIds != null) {
            checkIds.retainAll(bankmentIds);
        }
        if (checkIds.isEmpty()) {
            return refIds;
        }
        Map<Long, Long> detailToBill = new HashMap<>();
        QueryServiceHelper.query("ifm_transdetail", "id,sourcebillid", new QFilter[]{
                new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "in", checkIds)})
                .forEach(d -> detailToBill.put(d.getLong("id"), d.getLong("sourcebillid")));
        if (detailToBill.isEmpty()) {
            return refIds;
        }
        QueryServiceHelper.query("bei_transdetail", "sourcebillid", new QFilter[]{
                new QFilter("sourcebillid", "in", detailToBill.keySet())})
                .forEach(s -> refIds.add(detailToBill.get(s.getLong("sourcebillid"))));
        return refIds;
    }

    /**
     * The bills whose trade date (paydate) falls on a day before the acceptance date of their
     * settlement centre (scorg, the org of ifm_settcentersetting.settlecenter).
     */
    public static Set<Long> checkSetterCenterAcceptdate(String entity, List<Long> ids) {
        Set<Long> errorIds = new HashSet<>();
        if (EmptyUtil.isEmpty(ids)) {
            return errorIds;
        }
        DynamicObject[] bills = TmcDataServiceHelper.load(entity, "id,scorg,paydate",
                new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("scorg.id"));
        }
        Map<Long, Date> acceptDates = new HashMap<>();
        for (DynamicObject setting : TmcDataServiceHelper.load("ifm_settcentersetting",
                "id,settlecenter,acceptdate", new QFilter[]{new QFilter("settlecenter.org.id", "in", orgIds)})) {
            acceptDates.put(setting.getLong("settlecenter.org.id"), setting.getDate("acceptdate"));
        }
        for (DynamicObject bill : bills) {
            Date tradeDate = bill.getDate("paydate");
            Date acceptDate = acceptDates.get(bill.getLong("scorg.id"));
            if (tradeDate != null && acceptDate != null
                    && DateUtils.truncateDate(tradeDate).before(DateUtils.truncateDate(acceptDate))) {
                errorIds.add(bill.getLong("id"));
            }
        }
        return errorIds;
    }
}
