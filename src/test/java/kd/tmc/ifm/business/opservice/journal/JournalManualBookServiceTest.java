/*
 * Checks the manual book operation on transfer-handling bills. It covers which bills are booked
 * into the bank journal and which are refused, the book date stored on each bill, and the account
 * and link of the journal written. A single fixture holds five bills, one per case, and the
 * assertions read back bills, journals and business-flow links.
 */
package kd.tmc.ifm.business.opservice.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class JournalManualBookServiceTest {

    @Test
    void manualBookBooksJournalAndRecomputesBookDate() {
        // Bill 1001 is an agent payment whose pay date is later than its stored book date. Bill
        // 1002 is an inner transfer whose book date equals its business date, and 1003 is already
        // linked to journal 95. Bill 1004 is an agent payment with settlement type 32, and 1005
        // has no book date.
        Host.load("""
                {"data": {"bd_currency": [{"id": 1}], "bd_accountbanks": [{"id": 21}, {"id": 23}],
                  "bd_settlementtype": [{"id": 32, "settlementtype": "bank"}],
                  "cas_bankjournal": [{"id": 95, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 1003}],
                  "ifm_transhandlebill": [
                    {"id": 1001, "transtype": "agentpay", "bizdate": "2026-12-01", "paydate": "2026-12-05", "bookdate": "2026-12-01",
                     "actpayamt": 100.00, "currency": {"entity": "bd_currency", "id": 1}, "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}},
                    {"id": 1002, "transtype": "innertransfer", "bizdate": "2026-12-03", "bookdate": "2026-12-03",
                     "actpayamt": 200.00, "currency": {"entity": "bd_currency", "id": 1}, "payeracctbank": {"entity": "bd_accountbanks", "id": 21}},
                    {"id": 1003, "transtype": "innertransfer", "bizdate": "2026-12-02"},
                    {"id": 1004, "transtype": "agentpay", "bizdate": "2026-12-02", "settletype": {"entity": "bd_settlementtype", "id": 32}},
                    {"id": 1005, "transtype": "innertransfer", "bizdate": "2026-12-04",
                     "actpayamt": 300.00, "currency": {"entity": "bd_currency", "id": 1}, "payeracctbank": {"entity": "bd_accountbanks", "id": 21}}]},
                 "links": [{"source": "ifm_transhandlebill", "sourceid": 1003, "target": "cas_bankjournal", "targetid": 95}]}""");
        OperationResult result = Host.run("ifm_transhandlebill", "manualbook", new Object[]{1001L, 1002L, 1003L, 1004L, 1005L}, null);
        // Successful ids come back in input order, skipping the two refused bills.
        assertEquals(List.of(1001L, 1002L, 1005L), result.getSuccessPkIds());
        // Bill 1003 is refused because it is already booked, which is known from its link to
        // journal 95. Bill 1004 is refused because of the category of its settlement type.
        assertEquals(Map.of(1003L, "该单据已登日记账。", 1004L, "交易类型为内部代付且结算方式的类别为票据、汇票类，不登记日记账。"),
                result.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage)));
        // For agent payment 1001 the book date is recomputed as the truncated pay date, replacing
        // the earlier stored value.
        assertEquals(DateUtils.truncateDate(BusinessDataServiceHelper.loadSingle(1001L, "ifm_transhandlebill", "paydate").getDate("paydate")),
                BusinessDataServiceHelper.loadSingle(1001L, "ifm_transhandlebill", "bookdate").getDate("bookdate"));
        // a bill with no book date stored yet takes the computed one
        assertEquals(DateUtils.truncateDate(BusinessDataServiceHelper.loadSingle(1005L, "ifm_transhandlebill", "bizdate").getDate("bizdate")),
                BusinessDataServiceHelper.loadSingle(1005L, "ifm_transhandlebill", "bookdate").getDate("bookdate"));
        // The journal for an agent payment uses the agent payer account, 23, as its bank account.
        assertEquals(23L, QueryServiceHelper.queryOne("cas_bankjournal", "accountbank",
                new QFilter[]{new QFilter("sourcebillid", "=", 1001L)}).getLong("accountbank"));
        // The journal booked for 1002 is linked back to that bill, so the business-flow tracker
        // finds exactly one target.
        assertEquals(1, BFTrackerServiceHelper.findTargetBills("ifm_transhandlebill", new Long[]{1002L}).get("cas_bankjournal").size());
    }
}
