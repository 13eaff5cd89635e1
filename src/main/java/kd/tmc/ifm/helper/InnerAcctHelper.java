/*
 * Inner-account helpers: which entities reference a bank account or inner account (for deletes),
 * the message naming them, keeping an inner account's bank account (am_accountbank) in step with
 * it, and telling which bank accounts are inner accounts.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ReferenceServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class InnerAcctHelper {

    /** Entities whose references do not block deleting an inner account: its delete removes them itself. */
    public static final String[] INNERACCT_IGNORE_REF_ON_DELETE = {"am_accountbank", "ifm_inneraccountinit"};

    /** Weak references to the bank account: balances are deleted with it, transaction details are checked on their own. */
    public static final String[] BANKACCT_IGNORE_REF_ON_DELETE = {"ifm_accountbalance", "ifm_transdetail"};

    /** am_accountbank field <- ifm_inneracct field, the same mapping as the push rule ifm_inneracct-am_accountbank. */
    private static final String[][] BANKACCT_FIELDS = {{"number", "number"}, {"name", "name"}, {"company", "org"},
            {"openorg", "org"}, {"bank", "finorg"}, {"defaultcurrency", "currency_dflt"}, {"acctstatus", "acctstatus"}};

    /** The entities that reference rows of the entity. */
    public static List<String> getRefEntityNames(String entity) {
        return ReferenceServiceHelper.getRefEntities(entity);
    }

    /** The entities that reference the row pk of the entity, leaving out the ignored ones. */
    public static List<String> getRefEntityNames(String entity, Long pk, String[] ignored) {
        List<String> refs = new ArrayList<>(ReferenceServiceHelper.getRefEntities(entity, pk));
        refs.removeAll(Arrays.asList(ignored));
        return refs;
    }

    public static String buildRefMessage(List<String> refEntityNames) {
        return ResManager.loadKDString("账户已被以下业务引用，不能删除：%s", "InnerAcctHelper_0", "tmc-ifm-business",
                String.join("、", refEntityNames));
    }

    /** Copies the inner account's fields onto its linked bank accounts and saves them with the operation's variables. */
    public static void updateBankAcct(DynamicObject innerAcct, Map<String, String> opVars) {
        DynamicObject[] bankAccts = TmcDataServiceHelper.load("am_accountbank", "id,inneracct,currency",
                new QFilter[]{new QFilter("inneracct.id", "=", innerAcct.getLong("id"))});
        if (bankAccts.length == 0) {
            return;
        }
        for (DynamicObject bankAcct : bankAccts) {
            for (String[] field : BANKACCT_FIELDS) {
                bankAcct.set(field[0], innerAcct.get(field[1]));
            }
            DynamicObjectCollection currencies = bankAcct.getDynamicObjectCollection("currency");
            currencies.clear();
            for (DynamicObject row : innerAcct.getDynamicObjectCollection("currency")) {
                currencies.addNew().set("fbasedataid", row.getDynamicObject("fbasedataid"));
            }
        }
        OperateOption option = OperateOption.create();
        if (opVars != null) {
            opVars.forEach(option::setVariableValue);
        }
        TmcOperateServiceHelper.execOperate("save", "am_accountbank", bankAccts, option, true);
    }

    /** The bank accounts among the given ids that belong to an inner account. */
    public static Set<Long> getInnerAcctIdSet(List<Long> bankAcctIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountbanks", "id,inneracct",
                new QFilter[]{new QFilter("id", "in", bankAcctIds)});
        return rows.stream().filter(r -> r.getLong("inneracct") != 0).map(r -> r.getLong("id")).collect(Collectors.toSet());
    }
}
