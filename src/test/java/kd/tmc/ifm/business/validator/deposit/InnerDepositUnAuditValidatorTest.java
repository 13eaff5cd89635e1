/*
 * Checks unaudit validation of deposits and deposit revenue bills through their downstream bills.
 * A deposit is refused when a downstream transfer handling bill is not paid, or when a downstream
 * cashier payment bill has a voucher. A revenue bill is refused when its receipt transfer bill or
 * its cashier receipt bill has a voucher. Messages come grouped by kind of check rather than by
 * bill id.
 */
package kd.tmc.ifm.business.validator.deposit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class InnerDepositUnAuditValidatorTest {

    /**
     * Prefixes each message with its primary key, keeping the order of the result.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).toList();
    }

    @Test
    void refusesDepositsWhoseDownstreamBillsCannotBeCancelledOrHaveVouchers() {
        // Deposit 1 has a paid transfer bill and a cashier bill without a voucher, so it passes.
        // Deposit 2 has a waiting transfer bill, and deposit 3 has cashier bill 803 with voucher
        // 901. Revenue 11 is blocked by voucher 902 on its receipt transfer bill, and revenue 12
        // by voucher 903 on its cashier receipt bill. Revenue 13 has downstream bills without
        // vouchers and passes.
        Host.load("""
                {"data": {
                  "ifm_deposit": [{"id": 1, "billstatus": "C"}, {"id": 2, "billstatus": "C"}, {"id": 3, "billstatus": "C"},
                                  {"id": 4, "billstatus": "C"}, {"id": 5, "billstatus": "C"}],
                  "ifm_transhandlebill": [{"id": 701, "sourcebillid": 1, "transtype": "innertransfer", "paidstatus": "paid"},
                                          {"id": 702, "sourcebillid": 2, "transtype": "innertransfer", "paidstatus": "waiting"},
                                          {"id": 704, "sourcebillid": 4, "transtype": "innertransfer", "paidstatus": "paid"},
                                          {"id": 705, "sourcebillid": 4, "transtype": "innertransfer", "paidstatus": "waiting"}],
                  "cas_paybill": [{"id": 801, "sourcebillid": 1}, {"id": 803, "sourcebillid": 3},
                                  {"id": 805, "sourcebillid": 5}, {"id": 806, "sourcebillid": 5}],
                  "ifm_dptrevenue": [{"id": 11, "billstatus": "C"}, {"id": 12, "billstatus": "C"}, {"id": 13, "billstatus": "C"}],
                  "ifm_rectransbill": [{"id": 711, "sourcebillid": 11}, {"id": 713, "sourcebillid": 13}],
                  "cas_recbill": [{"id": 812, "sourcebillid": 12}, {"id": 813, "sourcebillid": 13}],
                  "gl_voucher": [{"id": 901, "sourcebilltype": "cas_paybill", "sourcebillid": 803},
                                 {"id": 904, "sourcebilltype": "cas_paybill", "sourcebillid": 806},
                                 {"id": 902, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 711},
                                 {"id": 903, "sourcebilltype": "cas_recbill", "sourcebillid": 812}]}}
                """);
        // deposits 4 and 5 have two downstream bills each; the second one blocks
        OperationResult deposits = Host.run("ifm_deposit", "unaudit", new Object[]{1L, 2L, 3L, 4L, 5L}, null);
        // The unpaid messages for deposits 2 and 4 precede the voucher messages for deposits 3 and
        // 5.
        assertEquals(List.of("2 只有已付款的单据才能取消付款。", "4 只有已付款的单据才能取消付款。",
                "3 付款处理单已生成凭证，不能进行“反审核”操作。", "5 付款处理单已生成凭证，不能进行“反审核”操作。"), messages(deposits));
        assertEquals(List.of(1L), deposits.getSuccessPkIds());
        OperationResult revenues = Host.run("ifm_dptrevenue", "unaudit", new Object[]{11L, 12L, 13L}, null);
        // The wording differs depending on whether the voucher hangs off the receipt transfer
        // bill, as for 11, or the cashier receipt bill, as for 12.
        assertEquals(List.of("11 已生成凭证，不能取消付款", "12 收款处理单已生成凭证，不能进行“反审核”操作。"), messages(revenues));
        assertEquals(List.of(13L), revenues.getSuccessPkIds());
    }
}
