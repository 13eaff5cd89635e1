/*
 * Runs audit, cancel pay, cancel refund and commit-to-bank on trans handle bills through the host
 * engine, each test on its own in-memory data. Each test loads its data, runs one operation on a
 * list of ids, and compares the passing ids and the messages per bill. Most bills break one rule
 * each, so every message can be traced to its cause.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class TransHandleBillValidatorsTest {

    /** Messages by row id, several joined with " | ". */
    private static Map<Object, String> messages(OperationResult result) {
        // The TreeMap keeps pks sorted for a stable comparison.
        Map<Object, String> out = new TreeMap<>();
        result.getAllErrorOrValidateInfo().forEach(i -> out.merge(i.getPkValue(), i.getMessage(), (a, b) -> a + " | " + b));
        return out;
    }

    private static OperationResult run(String operation, String data, long... ids) {
        Host.load(data);
        // The long ids are boxed, so the pks are Long objects and match the Long keys used in the
        // assertions.
        return Host.run("ifm_transhandlebill", operation, java.util.Arrays.stream(ids).boxed().toArray(), null);
    }

    @Test
    void auditRefusesAgentPayWithoutOrWithClosedPayerAccount() {
        // Bill 1004 is an inner transfer with no account and passes. Bill 1003 is a linkage-pay
        // bill and is refused for its closed account.
        OperationResult result = run("audit", """
                {"data": {"bd_accountbanks": [{"id": 23, "acctstatus": "normal"}, {"id": 24, "number": "A24", "acctstatus": "closed"}],
                  "ifm_transhandlebill": [
                    {"id": 1001, "transtype": "agentpay", "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}},
                    {"id": 1002, "transtype": "agentpay"},
                    {"id": 1003, "transtype": "linkagepay", "agentpayeraccount": {"entity": "bd_accountbanks", "id": 24}},
                    {"id": 1004, "transtype": "innertransfer"}]}}""", 1001, 1002, 1003, 1004);
        assertEquals(List.of(1001L, 1004L), result.getSuccessPkIds());
        // A missing account and a closed account give different messages, and the closed one names
        // the account's number.
        assertEquals(Map.of(1002L, "付款账户不能为空。", 1003L, "账户A24当前状态为已销户，暂无法进行业务处理。"), messages(result));
    }

    @Test
    void cancelPayGivesEachRuleItsMessage() {
        // Bill 1006 is paid on the acceptance day and passes, while 1011 is paid the day before.
        // Bill 1005 is listed as an unfinished transaction. Bill 1010's acceptance 41 comes from
        // pay bill 51, whose checked journal 402 blocks 1010 through that chain.
        OperationResult result = run("canclepay", """
                {"unfinishedtx": ["1005"], "data": {
                  "bos_org": [{"id": 5}], "ifm_settlecenter": [{"id": 6, "org": {"entity": "bos_org", "id": 5}}],
                  "ifm_settcentersetting": [{"id": 7, "settlecenter": {"entity": "ifm_settlecenter", "id": 6}, "acceptdate": "2026-12-10"}],
                  "bd_settlementtype": [{"id": 32, "settlementtype": "bank"}],
                  "bd_accountbanks": [{"id": 26, "company": {"entity": "bos_org", "id": 5}}],
                  "cdm_payablebill": [{"id": 301, "billno": "PB-1", "sourcebillid": 1004, "billstatus": "B"}],
                  "cas_bankjournal": [{"id": 401, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 1007, "ischeck": true},
                                      {"id": 402, "sourcebilltype": "cas_paybill", "sourcebillid": 51, "ischeck": true}],
                  "gl_voucher": [{"id": 501, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 1008}],
                  "ifm_transdetail": [{"id": 601, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 1009}],
                  "bei_transdetail": [{"id": 701, "sourcebillid": 601}],
                  "ifm_payacceptancebill": [{"id": 41, "sourcebilltype": "cas_paybill", "sourcebillid": 51}],
                  "ifm_transhandlebill": [
                    {"id": 1001, "transtype": "agentpay", "paidstatus": "waiting"},
                    {"id": 1002, "transtype": "release", "paidstatus": "paid"},
                    {"id": 1003, "transtype": "agentpay", "paidstatus": "paid", "iscommitbe": true},
                    {"id": 1004, "transtype": "agentpay", "paidstatus": "paid", "settletype": {"entity": "bd_settlementtype", "id": 32}},
                    {"id": 1005, "transtype": "agentpay", "paidstatus": "paid", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 43},
                    {"id": 1006, "transtype": "innertransfer", "paidstatus": "paid", "scorg": {"entity": "bos_org", "id": 5}, "paydate": "2026-12-10"},
                    {"id": 1007, "transtype": "agentpay", "paidstatus": "paid"},
                    {"id": 1008, "transtype": "innertransfer", "paidstatus": "paid"},
                    {"id": 1009, "transtype": "linkagepay", "paidstatus": "paid", "bankaccount": {"entity": "bd_accountbanks", "id": 26}},
                    {"id": 1010, "transtype": "agentpay", "paidstatus": "paid", "sourcebilltype": "ifm_payacceptancebill", "sourcebillid": 41},
                    {"id": 1011, "transtype": "deduction", "paidstatus": "paid", "scorg": {"entity": "bos_org", "id": 5}, "paydate": "2026-12-09"}]}}""",
                1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011);
        // Only 1006 passes.
        assertEquals(List.of(1006L), result.getSuccessPkIds());
        Map<Object, String> messages = messages(result);
        // Each assertion compares the whole joined string, so each of these bills gets exactly one
        // message.
        assertEquals("只有已付款的单据才能取消付款。", messages.get(1001L));
        assertEquals("交易类型非内部代付、内部转账、内部扣款或联动支付，需要从上游取消付款。", messages.get(1002L));
        assertEquals("提交银企不能直接取消付款。", messages.get(1003L));
        // Payable bill PB-1, in status B, is sourced from 1004, and the message names it by its
        // bill number.
        assertEquals("付款交易处理单存在关联单据不能取消付款，请先处理下游的开票登记单“PB-1”。", messages.get(1004L));
        assertEquals("确认付款同步付款处理单状态的分布式事务执行失败或正在执行中，请稍后重试。", messages.get(1005L));
        assertEquals("日记账已对账，不能取消。", messages.get(1007L));
        assertEquals("已生成凭证，不能取消付款。", messages.get(1008L));
        // Bill 1009's transaction detail 601 has bank detail 701 built on it.
        assertEquals("交易明细已下载对账单，不允许取消付款。", messages.get(1009L));
        assertEquals("日记账已对账，不能取消。", messages.get(1010L));
        assertEquals("交易日期早于结算中心受理日期，不能执行该操作。", messages.get(1011L));
    }

    @Test
    void cancelRefundRefusesBillWithoutReceipt() {
        // Bill 1001's receipt 61 exists. Bill 1002 has no receipt and is refused as a repeated
        // cancel.
        OperationResult result = run("cancelrefund", """
                {"data": {"cas_recbill": [{"id": 61}], "ifm_transhandlebill": [
                  {"id": 1001, "recbill": {"entity": "cas_recbill", "id": 61}}, {"id": 1002}]}}""", 1001, 1002);
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        assertEquals(Map.of(1002L, "不允许重复取消退款退票。"), messages(result));
    }

    @Test
    void commitBeChecksTypeStatusIdentifyChannelAndPayeeFields() {
        // Bill 1001 is the fully valid row: a waiting linkage-pay bill with channel bei, an
        // interface-enabled account and all payee fields. Each other row changes its type, status,
        // payment identify, account or settlement type.
        OperationResult result = run("commitbe", """
                {"data": {"bd_settlementtype": [{"id": 32, "settlementtype": "bank"}],
                  "bd_accountbanks": [{"id": 23, "acctstatus": "normal", "issetbankinterface": true}, {"id": 25, "acctstatus": "normal"}],
                  "bd_paymentidentify": [{"id": 61, "type": "1"}],
                  "ifm_transhandlebill": [
                    {"id": 1001, "transtype": "linkagepay", "paidstatus": "waiting", "paymentchannel": "bei",
                     "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}, "usage": "rent", "payeename": "A",
                     "recaccbankname": "A Ltd", "payeebanknum": "6222", "recprovince": "GD", "reccity": "SZ", "reccountry": "CN"},
                    {"id": 1002, "transtype": "innertransfer", "paidstatus": "waiting"},
                    {"id": 1003, "transtype": "agentpay", "paidstatus": "paid"},
                    {"id": 1004, "transtype": "agentpay", "paidstatus": "waiting", "paymentidentify": {"entity": "bd_paymentidentify", "id": 61}},
                    {"id": 1005, "transtype": "agentpay", "paidstatus": "waiting", "paymentchannel": "bei",
                     "agentpayeraccount": {"entity": "bd_accountbanks", "id": 25}},
                    {"id": 1006, "transtype": "agentpay", "paidstatus": "waiting", "paymentchannel": "bei",
                     "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}, "settletype": {"entity": "bd_settlementtype", "id": 32},
                     "usage": "rent", "payeename": "B", "recaccbankname": "B Co", "payeebanknum": "6223", "recprovince": "ZJ", "reccountry": "CN"}]}}""",
                1001, 1002, 1003, 1004, 1005, 1006);
        assertEquals(List.of(1001L), result.getSuccessPkIds());
        // Bill 1005 also lacks payee fields, yet only the channel message is reported for it. Bill
        // 1006 reports both its settlement type and its missing city.
        assertEquals(Map.of(1002L, "只有业务类型为内部代付或联动支付的单据才能提交银企。",
                1003L, "只有待付款的单据才能提交银企。",
                1004L, "付款标识为被动付款，不能提交银企。",
                1005L, "付款账户开通银行接口且支付渠道为银企互联，才能提交银企！",
                1006L, "结算方式为“汇票类”的单据，不允许“提交银企”。 | 收款方市为空，不能提交银企"), messages(result));
    }
}
