/*
 * Covers the inner-account operations save, import save, audit, the audit rollback and delete,
 * together with the bank accounts and balance rows they create or remove. Each test seeds inner
 * accounts through acct and reference data from REFS. It then checks the linked bank accounts
 * through bankAccts and counts balance rows through balances. The rollback test drives
 * InnerAcctAuditService directly, calling beforeCommit and then handlerException on the same rows.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class InnerAcctServicesTest {

    /**
     * Financial org 7 belongs to org 5 and financial org 8 to org 6. The tests expect a pushed or
     * updated bank account to take as its company the org of the inner account's financial org.
     */
    private static final String REFS = """
            "bd_currency": [{"id": 1}, {"id": 2}], "bos_org": [{"id": 5}, {"id": 6}],
            "bd_finorginfo": [{"id": 7, "org": {"entity": "bos_org", "id": 5}}, {"id": 8, "org": {"entity": "bos_org", "id": 6}}],
            """;

    /**
     * Builds an inner account whose name is "N" plus the number, with normal account status,
     * default currency 1, and the given financial org and bill status.
     */
    private static String acct(long id, String number, long finorg, String status) {
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"N" + number + "\", \"status\": \"" + status
                + "\", \"acctstatus\": \"normal\", \"finorg\": {\"entity\": \"bd_finorginfo\", \"id\": " + finorg + "},"
                + " \"currency_dflt\": 1, \"currency\": [{\"fbasedataid\": {\"entity\": \"bd_currency\", \"id\": 1}}]}";
    }

    /**
     * Finds bank accounts linked to the given inner account through the inneracct field; an empty
     * result means nothing was pushed.
     */
    private static DynamicObjectCollection bankAccts(Object innerAcctId) {
        return QueryServiceHelper.query("am_accountbank", "id,number,name,company,bank,defaultcurrency",
                new QFilter[]{new QFilter("inneracct", "=", innerAcctId)});
    }

    /**
     * Counts the balance rows held for one bank account.
     */
    private static long balances(long bankAcctId) {
        return QueryServiceHelper.query("ifm_accountbalance", "id", new QFilter[]{new QFilter("accountbank", "=", bankAcctId)}).size();
    }

    @Test
    void savePushesUnlinkedAccountsAndUpdatesLinkedOnes() {
        // Inner account 11 already has bank account 21, whose number "old" is stale. Account 12
        // and the new IA3 have no bank account.
        Host.load("{\"data\": {" + REFS + "\"ifm_inneracct\": [" + acct(11, "IA1", 7, "A") + ", " + acct(12, "IA2", 8, "A") + "],"
                + "\"am_accountbank\": [{\"id\": 21, \"number\": \"old\", \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 11}}]},"
                + "\"new\": {\"ifm_inneracct\": [" + acct(0, "IA3", 8, "A") + "]}}");
        // The list must be mutable because the unsaved new row is appended; after the save its
        // primary key is read back from index 2.
        List<DynamicObject> rows = new java.util.ArrayList<>(List.of(BusinessDataServiceHelper.loadSingle(11L, "ifm_inneracct", "id"),
                BusinessDataServiceHelper.loadSingle(12L, "ifm_inneracct", "id")));
        rows.addAll(Host.newRows("ifm_inneracct"));
        assertTrue(Host.run("ifm_inneracct", "save", rows.toArray(), null).isSuccess());
        // The linked bank account is updated in place. It keeps id 21, takes number IA1 and
        // company 5 from financial org 7, and gets no balance row.
        DynamicObject linked = bankAccts(11L).get(0);
        assertEquals(21L, linked.getLong("id"));
        assertEquals("IA1", linked.getString("number"));
        assertEquals(5L, linked.getLong("company"));
        assertEquals(0, balances(21));
        // Account 12 and the new account each get exactly one pushed bank account with company 6
        // and bank 8, both from financial org 8. Each pushed account has one balance row, and both
        // inner accounts become status C.
        for (Object id : new Object[]{12L, rows.get(2).getPkValue()}) {
            DynamicObjectCollection pushed = bankAccts(id);
            assertEquals(1, pushed.size());
            assertEquals(6L, pushed.get(0).getLong("company"));
            assertEquals(8L, pushed.get(0).getLong("bank"));
            assertEquals(1, balances(pushed.get(0).getLong("id")));
            assertEquals("C", BusinessDataServiceHelper.loadSingle(id, "ifm_inneracct", "status").getString("status"));
        }
    }

    @Test
    void importSaveSetsOrgAuditsAndCreatesBalances() {
        // Two new accounts, on financial orgs 7 and 8, go through importsave instead of save.
        Host.load("{\"data\": {" + REFS + "}, \"new\": {\"ifm_inneracct\": [" + acct(0, "IA3", 7, "A") + ", " + acct(0, "IA4", 8, "A") + "]}}");
        Object[] rows = Host.newRows("ifm_inneracct").toArray();
        assertTrue(Host.run("ifm_inneracct", "importsave", rows, null).isSuccess());
        for (int i = 0; i < 2; i++) {
            DynamicObject acct = BusinessDataServiceHelper.loadSingle(((DynamicObject) rows[i]).getPkValue(), "ifm_inneracct", "org,status");
            // Import save sets each account's org from its financial org, 7 giving 5 and 8 giving
            // 6, hence 5 + i.
            assertEquals(5L + i, acct.getLong("org.id"));
            assertEquals("C", acct.getString("status"));
            DynamicObjectCollection bank = bankAccts(acct.getPkValue());
            // The pushed bank account takes the inner account number, IA3 then IA4, and one
            // balance row.
            assertEquals("IA" + (3 + i), bank.get(0).getString("number"));
            assertEquals(1, balances(bank.get(0).getLong("id")));
        }
    }

    @Test
    void auditPushesOnlyAccountsWithoutBankAccount() {
        // Account 11 already has bank account 21, so the audit is expected to push only for
        // account 12.
        Host.load("{\"data\": {" + REFS + "\"ifm_inneracct\": [" + acct(11, "IA1", 7, "A") + ", " + acct(12, "IA2", 7, "A") + "],"
                + "\"am_accountbank\": [{\"id\": 21, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 11}}]}}");
        assertTrue(Host.run("ifm_inneracct", "audit", new Object[]{11L, 12L}, null).isSuccess());
        assertEquals(1, bankAccts(11L).size());
        DynamicObject pushed = bankAccts(12L).get(0);
        // The pushed bank account copies the inner account's name NIA2 and its default currency 1.
        assertEquals("NIA2", pushed.getString("name"));
        assertEquals(1L, pushed.getLong("defaultcurrency"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(12L, "ifm_inneracct", "status").getString("status"));
    }

    /** The rollback of a failed audit deletes the bank accounts it pushed, not those an earlier audit pushed. */
    @Test
    void failedAuditRemovesOnlyTheBankAccountsItPushed() {
        // The link from 11 to 21 records the earlier push; account 12 starts with no bank account.
        Host.load("{\"data\": {" + REFS + "\"ifm_inneracct\": [" + acct(11, "IA1", 7, "A") + ", " + acct(12, "IA2", 7, "A") + "],"
                + "\"am_accountbank\": [{\"id\": 21, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 11}}]},"
                + "\"links\": [{\"source\": \"ifm_inneracct\", \"sourceid\": 11, \"target\": \"am_accountbank\", \"targetid\": 21}]}");
        DynamicObject[] rows = {BusinessDataServiceHelper.loadSingle(11L, "ifm_inneracct", "id"),
                BusinessDataServiceHelper.loadSingle(12L, "ifm_inneracct", "id")};
        InnerAcctAuditService audit = new InnerAcctAuditService();
        // beforeCommit pushes a bank account for account 12 only. handlerException then deletes
        // that account while bank account 21, pushed earlier, remains.
        audit.beforeCommit(rows);
        assertEquals(1, bankAccts(12L).size());
        audit.handlerException(rows);
        assertTrue(bankAccts(12L).isEmpty());
        assertEquals(21L, bankAccts(11L).get(0).getLong("id"));
    }

    @Test
    void deleteRemovesDependentsAndRefusesInitialisedOrReferencedAccounts() {
        // All three accounts are audited (C). Account 11 has balance row 31 and an uninitialised
        // init record, account 12's init record is initialised, and account 13's bank account 23
        // is referenced by interest object 61.
        Host.load("{\"data\": {" + REFS + "\"ifm_inneracct\": [" + acct(11, "IA1", 7, "C") + ", " + acct(12, "IA2", 7, "C") + ", "
                + acct(13, "IA3", 7, "C") + "], \"am_accountbank\": ["
                + "{\"id\": 21, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 11}},"
                + "{\"id\": 22, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 12}},"
                + "{\"id\": 23, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 13}}],"
                + "\"ifm_accountbalance\": [{\"id\": 31, \"accountbank\": {\"entity\": \"am_accountbank\", \"id\": 21}}],"
                + "\"ifm_inneraccountinit\": [{\"id\": 41, \"inneraccount\": {\"entity\": \"ifm_inneracct\", \"id\": 11}, \"isinit\": false},"
                + "{\"id\": 42, \"inneraccount\": {\"entity\": \"ifm_inneracct\", \"id\": 12}, \"isinit\": true}],"
                + "\"ifm_bankacctintobject\": [{\"id\": 61, \"intobject\": {\"entity\": \"bd_accountbanks\", \"id\": 23}}]}}");
        // Only account 11 is deleted. The messages are keyed by primary key, so the order in which
        // they are reported does not matter here.
        OperationResult result = Host.run("ifm_inneracct", "delete", new Object[]{11L, 12L, 13L}, null);
        assertEquals(List.of(11L), result.getSuccessPkIds());
        Map<Object, String> messages = new java.util.HashMap<>();
        result.getAllErrorOrValidateInfo().forEach(i -> messages.put(i.getPkValue(), i.getMessage()));
        // Account 12 is refused because it is initialised. Account 13 is refused with a message
        // that names the referencing entity.
        assertEquals("内部账户[IA2]已经初始化。", messages.get(12L));
        assertTrue(messages.get(13L).contains("ifm_bankacctintobject"));
        // Deleting account 11 removes its bank account, its balance row and its init record 41;
        // accounts 12 and 13 keep their bank accounts.
        assertNull(BusinessDataServiceHelper.loadSingle(11L, "ifm_inneracct", "id"));
        assertTrue(bankAccts(11L).isEmpty());
        assertEquals(0, balances(21));
        assertFalse(QueryServiceHelper.exists("ifm_inneraccountinit", new QFilter[]{new QFilter("id", "=", 41L)}));
        assertEquals(1, bankAccts(12L).size());
        assertEquals(1, bankAccts(13L).size());
    }
}
