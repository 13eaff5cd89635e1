/*
 * Checks that unaudit of a loan change deal is refused when bills newer than the change exist for
 * its drawdown bill. Each deal's sourcebillid leads to a change application whose loanbill gives
 * the drawdown id and whose modifytime gives the cut-off. Every later bill for that drawdown
 * yields one message, in the order repayment, interest, extension, rate adjustment, and keeps the
 * deal out of the successes. Extension and rate adjustment bills only count through a line for
 * that drawdown that is flagged.
 */
package kd.tmc.ifm.business.validator.bizdeal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class BizDealLoanChgUnAuditValidatorTest {

    /** Two loan changes: of drawdown bill 100 (id 1) and of 200 (id 2), both changed at 2024-05-10 10:00. */
    private static final String CHANGES = """
            {"data": {
              "cfm_apply_loanbill": [{"id": 51, "loanbill": 100, "loanbillno": "L100", "modifytime": "2024-05-10 10:00:00"},
                                     {"id": 52, "loanbill": 200, "loanbillno": "L200", "modifytime": "2024-05-10 10:00:00"}],
              "ifm_loanbizdeal": [{"id": 1, "billstatus": "C", "applitype": "loanchange", "sourcebillid": 51},
                                  {"id": 2, "billstatus": "C", "applitype": "loanchange", "sourcebillid": 52}],
            """;

    @Test
    void refusesChangeWhoseDrawdownGotNewerBills() {
        // Repayment RP61 is created at the change time itself and still counts, while RP62 is
        // created a day before and does not. Interest bill IB72 refers to drawdown 100 through
        // sourcebillid. Extension EX77 and adjustment RA78 name drawdown 200 on unflagged lines,
        // so deal 2 passes.
        Host.load(CHANGES + """
                  "cfm_repaymentbill": [{"id": 61, "billno": "RP61", "createtime": "2024-05-10 10:00:00", "loans": [{"id": 611, "e_loanbill": 100}]},
                                        {"id": 62, "billno": "RP62", "createtime": "2024-05-09 10:00:00", "loans": [{"id": 621, "e_loanbill": 200}]}],
                  "cfm_interestbill": [{"id": 72, "billno": "IB72", "sourcebillid": 100, "createtime": "2024-05-11 00:00:00"}],
                  "cfm_contractextendbill": [{"id": 76, "billno": "EX76", "createtime": "2024-05-12 00:00:00", "loanbilllist": [{"id": 761, "drawbillid": 100, "isrenewal": true}]},
                                             {"id": 77, "billno": "EX77", "createtime": "2024-05-12 00:00:00", "loanbilllist": [{"id": 771, "drawbillid": 200, "isrenewal": false}]}],
                  "cfm_rateadjustbill": [{"id": 78, "billno": "RA78", "createtime": "2024-05-12 00:00:00", "entry": [{"id": 781, "ldrawbill": 200, "lisadjust": false}]}]}}
                """);
        OperationResult result = Host.run("ifm_loanbizdeal", "unaudit", new Object[]{1L, 2L}, null);
        // Deal 1 collects three separate messages, and deal 2 has none.
        assertEquals(List.of(
                "提款单“L100”存在变更后新增的还款/本金收回单“RP61”，不允许反审核。",
                "提款单“L100”存在变更后新增的付息/收息单“IB72”，不允许反审核。",
                "提款单“L100”存在变更后新增的展期单“EX76”，不允许反审核。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
        assertEquals(List.of(2L), result.getSuccessPkIds());
    }

    @Test
    void extensionOrAdjustmentBlocksOnlyWhenTheDrawdownBillsOwnLineIsFlagged() {
        // Each bill carries one line per drawdown, and only the line for drawdown 200 is flagged.
        // That blocks deal 2 twice and leaves deal 1 free.
        Host.load(CHANGES + """
                  "cfm_contractextendbill": [{"id": 76, "billno": "EX76", "createtime": "2024-05-12 00:00:00",
                      "loanbilllist": [{"id": 761, "drawbillid": 100, "isrenewal": false}, {"id": 762, "drawbillid": 200, "isrenewal": true}]}],
                  "cfm_rateadjustbill": [{"id": 78, "billno": "RA78", "createtime": "2024-05-12 00:00:00",
                      "entry": [{"id": 781, "ldrawbill": 200, "lisadjust": true}, {"id": 782, "ldrawbill": 100, "lisadjust": false}]}]}}
                """);
        OperationResult result = Host.run("ifm_loanbizdeal", "unaudit", new Object[]{1L, 2L}, null);
        assertEquals(List.of(
                "2 提款单“L200”存在变更后新增的展期单“EX76”，不允许反审核。",
                "2 提款单“L200”存在变更后新增的利率调整单“RA78”，不允许反审核。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).toList());
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }
}
