/*
 * Checks behind closing an inner account. getValidataMsg lists the unfinished cashier bills of
 * one kind on the account's bank account; validataBalance checks that the account's balances are
 * zero. Each check runs only when the AM close-control items (bankacctclosectrlitem) name it:
 * "<kind>check" for the bill kinds (paycheck, reccheck, agentcheck) and "balancecheck".
 */
package kd.tmc.ifm.business.validator.helper;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class InnerAcctBusHelper {

    /** Bill numbers (comma-joined) of the bills not yet paid/received (status D) on the bank account, or "". */
    public static String getValidataMsg(String billEntity, long bankAcctId, String checkItems, String kind) {
        if (checkItems == null || !checkItems.contains(kind + "check")) {
            return "";
        }
        // the receipt bill names its account accountbank, the payment bills payeracctbank
        String acctField = "rec".equals(kind) ? "accountbank" : "payeracctbank";
        QFilter filter = new QFilter(acctField, "=", bankAcctId).and("billstatus", "!=", BillStatusEnum.PAYED.getValue());
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntity, "id,billno", filter.toArray());
        return bills.stream().map(b -> b.getString("billno")).collect(Collectors.joining(","));
    }

    /** False when a balance row of the bank account (ifm_accountbalance) is not zero. */
    public static boolean validataBalance(DynamicObject bankAcct, String checkItems) {
        if (checkItems == null || !checkItems.contains("balancecheck")) {
            return true;
        }
        DynamicObjectCollection balances = QueryServiceHelper.query("ifm_accountbalance", "id,balance",
                new QFilter("accountbank", "=", bankAcct.getLong("id")).toArray());
        return balances.stream().allMatch(b -> b.getBigDecimal("balance") == null
                || b.getBigDecimal("balance").compareTo(BigDecimal.ZERO) == 0);
    }
}
