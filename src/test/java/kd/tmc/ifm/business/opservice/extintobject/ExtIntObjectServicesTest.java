/*
 * Exercises save validation for bank-account interest objects and external interest objects, and
 * the batch save that expands external interest-object templates into single objects. Shared JSON
 * fragments describe an org, a currency, bank accounts, a ledger account, an auxiliary type backed
 * by the customer entity, and three customers, one of them disabled. Each test loads the fixture
 * with Host.load, runs one operation, then inspects the messages and the saved rows. Messages are
 * compared as an ordered list, so the order in which the validators report is part of what is
 * checked.
 */
package kd.tmc.ifm.business.opservice.extintobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Saving bank-account and external interest objects, and the external interest-object batch. */
class ExtIntObjectServicesTest {

    /**
     * Fragment spliced inside the "data" object, so it starts without a brace and callers add any
     * following comma. Customer 34 has enable "0", and the batch test relies on it being skipped.
     */
    private static final String ACCTS = """
            "bos_org": [{"id": 1001}], "bd_currency": [{"id": 1}],
            "bd_accountbanks": [{"id": 21, "number": "BA1"}, {"id": 22, "number": "BA2"}],
            "bd_accountview": [{"id": 41, "name": "Cash"}], "bos_entityobject": [{"id": 61, "number": "bd_customer"}],
            "bd_asstacttype": [{"id": 31, "name": "Cust", "valuesource": {"entity": "bos_entityobject", "id": 61}}],
            "bd_customer": [{"id": 32, "name": "East", "enable": "1"}, {"id": 33, "name": "West", "enable": "1"},
                            {"id": 34, "name": "North", "enable": "0"}]
            """;
    /**
     * Shared interest settings where the last interest date equals the start date, which passes
     * the date check; the object list holds ledger account 41.
     */
    private static final String GL = "\"intobjects\": [{\"fbasedataid\": {\"entity\": \"bd_accountview\", \"id\": 41}}], "
            + "\"accountorg\": {\"entity\": \"bos_org\", \"id\": 1001}, \"startintdate\": \"2024-01-01\", \"lastintdate\": \"2024-01-01\"";
    /** An entry row of the account without an auxiliary item. */
    private static final String BARE_ROW = "{\"select\": false, \"glaccount\": {\"entity\": \"bd_accountview\", \"id\": 41}}";
    /**
     * Entry template filled by String.format with the select flag, the detail id and the detail
     * name; every row uses auxiliary type 31.
     */
    private static final String ROW = "{\"select\": %s, \"glaccount\": {\"entity\": \"bd_accountview\", \"id\": 41}, "
            + "\"asstactitem\": {\"entity\": \"bd_asstacttype\", \"id\": 31}, \"detailid\": %s, \"detail\": \"%s\"}";

    /**
     * Flattens errors and validation infos into their messages in the order the result returns
     * them.
     */
    private static List<String> messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Loads every row of the entity with a positive id, using "id" as the property list.
     */
    private static DynamicObject[] rows(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", ">", 0L)});
    }

    @Test
    void bankAcctIntObjectSaveChecksDateDuplicateAndName() {
        // Existing object 501 already uses account 21 and the name N1. The first new row, for
        // account 22, is valid. The second row breaks four rules at once: its last interest date
        // is after its start date, account 21 is already used, N1 is taken, and account 21 appears
        // twice in intobjects. All four expected messages come from that row.
        Host.load("{\"data\": {" + ACCTS + """
                , "ifm_bankacctintobject": [{"id": 501, "name": "N1", "intobject": 21, "currency": 1, "biztype": "bankacct",
                  "datasource": "bei"}]},
                "new": {"ifm_bankacctintobject": [
                  {"name": "N2", "intobject": 22, "intobjects": [{"fbasedataid": {"entity": "bd_accountbanks", "id": 22}}],
                   "currency": 1, "biztype": "bankacct", "datasource": "bei", "startintdate": "2024-01-01", "lastintdate": "2023-12-31"},
                  {"name": "N1", "intobject": 21, "intobjects": [{"fbasedataid": {"entity": "bd_accountbanks", "id": 21}},
                   {"fbasedataid": {"entity": "bd_accountbanks", "id": 21}}], "currency": 1, "biztype": "bankacct",
                   "datasource": "bankjournal", "startintdate": "2024-01-01", "lastintdate": "2024-01-02"}]}}
                """);
        OperationResult r = Host.run("ifm_bankacctintobject", "save", Host.newRows("ifm_bankacctintobject").toArray(), null);
        assertFalse(r.isSuccess());
        assertEquals(List.of("上次结息日必须小于或等于启用日期。", "保存失败，已存在该银行账户的计息对象，请确认再保存。",
                "保存失败，已存在相同名称，请确认再保存。", "账户[BA1]重复选择，请检查。"), messages(r));
        // The only saved row is the valid one; it ends in status C with intobject 22.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(r.getSuccessPkIds().get(0), "ifm_bankacctintobject", "id");
        assertEquals("C", saved.getString("status"));
        assertEquals(22L, saved.getLong("intobject.id"));
    }

