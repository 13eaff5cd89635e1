/*
 * Covers the transfer handling bill operations save, submit, confirmpay, commitifm, synstatus and
 * back against seeded JSON built from shared fragments. REFS supplies the referenced rows that
 * every bill points at, and BILL supplies the currency and payer account fields spliced into
 * bills. Each test seeds data, runs one operation over several ids, and reads results back with
 * row, details and message. The checks cover the bill, its transfer details, the bank journal, and
 * the upstream acceptance, deduction and cashier payment bills that the operation writes back to.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class TransHandleBillServicesTest {

    /**
     * REFS ends with a comma, so it must be spliced inside a "data" object with more entity arrays
     * after it. Acceptance bill 41 points at cashier bill 51, the bill whose write-back several
     * tests check.
     */
    private static final String REFS = """
            "bd_currency": [{"id": 1}], "bos_org": [{"id": 5}],
            "bd_accountbanks": [{"id": 21, "number": "A21"}, {"id": 22}, {"id": 23, "acctstatus": "normal"}],
            "ifm_payacceptancebill": [{"id": 41, "sourcebilltype": "cas_paybill", "sourcebillid": 51}],
            "cas_paybill": [{"id": 51, "billstatus": "E"}],
            """;

    /**
     * BILL has no braces and no trailing comma, so it must be the last fields of a bill object. It
     * gives currency 1 and payer account bank 21.
     */
    private static final String BILL = """
            "currency": {"entity": "bd_currency", "id": 1}, "payeracctbank": {"entity": "bd_accountbanks", "id": 21}
            """;

    /**
     * Fetches one row by primary key; the tests then read many different fields from the returned
     * object.
     */
    private static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity, "id");
    }

    /**
     * Returns the transfer details whose sourcebillid is the given bill, selecting the fields the
     * assertions read. Positional get calls in the tests rely on the order the query returns.
     */
    private static DynamicObjectCollection details(long billId) {
        return QueryServiceHelper.query("ifm_transdetail", "id,accountbank,debitamount,creditamount,bankcheckflag,receredtype",
                new QFilter[]{new QFilter("sourcebillid", "=", billId)});
    }

    /**
     * Boxes pk to a Long so that equals can match the result's Long key. Returns the first
     * matching message, or null when the bill had none.
     */
    private static String message(OperationResult result, long pk) {
        return result.getAllErrorOrValidateInfo().stream().filter(i -> Long.valueOf(pk).equals(i.getPkValue()))
                .map(i -> i.getMessage()).findFirst().orElse(null);
    }

    @Test
    void saveMarksAutoPayBillsPaidWithDetailsAndJournal() {
        // Bill 1001 is an inner transfer with a payee account 22. Bill 1002 is an agent payment
        // flagged as matched, with 50 of its 200 already matched.
        Host.load("{\"data\": {" + REFS + """
                "ifm_transhandlebill": [
                  {"id": 1001, "billno": "T1", "transtype": "innertransfer", "paidstatus": "waiting", "bizdate": "2026-12-01",
                   "acttradedate": "2026-12-03", "actpayamt": 100.00, "matchamountpay": 0, "payeeacctbank": {"entity": "bd_accountbanks", "id": 22}, """ + BILL + """
                  },
                  {"id": 1002, "billno": "T2", "transtype": "agentpay", "paidstatus": "waiting", "bizdate": "2026-12-02",
                   "actpayamt": 200.00, "matchamountpay": 50.00, "matchflag": "1", """ + BILL + "}]}}");
        assertTrue(Host.run("ifm_transhandlebill", "save", new Object[]{1001L, 1002L}, null).isSuccess());
        DynamicObject paid = row("ifm_transhandlebill", 1001);
        assertEquals("paid", paid.getString("paidstatus"));
        assertEquals("C", paid.getString("billstatus"));
        // The book date is the trade date with its time part cut off, so bookdate is a whole day.
        assertEquals(DateUtils.truncateDate(paid.getDate("acttradedate")), paid.getDate("bookdate"));
        DynamicObjectCollection details = details(1001);
        // The first detail is the 100.00 debit on the payer side; the second is on payee account
        // 22 and shares the bill's check flag.
        assertEquals(2, details.size());
        assertEquals(new BigDecimal("100.00"), details.get(0).getBigDecimal("debitamount"));
        assertEquals(22L, details.get(1).getLong("accountbank"));
        assertEquals(paid.getString("bankcheckflag"), details.get(1).getString("bankcheckflag"));
        DynamicObject journal = QueryServiceHelper.queryOne("cas_bankjournal", "accountbank,creditamount",
                new QFilter[]{new QFilter("sourcebillid", "=", 1001L)});
        // The journal row is written against payer account 21, not the payee account.
        assertEquals(21L, journal.getLong("accountbank"));
        // A paid bill saved again gets no second set of details.
        assertTrue(Host.run("ifm_transhandlebill", "save", new Object[]{1001L}, null).isSuccess());
        // Still two details, so the second save adds none.
        assertEquals(2, details(1001).size());
        DynamicObject waiting = row("ifm_transhandlebill", 1002);
        assertEquals("waiting", waiting.getString("paidstatus"));
        // Bill 1002 stays waiting and reports the full 200 as unmatched; no details are written
        // for it.
        assertEquals(0, new BigDecimal("200").compareTo(waiting.getBigDecimal("unmatchamountpay")));
        assertTrue(details(1002).isEmpty());
    }

    @Test
    void submitFillsBookDateFeeAndWritesAgentFieldsBack() {
        // The bill starts at billstatus A with no bookdate, a fee of 2.5 and agent payer account
        // 23. Its source is acceptance bill 41.
        Host.load("{\"data\": {" + REFS + """
                "ifm_transhandlebill": [{"id": 1001, "transtype": "agentpay", "billstatus": "A", "bizdate": "2026-12-01",
                   "actpayamt": 100.00, "matchamountpay": 40.00, "fee": 2.5, "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41,
                   "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}, """ + BILL + "}]}}");
        assertTrue(Host.run("ifm_transhandlebill", "submit", new Object[]{1001L}, null).isSuccess());
        DynamicObject bill = row("ifm_transhandlebill", 1001);
        assertEquals("B", bill.getString("billstatus"));
        // With no trade date on the bill, the book date is filled from bizdate.
        assertEquals(bill.getDate("bizdate"), bill.getDate("bookdate"));
        // The seeded fee of 2.5 is expected to read as zero after submit.
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("fee")));
        // The unmatched amount is actpayamt minus matchamountpay: 100 minus 40 gives 60.
        assertEquals(0, new BigDecimal("60").compareTo(bill.getBigDecimal("unmatchamountpay")));
        // The agent payer account of bill 1001 is copied onto its source acceptance bill 41.
        assertEquals(23L, row("ifm_payacceptancebill", 41).getDynamicObject("agentpayeraccount").getLong("id"));
    }

    /**
     * CONFIRM closes the bill array, the data object and the root object, so it must come last.
     * Bills 1001 and 1002 are audited and waiting, so they pass. Bill 1003 is only at status B and
     * bill 1004 is already paid, giving the two rejection cases.
     */
    private static final String CONFIRM = """
            "ifm_transhandlebill": [
              {"id": 1001, "transtype": "agentpay", "billstatus": "C", "paidstatus": "waiting", "bizdate": "2026-12-01",
               "actpayamt": 100.00, "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23},
               "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41, """ + BILL + """
              },
              {"id": 1002, "transtype": "linkagepay", "billstatus": "C", "paidstatus": "waiting", "bizdate": "2026-12-02",
               "acttradedate": "2026-12-04", "bookdate": "2026-12-02", "bankcheckflag": "BCF-2", "scorg": {"entity": "bos_org", "id": 5},
               "actpayamt": 200.00, "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}, """ + BILL + """
              },
              {"id": 1003, "transtype": "agentpay", "billstatus": "B", "paidstatus": "waiting", "bizdate": "2026-12-02"},
              {"id": 1004, "transtype": "agentpay", "billstatus": "C", "paidstatus": "paid", "bizdate": "2026-12-02"}]}}
            """;

    /**
     * Shared body for confirmpay and commitifm, run with the ifm app parameter updatebookdate
     * switched on. Both operations must give the same successes, messages and write-backs.
     */
    private void confirm(String operation) {
        Host.load("{\"appparams\": {\"ifm\": {\"updatebookdate\": true}}, \"data\": {" + REFS + CONFIRM);
        OperationResult result = Host.run("ifm_transhandlebill", operation, new Object[]{1001L, 1002L, 1003L, 1004L}, null);
        assertEquals(List.of(1001L, 1002L), result.getSuccessPkIds());
        assertEquals("单据状态为已审核的单据才能确认付款。", message(result, 1003));
        assertEquals("只有待付款的单据才能确认付款。", message(result, 1004));
        DynamicObject first = row("ifm_transhandlebill", 1001);
        assertEquals("paid", first.getString("paidstatus"));
        // Bill 1001 has no trade date, so its pay date comes from bizdate.
        assertEquals(first.getDate("bizdate"), first.getDate("paydate"));
        // Bill 1001 had no check flag, so a non-empty one here was generated by the operation.
        assertFalse(first.getString("bankcheckflag").isEmpty());
        DynamicObject second = row("ifm_transhandlebill", 1002);
        // A check flag that already exists is kept as it was.
        assertEquals("BCF-2", second.getString("bankcheckflag"));
        // With updatebookdate on, bookdate moves from its seeded value, which equals bizdate, to
        // the later acttradedate.
        assertEquals(second.getDate("acttradedate"), second.getDate("bookdate"));
        assertEquals(1, details(1002).size());
        assertNotNull(QueryServiceHelper.queryOne("cas_bankjournal", "id", new QFilter[]{new QFilter("sourcebillid", "=", 1002L)}));
        // The acceptance bill's cashier payment bill is paid and matched with the bill's detail.
        DynamicObject casBill = row("cas_paybill", 51);
        // Cashier bill 51 moves from billstatus E to D.
        assertEquals("D", casBill.getString("billstatus"));
        assertEquals(details(1001).get(0).getLong("id"), casBill.getLong("transdetailid"));
    }

    @Test
    void confirmPayPaysAuditedWaitingBills() {
        confirm("confirmpay");
    }

    @Test
    void commitIfmPaysLikeConfirmPay() {
        confirm("commitifm");
    }

    @Test
    void synStatusBringsBankResultOntoBillAndCashierBill() {
        // Bill 1000 is already paid. Bill 1001 is paying and committed to the bank, with bank pay
        // bill 81 reporting success. Bill 1002 is paid, carries flag BCF-2, and has pending detail
        // 902. Bills 1001 and 1002 both reach cashier bill 51 through acceptance bill 41.
        Host.load("{\"data\": {" + REFS + """
                "ifm_payacceptancebill": [{"id": 41, "sourcebilltype": "cas_paybill", "sourcebillid": 51},
                                          {"id": 42, "sourcebilltype": "cas_paybill", "sourcebillid": 52}],
                "bei_bankpaybill": [{"id": 81, "sourcebillid": 1001, "bankpaystate": "success", "statementrefno": "REF-81",
                                     "bankreturnmsg": "ok", "paytime": "2026-12-05 10:20:00"}],
                "ifm_transdetail": [{"id": 902, "sourcebillid": 1002, "bankcheckflag": "BCF-2", "receredtype": "pending", "debitamount": 5}],
                "ifm_transhandlebill": [{"id": 1000, "paidstatus": "paid", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 42},
                  {"id": 1001, "paidstatus": "paying", "iscommitbe": true, "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41},
                  {"id": 1002, "transtype": "agentpay", "paidstatus": "paid", "paydate": "2026-12-04", "bankcheckflag": "BCF-2",
                   "bankpaystatus": "success", "bankreturnmsg": "paid-2", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41}]}}""");
        assertTrue(Host.run("ifm_transhandlebill", "synstatus", new Object[]{1000L, 1001L, 1002L}, null).isSuccess());
        DynamicObject bill = row("ifm_transhandlebill", 1001);
        assertEquals("paid", bill.getString("paidstatus"));
        // The bank pay bill's statement reference is copied into beibankcheckflag, and its return
        // message is copied into bankreturnmsg.
        assertEquals("REF-81", bill.getString("beibankcheckflag"));
        assertEquals("ok", bill.getString("bankreturnmsg"));
        DynamicObject casBill = row("cas_paybill", 51);
        assertEquals("D", casBill.getString("billstatus"));
        // Bill 1002's flag, bank status and message appear on cashier bill 51 in place of bill
        // 1001's values, and 51 is linked to detail 902.
        assertEquals("BCF-2", casBill.getString("bankcheckflag"));
        assertEquals("success", casBill.getString("bankpaystatus"));
        assertEquals("paid-2", casBill.getString("bankreturnmsg"));
        assertEquals(902L, casBill.getLong("transdetailid"));
        // Detail 902 moves from pending to accounted.
        assertEquals("accounted", row("ifm_transdetail", 902).getString("receredtype"));
    }

    @Test
    void backRejectsToAcceptanceDeductionAndCashierBills() {
        // Deduction 77 has two entries that are both doing, and bill 1002 names entry 772 through
        // sourcebillentryid.
        Host.load("{\"data\": {" + REFS + """
                "ifm_deduction": [{"id": 77, "entryentity": [{"id": 771, "paystatus": "doing"}, {"id": 772, "paystatus": "doing"}]}],
                "ifm_payacceptancebill": [{"id": 41, "sourcebilltype": "cas_paybill", "sourcebillid": 51},
                                          {"id": 42, "sourcebilltype": "cas_paybill", "sourcebillid": 52}],
                "cas_paybill": [{"id": 51, "billstatus": "E"}, {"id": 52, "billstatus": "E"}],
                "ifm_transhandlebill": [
                  {"id": 1001, "reason": "wrong payee", "backdate": "2026-12-06", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41},
                  {"id": 1002, "reason": "no funds", "sourcebilltype": "ifm_deduction", "sourcebillid": 77, "sourcebillentryid": 772},
                  {"id": 1003, "reason": "closed account", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 42}]}}""");
        assertTrue(Host.run("ifm_transhandlebill", "back", new Object[]{1001L, 1002L, 1003L}, null).isSuccess());
        DynamicObject accept = row("ifm_payacceptancebill", 41);
        assertEquals("C", accept.getString("bizstatus"));
        assertEquals("wrong payee", accept.getString("reason"));
        DynamicObject casBill = row("cas_paybill", 51);
        assertEquals("C", casBill.getString("billstatus"));
        assertEquals("wrong payee", casBill.getString("bankreturnmsg"));
        // each acceptance bill and its cashier bill take the reason of their own transfer bill
        assertEquals("closed account", row("ifm_payacceptancebill", 42).getString("reason"));
        assertEquals("closed account", row("cas_paybill", 52).getString("bankreturnmsg"));
        DynamicObjectCollection entries = row("ifm_deduction", 77).getDynamicObjectCollection("entryentity");
        // Entry 771 is untouched: only the entry the bill names is given the reason.
        assertEquals("doing", entries.get(0).getString("paystatus"));
        assertEquals("no funds", entries.get(1).getString("returnmsg"));
    }
}
