/*
 * Checks submit validation of deposit business deals of the types deposit, release and revenue.
 * Missing required fields are listed in one message per deal. A release is also checked against
 * deposit 500's surplus amount and last redeem date. A deal may get several messages, and the
 * success list shows which seeded deals pass.
 */
package kd.tmc.ifm.business.validator.deposit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class DepositBizDealSubmitValidatorTest {

    @Test
    void listsMissingFieldsAndChecksReleaseAmountAndDate() {
        // Deposit 500 has 1000 releasable. Deal 4 releases 800 early, after the last redeem date,
        // and passes. Deal 5 releases 1200 on the last redeem date itself, so both the amount and
        // the date checks fail; the date must be strictly later. Deal 6 is an expiry release of
        // 800, not the full 1000, and also lacks two fields. Revenue deal 7 lacks realrevenue,
        // while deal 8 has it and passes.
        Host.load("""
                {"data": {
                  "ifm_inneracct": [{"id": 11}, {"id": 12}], "cim_revenuesche": [{"id": 45}],
                  "cim_investvarieties": [{"id": 41, "investtype": "fixed"}, {"id": 42, "investtype": "notice"}],
                  "ifm_deposit": [{"id": 500, "surplusamount": 1000, "lastredeemdate": "2024-03-01"}],
                  "ifm_depositbizdeal": [
                    {"id": 1, "applytype": "deposit", "settleaccount": {"entity": "ifm_inneracct", "id": 11},
                     "finaccount": {"entity": "ifm_inneracct", "id": 12}, "finaccountf7": {"entity": "ifm_inneracct", "id": 12},
                     "intdate": "2024-04-01", "demandrate": 0.35, "basis": "360", "investvarieties": {"entity": "cim_investvarieties", "id": 41},
                     "term": "3m", "expiredate": "2024-07-01", "interesttype": "fixed", "interestrate": 1.5, "revenuesche": {"entity": "cim_revenuesche", "id": 45}},
                    {"id": 2, "applytype": "deposit", "finaccount": {"entity": "ifm_inneracct", "id": 12}, "basis": "360",
                     "investvarieties": {"entity": "cim_investvarieties", "id": 42}, "ratesign": "+"},
                    {"id": 4, "applytype": "release", "amount": 800, "redeemdate": "2024-04-01", "releasetype": "advance", "finbillno": {"entity": "ifm_deposit", "id": 500}},
                    {"id": 5, "applytype": "release", "amount": 1200, "redeemdate": "2024-03-01", "releasetype": "advance", "finbillno": {"entity": "ifm_deposit", "id": 500}},
                    {"id": 6, "applytype": "release", "amount": 800, "redeemdate": "2024-05-01", "releasetype": "expire", "isrevenue": true,
                     "demandrate": 0.35, "realrevenue": 3, "finbillno": {"entity": "ifm_deposit", "id": 500}},
                    {"id": 7, "applytype": "revenue"}, {"id": 8, "applytype": "revenue", "realrevenue": 12.5}]}}
                """);
        OperationResult result = Host.run("ifm_depositbizdeal", "submit", new Object[]{1L, 2L, 4L, 5L, 6L, 7L, 8L}, null);
        // Deal 2 uses notice-type variety 42, and its single message lists all eight missing
        // fields, among them the notice days.
        assertEquals(List.of(
                "2 请按要求填写“活期账户”,“起息日期”,“活期利率（%）”,“提前通知天数”,“参考利率”,“利率浮动基点”,“利率重置方式”,“收益方案”。",
                "5 该内部存款受理的解活金额大于可解活金额，提交失败。",
                "5 解活日期要大于存款单的上次解活日期。",
                "6 请按要求填写“到期续存”,“测算收益”。",
                "6 到期解活时，解活金额需等于可解活金额。",
                "7 请按要求填写“实际收益”。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).toList());
        // Deal 1 is filled out completely for fixed-type variety 41, so it passes alongside
        // releases 4 and revenue deal 8.
        assertEquals(List.of(1L, 4L, 8L), result.getSuccessPkIds());
    }
}