    @Test
    void extIntObjectSaveKeepsSelectedRowsAndRejectsUsedDetail() {
        // Existing object 601 already pairs ledger account Cash with customer East. The first new
        // object selects West and adds an unselected blank row; the second repeats the East
        // pairing.
        Host.load("{\"data\": {" + ACCTS + ", \"ifm_extintobject\": [{\"id\": 601, \"name\": \"CashEast\", \"relateitem\": true, "
                + GL + ", \"entry\": [" + BARE_ROW + ", " + String.format(ROW, true, 32L, "East") + "]}]},"
                + "\"new\": {\"ifm_extintobject\": [{\"name\": \"CashWest\", \"relateitem\": true, " + GL + ", \"entry\": ["
                + String.format(ROW, true, 33L, "West") + ", " + String.format(ROW, false, 0, "") + "]},"
                + "{\"name\": \"CashEast2\", \"relateitem\": true, " + GL + ", \"entry\": [" + BARE_ROW + ", "
                + String.format(ROW, true, 32L, "East") + "]}]}}");
        OperationResult r = Host.run("ifm_extintobject", "save", Host.newRows("ifm_extintobject").toArray(), null);
        // Only the second new object is refused. The message joins the auxiliary type name with
        // the detail name, giving CustEast, and names the existing object.
        assertEquals(List.of("保存失败，已存在科目[Cash]关联核算项目[CustEast]的计息对象[CashEast]，请检查。"), messages(r));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(r.getSuccessPkIds().get(0), "ifm_extintobject", "id");
        // The saved object drops the unselected blank row, leaving one entry, and intobject is
        // filled from ledger account 41.
        assertEquals("CashWest", saved.getString("name"));
        assertEquals(1, saved.getDynamicObjectCollection("entry").size());
        assertEquals(41L, saved.getLong("intobject.id"));
    }

    @Test
    void extIntObjectBatchCreatesOnePerEnabledDetail() {
        // Batch 701 relates no auxiliary item, while batch 702 relates type 31 with an empty
        // selected detail row; user 10 is expected as the creator.
        Host.load("{\"user\": 10, \"data\": {" + ACCTS + ", \"ifm_extintobject_batch\": [{\"id\": 701, \"name\": \"Plain\", " + GL
                + "}, {\"id\": 702, \"name\": \"ByCust\", \"relateitem\": true, " + GL + ", \"entry\": ["
                + String.format(ROW, true, 0, "") + "]}]}}");
        // The legalResult option maps auxiliary type 31 to customers 32, 33 and 34, the candidate
        // details to expand.
        OperationResult r = Host.run("ifm_extintobject_batch", "save", new Object[]{701L, 702L},
                Map.of("legalResult", "{31:[32,33,34]}"));
        assertTrue(r.isSuccess(), messages(r).toString());
        DynamicObject[] made = rows("ifm_extintobject");
        // The plain batch gives one object. ByCust gives one object per enabled customer, named by
        // ledger account name plus customer name, so the disabled customer 34 gives none.
        assertEquals(List.of("Plain", "CashEast", "CashWest"), Arrays.stream(made).map(o -> o.getString("name")).toList());
        for (DynamicObject o : made) {
            assertEquals("external", o.getString("biztype"));
            assertEquals("C", o.getString("status"));
            assertEquals(10L, o.getLong("creator.id"));
        }
        // The third object is West's, and its single entry carries detail id 33.
        assertEquals(33L, made[2].getDynamicObjectCollection("entry").get(0).getLong("detailid"));
    }
}
