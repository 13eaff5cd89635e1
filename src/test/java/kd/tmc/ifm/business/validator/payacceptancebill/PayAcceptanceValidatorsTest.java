/*
 * Runs save and audit of pay acceptance bills through the host engine on in-memory data. The save
 * test checks each bill against its source pay bill, allowing one acceptance per pay bill with an
 * equal amount, and checks the payment channel. The audit test checks the payer account of
 * agent-pay bills. Messages are grouped per bill so a bill with several messages can be checked in
 * full.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PayAcceptanceValidatorsTest {

    /**
     * groupingBy gathers messages per pk in report order. A pk with no messages is absent, so get
     * returns null for a bill that passed.
     */
    private static Map<Object, List<String>> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue,
                Collectors.mapping(IOperateInfo::getMessage, Collectors.toList())));
    }

    /**
     * Every bill from this helper is an agent-pay bill in status A, with the currency and payee
     * fields of the pay bills loaded in the save test. Only the source, the amount and the channel
     * vary.
     */
    private static String bill(long id, long payBill, int amount, String channel) {
        return "{\"id\": " + id + ", \"billno\": \"PA" + id + "\", \"bizstatus\": \"A\", \"sourcebilltype\": \"cas_paybill\", \"sourcebillid\": "
                + payBill + ", \"sourcebillnumber\": \"P" + payBill + "\", \"transtype\": \"agentpay\", \"paymentchannel\": \"" + channel + "\","
                + " \"settletype\": {\"entity\": \"bd_settlementtype\", \"id\": 41}, \"agentpayeraccount\": {\"entity\": \"bd_accountbanks\", \"id\": 21},"
                + " \"actpayamt\": " + amount + ", \"currency\": {\"entity\": \"bd_currency\", \"id\": 1}, \"recaccbankname\": \"ACME\","
                + " \"payeename\": \"ACME\", \"payeebanknum\": \"6222\"}";
    }

    @Test
    void saveRefusesSecondAcceptanceAmountMismatchAndClosedChannel() {
        // Stored acceptance 700 already points at pay bill 201. Bills 702 to 704 all point at pay
        // bill 202.
        Host.load("""
                {"data": {"bd_currency": [{"id": 1}], "bd_settlementtype": [{"id": 41, "settlementtype": "bank"}],
                 "bd_accountbanks": [{"id": 21, "issetbankinterface": true}],
                 "cas_paybill": [
                   {"id": 201, "actpayamt": 100, "currency": {"entity": "bd_currency", "id": 1}, "recaccbankname": "ACME", "payeename": "ACME", "payeebanknum": "6222"},
                   {"id": 202, "actpayamt": 100, "currency": {"entity": "bd_currency", "id": 1}, "recaccbankname": "ACME", "payeename": "ACME", "payeebanknum": "6222"}],
                 "ifm_payacceptancebill": [{"id": 700, "billno": "PA700", "bizstatus": "A", "sourcebilltype": "cas_paybill", "sourcebillid": 201},
                """ + String.join(",", bill(701, 201, 100, "offline"), bill(702, 202, 90, "offline"), bill(703, 202, 100, "offline"),
                bill(704, 202, 100, "bei")) + "]}}");
        OperationResult result = Host.run("ifm_payacceptancebill", "save", new Object[]{701L, 702L, 703L, 704L}, null);
        // Bill 703 passes although it shares pay bill 202 with 702 and 704 in the same call.
        assertEquals(List.of(703L), result.getSuccessPkIds());
        // The message names the pay bill by the acceptance's source number and the earlier
        // acceptance by its bill number.
        assertEquals(List.of("付款处理单“P201”已生成内部结算受理单“PA700”。"), messages(result).get(701L));
        // Bill 702 asks for 90 against the pay bill's 100.
        assertEquals(List.of("付款金额和付款处理单的付款金额不一致，请检查。"), messages(result).get(702L));
        // Bill 704 differs from 703 only in its channel.
        assertEquals(List.of("支付渠道不可用，请检查结算方式和付款账户。"), messages(result).get(704L));
    }

    @Test
    void auditRefusesClosedPayerAccountOfAgentPay() {
        Host.load("""
                {"data": {"bd_accountbanks": [{"id": 21, "number": "BA1"}, {"id": 23, "number": "BA3", "acctstatus": "closed"}],
                 "ifm_payacceptancebill": [
                   {"id": 801, "billstatus": "B", "transtype": "agentpay", "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}},
                   {"id": 802, "billstatus": "B", "transtype": "agentpay", "agentpayeraccount": {"entity": "bd_accountbanks", "id": 21}},
                   {"id": 803, "billstatus": "B", "transtype": "linkagepay", "agentpayeraccount": {"entity": "bd_accountbanks", "id": 23}}]}}
                """);
        // Bill 803 is a linkage-pay bill with the same closed account as 801, and it passes; here
        // only the agent-pay bill is refused for the account.
        OperationResult result = Host.run("ifm_payacceptancebill", "audit", new Object[]{801L, 802L, 803L}, null);
        assertEquals(List.of(802L, 803L), result.getSuccessPkIds());
        // The message names the account by its number.
        assertEquals(List.of("账户BA3当前状态为已销户，暂无法进行业务处理。"), messages(result).get(801L));
        // Bill 802 moves from B to C, while the refused 801 stays at B.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(802L, "ifm_payacceptancebill", "id").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(801L, "ifm_payacceptancebill", "id").getString("billstatus"));
    }
}
