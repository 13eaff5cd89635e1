/*
 * Checks the loan bill audit. It covers write-back of drawn amounts to the loan contract's used
 * amount, the receipt transfer bills and cashier receipts pushed, the unaudit blocked by a
 * downstream receipt, and a full rollback when one push fails. DATA seeds contract 31 with a used
 * amount of 1000 and four submitted loans. Loans 101 to 103 use bank account 21, linked to inner
 * account 11, while loan 104 uses account 22, which has no inner account.
 */
package kd.tmc.ifm.business.opservice.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

class IfmLoanBillAuditServiceTest {

    /**
     * Builds a submitted, cash-related loan on contract 31 in currency 1. The fields argument is
     * spliced in raw, so it must be JSON members with no trailing comma.
     */
    private static String loan(long id, String fields, long acct) {
        return "{\"id\": " + id + ", \"billstatus\": \"B\", \"isrelcash\": true, " + fields
                + ", \"loancontractbill\": {\"entity\": \"cfm_loancontractbill\", \"id\": 31}, \"currency\": {\"entity\": \"bd_currency\", \"id\": 1}"
                + ", \"accountbank\": {\"entity\": \"am_accountbank\", \"id\": " + acct + "}}";
    }

    /**
     * Loans 101 and 102 differ only in settleintmode, ykx and dqhx; loan 103 carries an eassrcid.
     */
    private static final String DATA = """
            {"data": {"bd_currency": [{"id": 1}], "ifm_inneracct": [{"id": 11}],
             "am_accountbank": [{"id": 21, "inneracct": {"entity": "ifm_inneracct", "id": 11}, "currency": [{"fbasedataid": {"entity": "bd_currency", "id": 1}}]},
                                {"id": 22, "currency": [{"fbasedataid": {"entity": "bd_currency", "id": 1}}]}],
             "cfm_loancontractbill": [{"id": 31, "usedamount": 1000}],
             "ifm_loanbill": [""" + String.join(",",
            loan(101, "\"billno\": \"L1\", \"settleintmode\": \"ykx\", \"drawamount\": 3000", 21),
            loan(102, "\"billno\": \"L2\", \"settleintmode\": \"dqhx\", \"drawamount\": 2000", 21),
            loan(103, "\"billno\": \"L3\", \"eassrcid\": \"E9\", \"drawamount\": 500", 21),
            loan(104, "\"billno\": \"L4\", \"drawamount\": 100", 22)) + "]}}";

    private static BigDecimal usedAmount() {
        return BusinessDataServiceHelper.loadSingle(31L, "cfm_loancontractbill", "usedamount").getBigDecimal("usedamount");
    }

    @Test
    void auditWritesBackContractAndPushesReceiptBillsInBothModes() {
        Host.load(DATA);
        assertTrue(Host.run("ifm_loanbill", "audit", new Object[]{101L, 102L, 103L}, null).isSuccess());
        // The used amount goes from 1000 to 6500 because all three draws, 3000 + 2000 + 500, are
        // written back, including loan 103's.
        assertEquals(0, usedAmount().compareTo(new BigDecimal("6500")));
        for (long loanId : new long[]{101L, 102L}) {
            // In both interest modes the loan yields a paid release receipt bill with a non-empty
            // bank check flag, and the loan becomes audited (C).
            DynamicObject rec = QueryServiceHelper.queryOne("ifm_rectransbill", "transtype,actrecamt,paidstatus,sourcebilltype,bankcheckflag",
                    new QFilter("sourcebillid", "=", loanId).toArray());
            assertEquals("release", rec.getString("transtype"));
            assertEquals("ifm_loanbill", rec.getString("sourcebilltype"));
            assertEquals("paid", rec.getString("paidstatus"));
            assertFalse(rec.getString("bankcheckflag").isEmpty());
            assertEquals("C", BusinessDataServiceHelper.loadSingle(loanId, "ifm_loanbill", "billstatus").getString("billstatus"));
        }
        // a loan from an outside system pushes nothing
        assertFalse(QueryServiceHelper.exists("ifm_rectransbill", new QFilter("sourcebillid", "=", 103L).toArray()));
    }

    @Test
    void auditPushesOneCashierReceiptPerLoanThatBlocksTheUnaudit() {
        Host.load(DATA);
        assertTrue(Host.run("ifm_loanbill", "audit", new Object[]{101L, 102L}, null).isSuccess());
        for (long loanId : new long[]{101L, 102L}) {
            // The lookup uses source entity cfm_loanbill. Each loan has exactly one cashier
            // receipt, and its sourcebillid is the loan id.
            HashSet<Long> recIds = BFTrackerServiceHelper.findTargetBills("cfm_loanbill", new Long[]{loanId}).get("cas_recbill");
            assertEquals(1, recIds.size());
            assertEquals(loanId, BusinessDataServiceHelper.loadSingle(recIds.iterator().next(), "cas_recbill", "sourcebillid").getLong("sourcebillid"));
        }
        OperationResult unaudit = Host.run("ifm_loanbill", "unaudit", new Object[]{101L}, null);
        // Unaudit of loan 101 fails with a message that names the downstream receipt by the loan's
        // bill number L1.
        assertEquals("存在下游单据，不能反审核：收款单：L1；", unaudit.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    @Test
    void failedPushRollsBackTheWholeAudit() {
        Host.load(DATA);
        // Loan 104 uses account 22, which has no inner account, and the audit fails as a whole.
        // Nothing done for 102 survives: the used amount stays 1000, its status stays B, and no
        // receipt bill exists.
        assertFalse(Host.run("ifm_loanbill", "audit", new Object[]{102L, 104L}, null).isSuccess());
        assertEquals(0, usedAmount().compareTo(new BigDecimal("1000")));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(102L, "ifm_loanbill", "billstatus").getString("billstatus"));
        assertFalse(QueryServiceHelper.exists("ifm_rectransbill", new QFilter("sourcebillid", "=", 102L).toArray()));
    }
}
