/*
 * Saves three products through the host engine and checks their rate history entries: there must
 * be at least one row, and no two rows may share an effective date. Product 1 passes with two
 * distinct dates. Product 2, with no rows, and product 3, with a repeated date, are refused with
 * one message each.
 */
package kd.tmc.ifm.business.validator.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class ProductSaveValidatorTest {

    @Test
    void refusesEmptyRateEntryAndRepeatedEffectiveDate() {
        Host.load("""
                {"data": {"ifm_product": [
                  {"id": 1, "hist_entry": [{"id": 11, "e_effectivedate": "2024-01-01"}, {"id": 12, "e_effectivedate": "2024-06-01"}]},
                  {"id": 2, "hist_entry": []},
                  {"id": 3, "hist_entry": [{"id": 31, "e_effectivedate": "2024-01-01"}, {"id": 32, "e_effectivedate": "2024-01-01"}]}]}}
                """);
        OperationResult result = Host.run("ifm_product", "save", new Object[]{1L, 2L, 3L}, null);
        // Each message is prefixed with its pk and listed in report order.
        assertEquals(List.of("2 利率信息分录不能为空，请检查。", "3 分录中不能存在“生效日期”相同的行，请检查。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).toList());
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }
}
