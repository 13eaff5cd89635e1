/*
 * Creates the opening ifm_accountbalance rows of new inner accounts: one row with a zero balance
 * per currency of each bank account (am_accountbank) linked to the accounts. The delete service
 * removes these rows again by accountbank.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class InitInnerAcctBalanceHelper {

    public static void saveAccountBalance(Long[] innerAcctIds) {
        if (innerAcctIds == null || innerAcctIds.length == 0) {
            return;
        }
        DynamicObject[] bankAccts = TmcDataServiceHelper.load("am_accountbank", "id,currency",
                new QFilter[]{new QFilter("inneracct.id", "in", innerAcctIds)});
        List<DynamicObject> balances = new ArrayList<>();
        for (DynamicObject bankAcct : bankAccts) {
            for (DynamicObject currencyRow : bankAcct.getDynamicObjectCollection("currency")) {
                DynamicObject balance = TmcDataServiceHelper.newDynamicObject("ifm_accountbalance");
                balance.set("accountbank", bankAcct);
                balance.set("currency", currencyRow.getDynamicObject("fbasedataid"));
                balance.set("balance", BigDecimal.ZERO);
                balances.add(balance);
            }
        }
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }
}
