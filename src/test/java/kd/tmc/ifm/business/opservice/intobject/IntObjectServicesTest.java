/*
 * Tests batch generation of internal and bank-account interest objects, saving and deleting
 * internal ones, and how each inner account's isdrawobject flag follows. BASE is a format template
 * with three slots: the bank accounts, extra data entries, and the new rows. load fills the slots
 * with bank accounts 21 to 24, which are linked to inner accounts 11 to 14 in the same order.
 * Objects created by a test are told apart from the seeded 901 and 902 by filtering on ids greater
 * than 902.
 */
package kd.tmc.ifm.business.opservice.intobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Generating inner and bank-account interest objects in batches, saving and deleting inner ones. */
class IntObjectServicesTest {

    /** Accounts 21..24 with inner accounts 11..14; 23 and 24 are already bound by interest objects 901 and 902. */
    private static final String BASE = """
            {"user": 10, "data": {"bd_currency": [{"id": 1, "name": "CNY"}], "bos_org": [{"id": 1001}],
             "ifm_referrate": [{"id": 71, "currency": 1}],
             "ifm_inneracct": [{"id": 11, "interest": true, "isdrawobject": "0", "interestdate": "2024-03-31"},
                               {"id": 12, "interest": true, "isdrawobject": "0"}, {"id": 13, "interest": true, "isdrawobject": "1"},
                               {"id": 14, "interest": true, "isdrawobject": "1"}],
             "bd_accountbanks": [%s],
             "ifm_intobject": [{"id": 901, "biztype": "internal", "intobject": {"entity": "bd_accountbanks", "id": 23},
                                "startintdate": "2024-01-01", "lastintdate": "2024-01-01"},
                               {"id": 902, "biztype": "bankacct", "intobject": {"entity": "bd_accountbanks", "id": 24}}],
             %s}, "new": {%s}}
            """;
    /**
     * Bank-account template filled with the id, the number suffix and the inner account id, so
     * account 21 becomes BA21. Company and open org are both 1001.
     */
    private static final String ACCT = "{\"id\": %d, \"number\": \"BA%d\", \"company\": {\"entity\": \"bos_org\", \"id\": 1001}, "
            + "\"openorg\": {\"entity\": \"bos_org\", \"id\": 1001}, \"defaultcurrency\": {\"entity\": \"bd_currency\", \"id\": 1}, "
            + "\"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": %d}}";

    /**
     * The more argument lands inside "data" after the seeded interest objects, so it must be a key
     * with its value. The fresh argument is the body of "new" and may be empty.
     */
    private static void load(String more, String fresh) {
        String accts = String.format(ACCT, 21, 21, 11) + "," + String.format(ACCT, 22, 22, 12) + "," + String.format(ACCT, 23, 23, 13)
                + "," + String.format(ACCT, 24, 24, 14);
        Host.load(String.format(BASE, accts, more, fresh));
    }

    /**
     * Entry row for one bank account with currency 1 and the name "N" plus the account id.
     */
    private static String row(int acct) {
        return "{\"intobject\": {\"entity\": \"bd_accountbanks\", \"id\": " + acct + "}, \"currency\": 1, \"name\": \"N" + acct + "\"}";
    }

    private static List<String> messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Returns only rows created during the test, since the seeded interest objects stop at id 902.
     */
    private static DynamicObject[] made(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", ">", 902L)});
    }

    /**
     * Reads an inner account's isdrawobject flag. The tests expect "1" once an internal object
     * binds the account and "0" after that object is deleted.
     */
    private static String drawFlag(long innerAcct) {
        return BusinessDataServiceHelper.loadSingle(innerAcct, "ifm_inneracct", "isdrawobject").getString("isdrawobject");
    }

    @Test
    void intObjectBatchGeneratesInnerObjects() {
        // The batch's last interest date is one day before its start date; it has rows for
        // accounts 21 and 22.
        load("\"ifm_intobject_batch\": [{\"id\": 801, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2023-12-31\", "
                + "\"entryentity\": [" + row(21) + "," + row(22) + "]}]", "");
        OperationResult r = Host.run("ifm_intobject_batch", "save", new Object[]{801L}, null);
        assertTrue(r.isSuccess(), messages(r).toString());
        DynamicObject[] objs = made("ifm_intobject");
        assertEquals(2, objs.length);
        for (DynamicObject o : objs) {
            assertEquals("internal", o.getString("biztype"));
            assertEquals(1L, o.getLong("currency.id"));
            // The object number copies the account number, so account 22 gives BA22.
            assertEquals("BA" + o.getLong("intobject.id"), o.getString("number"));
            // account 21's inner account has an interest date, which becomes the last interest date
            assertEquals(o.getLong("intobject.id") == 21 ? "20240331" : "20231231",
                    DateUtils.formatString(o.getDate("lastintdate"), "yyyyMMdd"));
        }
        // Generation marks both bound inner accounts as draw objects.
        assertEquals("1", drawFlag(11));
        assertEquals("1", drawFlag(12));
    }

    @Test
    void bankAcctBatchGeneratesObjectsAndRejectsAccountChosenTwice() {
        // Bank-account batch template filled with the batch id and the entry rows; every batch
        // uses data source bei and reference rate 71.
        String batch = "{\"id\": %d, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2023-12-31\", \"datasource\": \"bei\", "
                + "\"referrate\": {\"entity\": \"ifm_referrate\", \"id\": 71}, \"entryentity\": [%s]}";
        // Batch 851 lists accounts 21 and 22; batch 852 lists account 23 twice.
        load("\"ifm_bankacctintobject_batch\": [" + String.format(batch, 851, row(21) + "," + row(22)) + ","
                + String.format(batch, 852, row(23) + "," + row(23)) + "]", "");
        OperationResult r = Host.run("ifm_bankacctintobject_batch", "save", new Object[]{851L, 852L}, null);
        // Batch 852 is refused as a whole, so the two objects found are both from 851.
        assertEquals(List.of(851L), r.getSuccessPkIds());
        assertEquals(List.of("银行账户选择重复，请检查。"), messages(r));
        DynamicObject[] objs = made("ifm_bankacctintobject");
        assertEquals(2, objs.length);
        for (DynamicObject o : objs) {
            // The name is copied from the entry row (N21, N22), and accountorg is 1001, the org
            // set on the accounts.
            assertEquals("N" + o.getLong("intobject.id"), o.getString("name"));
            assertEquals("bankacct", o.getString("biztype"));
            assertEquals("C", o.getString("status"));
            assertEquals(1001L, o.getLong("accountorg.id"));
        }
    }

    @Test
    void intObjectSaveWarnsOnUsedObjectAndRejectsBoundAccount() {
        // Batch bill 951 uses object 901, so 901 has already taken part in interest calculation.
        // The new rows edit 901's last interest date, create an object for 22, list only 23 in
        // intobjects with a late last interest date, and bind 24.
        load("\"ifm_intbill_batch_current\": [{\"id\": 951, \"entry\": [{\"intobject\": 901}]}]", "\"ifm_intobject\": [{\"id\": 901, \"biztype\": \"internal\", \"intobject\": "
                + "{\"entity\": \"bd_accountbanks\", \"id\": 23}, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2024-02-01\"},"
                + "{\"intobject\": {\"entity\": \"bd_accountbanks\", \"id\": 22}, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2023-12-31\"},"
                + "{\"intobjects\": [{\"fbasedataid\": {\"entity\": \"bd_accountbanks\", \"id\": 23}}], "
                + "\"startintdate\": \"2024-01-01\", \"lastintdate\": \"2024-01-02\"},"
                + "{\"intobject\": {\"entity\": \"bd_accountbanks\", \"id\": 24}, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2024-01-01\"}]");
        OperationResult r = Host.run("ifm_intobject", "save", Host.newRows("ifm_intobject").toArray(), null);
        assertFalse(r.isSuccess());
        // The warning on 901 does not block its save, so 901 and the row for 22 succeed. The row
        // listing 23 fails both the binding check and the date check. The row for 24 is refused
        // because 902 binds that account, even though 902 is a bank-account object.
        assertEquals(List.of("计息对象已参与计息，修改的上次结息日可能存在断息。", "内部账户[BA23]已关联计息对象。",
                "上次结息日必须小于或等于启用日期。", "内部账户[BA24]已关联计息对象。"), messages(r));
        assertEquals(2, r.getSuccessPkIds().size());
        // The only new row saved is the one for account 22. Its intobjects list is filled from
        // intobject, and its number is taken from the account.
        DynamicObject created = made("ifm_intobject")[0];
        assertEquals(22L, created.getDynamicObjectCollection("intobjects").get(0).getLong("fbasedataid.id"));
        assertEquals("BA22", created.getString("number"));
        assertEquals("1", drawFlag(12));
    }

    @Test
    void intObjectDeleteClearsDrawFlagOfInternalOnly() {
        // An empty list under key "x" fills the slot the template requires there.
        load("\"x\": []", "");
        OperationResult r = Host.run("ifm_intobject", "delete", new Object[]{901L, 902L}, null);
        assertTrue(r.isSuccess(), messages(r).toString());
        assertNull(BusinessDataServiceHelper.loadSingle(901L, "ifm_intobject", "id"));
        // Deleting internal object 901 resets inner account 13 to "0", while deleting bank-account
        // object 902 leaves inner account 14 at "1".
        assertEquals("0", drawFlag(13));
        assertEquals("1", drawFlag(14));
    }
}
