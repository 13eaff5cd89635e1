package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Look-ups in the cashier module's data. */
public final class CasBusinessHelper {

    private CasBusinessHelper() {
    }

    /** True when every cashier journal row (cas_bankjournal) of the bank account is reconciled (ischeck). */
    public static boolean journalIsCheck(DynamicObject bankAcct) {
        return !QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{
                new QFilter("accountbank", "=", bankAcct.getPkValue()), new QFilter("ischeck", "!=", true)});
    }
}
