/*
 * Runs the inner-account close operation through the host engine on in-memory data, then checks
 * which accounts close and which messages each account gets. The close checks are switched on
 * through the app parameters loaded with the data. Errors stop the close of their account, while
 * warnings are reported without stopping it.
 */
package kd.tmc.ifm.business.validator.inneracct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class InnerAcctCloseValidatorTest {

    /**
     * Builds one bank-account row as JSON text that points at organisation 5 and at the given
     * inner account, so each inner account can get a bank counterpart in one call.
     */
    private static String bank(long id, long innerAcct) {
        return "{\"id\": " + id + ", \"company\": {\"entity\": \"bos_org\", \"id\": 5}, \"inneracct\": {\"entity\": \"ifm_inneracct\", \"id\": " + innerAcct + "}}";
    }

    @Test
    void closeRefusesAbnormalAccountsAndPendingCashierBills() {
        // Account 13 gets no bank row and account 12 is already closed. The pay bill in status D
        // is not reported. The pay bill in status C and the receipt bill in status B, both on bank
        // 21, block account 11.
        Host.load("""
                {"appparams": {"am": {"bankacctclosectrl": true, "bankacctclosectrlitem": "paycheck,reccheck,balancecheck,journalcheck"}},
                 "data": {"bos_org": [{"id": 5}],
                  "ifm_inneracct": [{"id": 11, "number": "IA1", "acctstatus": "normal"}, {"id": 12, "number": "IA2", "acctstatus": "closed"},
                                    {"id": 13, "number": "IA3", "acctstatus": "normal"}, {"id": 14, "number": "IA4", "acctstatus": "normal"}],
                  "am_accountbank": [""" + bank(21, 11) + ", " + bank(22, 12) + ", " + bank(24, 14) + """
                  ],
                  "cas_paybill": [{"id": 71, "billno": "FK-1", "billstatus": "C", "payeracctbank": {"entity": "am_accountbank", "id": 21}},
                                  {"id": 72, "billno": "FK-2", "billstatus": "D", "payeracctbank": {"entity": "am_accountbank", "id": 24}}],
                  "cas_recbill": [{"id": 73, "billno": "SK-1", "billstatus": "B", "accountbank": {"entity": "am_accountbank", "id": 21}}],
                  "ifm_accountbalance": [{"id": 31, "accountbank": {"entity": "am_accountbank", "id": 24}, "balance": 8.00}],
                  "cas_bankjournal": [{"id": 81, "accountbank": {"entity": "am_accountbank", "id": 24}, "ischeck": false}]}}
                """);
        OperationResult result = Host.run("ifm_inneracct", "close", new Object[]{11L, 12L, 13L, 14L}, Map.of("closereason", "moved"));
        // Only 14 closes: its non-zero balance and its unchecked journal give warnings, and
        // warnings do not stop the close.
        assertEquals(List.of(14L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(i -> i.getPkValue() + " " + i.getLevel() + " " + i.getMessage()).toList();
        // Messages come per account in report order, so for account 11 the pay-bill message comes
        // before the receipt-bill message.
        assertEquals(List.of("11 error 账户存在未完成的付款单：FK-1，不能销户。", "11 error 账户存在未完成的收款单：SK-1，不能销户。",
                "12 error 只有正常状态的账户可以销户。", "13 error 内部账户没有对应的银行账户，不能销户。",
                "14 warning 账户余额不为零，请确认是否销户。", "14 warning 账户存在未对账的日记账，请确认是否销户。"), messages);
    }
}
