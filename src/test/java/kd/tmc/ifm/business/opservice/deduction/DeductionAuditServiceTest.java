/*
 * Seeds an in-memory host with three submitted deduction bills and the data they reference, then
 * runs the audit operation on all three at once. It then checks the pay statuses on the deductions
 * and on the repayment bills with the same ids, and the real amount. It also checks the receipt
 * bill, the transfer-handling bills and the bank journal that the audit produces downstream. The
 * two helpers only build JSON fixtures and reload rows by id, so Host.load must run before
 * Host.run and before every query.
 */
package kd.tmc.ifm.business.opservice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class DeductionAuditServiceTest {

    private static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity, "id");
    }

    /**
     * Builds a submitted deduction for 60 with one entry that points back to the repayment bill
     * with the same id. The entry id is the bill id with the digit 1 appended as text, so bill 1
     * gets entry 11 and bill 3 gets entry 31.
     */
    private static String deduction(long id, String type, long identify, long account) {
        return "{\"id\": " + id + ", \"billstatus\": \"B\", \"deductiontype\": \"" + type + "\", \"receiveamount\": 60,"
                + " \"paymentidentify\": {\"entity\": \"bd_paymentidentify\", \"id\": " + identify + "},"
                + " \"currency\": {\"entity\": \"bd_currency\", \"id\": 1}, \"accountbank\": {\"entity\": \"bd_accountbanks\", \"id\": 29},"
                + " \"entryentity\": [{\"id\": " + id + "1, \"e_accountbank\": {\"entity\": \"bd_accountbanks\", \"id\": " + account + "},"
                + " \"e_amount\": 60, \"e_sourcebilltype\": \"cfm_repaymentbill\", \"e_sourcebillid\": " + id + "}]}";
    }

    @Test
    void auditSetsPayStatusesRealAmountPushesAndWritesBack() {
        // Deduction 1 is a center refund and deduction 2 a center agent, both using payment
        // identify 32 of type "0". Deduction 3 is a center agent using identify 31 of type "1".
        // Every entry uses bank account 21, which links to inner account 11.
        Host.load("{\"data\": {\"bd_currency\": [{\"id\": 1}], \"ifm_inneracct\": [{\"id\": 11}],"
                + " \"bd_accountbanks\": [{\"id\": 21, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": 11},"
                + " \"currency\": [{\"fbasedataid\": {\"entity\": \"bd_currency\", \"id\": 1}}]}, {\"id\": 29}],"
                + " \"bd_paymentidentify\": [{\"id\": 31, \"type\": \"1\"}, {\"id\": 32, \"type\": \"0\"}],"
                + " \"cfm_repaymentbill\": [{\"id\": 1}, {\"id\": 2}, {\"id\": 3}], \"ifm_deduction\": ["
                + String.join(",", deduction(1, "centerrefund", 32, 21), deduction(2, "centeragent", 32, 21),
                deduction(3, "centeragent", 31, 21)) + "]}}");
        assertTrue(Host.run("ifm_deduction", "audit", new Object[]{1L, 2L, 3L}, null).isSuccess());
        // Only deduction 2, the center agent with identify type "0", stays "doing"; the other two
        // become "succeed". The repayment bill with each matching id is expected to carry the same
        // status.
        assertEquals(List.of("succeed", "doing", "succeed"), List.of(1L, 2L, 3L).stream().map(id -> row("ifm_deduction", id)
                .getDynamicObjectCollection("entryentity").get(0).getString("paystatus")).collect(Collectors.toList()));
        assertEquals(List.of("succeed", "doing", "succeed"), List.of(1L, 2L, 3L).stream()
                .map(id -> row("cfm_repaymentbill", id).getString("paystatus")).collect(Collectors.toList()));
        // Deduction 3 gets a real amount equal to its receive amount of 60, compared with
        // compareTo so that scale differences do not matter. Deduction 2, still in progress, gets
        // none.
        assertEquals(0, row("ifm_deduction", 3).getBigDecimal("realamount").compareTo(java.math.BigDecimal.valueOf(60)));
        assertNull(row("ifm_deduction", 2).getBigDecimal("realamount"));
        // The refund deduction 1 yields a paid receipt bill whose source entry id is 11, the entry
        // id that deduction(1, ...) builds.
        DynamicObject rec = QueryServiceHelper.queryOne("ifm_rectransbill", "id,paidstatus,sourcebillentryid,transtype",
                new QFilter[]{new QFilter("sourcebillid", "=", 1L), new QFilter("sourcebilltype", "=", "ifm_deduction")});
        assertEquals("paid", rec.getString("paidstatus"));
        assertEquals(11L, rec.getLong("sourcebillentryid"));
        // The in-progress deduction 2 leaves its transfer-handling bill waiting for payment.
        // Deduction 3's bill is paid, and a bank journal row is sourced from that bill's id.
        DynamicObject waiting = QueryServiceHelper.queryOne("ifm_transhandlebill", "id,paidstatus,billstatus",
                new QFilter[]{new QFilter("sourcebillid", "=", 2L)});
        assertEquals("waiting", waiting.getString("paidstatus"));
        DynamicObject passive = QueryServiceHelper.queryOne("ifm_transhandlebill", "id,paidstatus",
                new QFilter[]{new QFilter("sourcebillid", "=", 3L)});
        assertEquals("paid", passive.getString("paidstatus"));
        assertFalse(QueryServiceHelper.query("cas_bankjournal", "id", new QFilter[]{
                new QFilter("sourcebillid", "=", passive.getLong("id"))}).isEmpty());
    }
}
