/*
 * Checks save on receipt transfer bills using four seeded bills, of which two are valid and two
 * fail account checks. Errors are gathered per primary key and compared as lists. A valid bill
 * becomes paid and gets a generated bank check flag plus a transfer detail carrying that same
 * flag. Of the two valid bills, only the one sourced from fca_transupbill with an empty transtype
 * is rewritten to fundcollection. It is also the only one expected in the bank journal.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class RecTransSaveServiceTest {

    /**
     * Groups every error or validation message by the primary key it belongs to, keeping the
     * result's order within each key. A bill with no message is absent from the map, so get
     * returns null for it.
     */
    private static Map<Object, List<String>> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue,
                Collectors.mapping(IOperateInfo::getMessage, Collectors.toList())));
    }

    @Test
    void saveMarksBillsReceivedWithDetailsAndFundCollectionJournal() {
        // Account bank 21 is linked to inner account 11 and bank 22 is not. Bill 103 has no payee
        // account at all, and bill 104 uses bank 22, so each fails a different check.
        Host.load("""
                {"data": {"bd_currency": [{"id": 1}], "ifm_inneracct": [{"id": 11}],
                 "bd_accountbanks": [
                   {"id": 21, "inneracct": {"entity": "ifm_inneracct", "id": 11}, "currency": [{"fbasedataid": {"entity": "bd_currency", "id": 1}}]},
                   {"id": 22, "currency": [{"fbasedataid": {"entity": "bd_currency", "id": 1}}]}],
                 "ifm_rectransbill": [
                   {"id": 101, "billno": "R1", "transtype": "deduction", "bankcheckflag": "", "actrecamt": 100, "bizdate": "2024-03-01",
                    "payeeaccountbank": {"entity": "bd_accountbanks", "id": 21}, "currency": {"entity": "bd_currency", "id": 1}},
                   {"id": 102, "billno": "R2", "transtype": "", "sourcebilltype": "fca_transupbill", "bankcheckflag": "F2", "actrecamt": 50,
                    "bizdate": "2024-03-02", "payeeaccountbank": {"entity": "bd_accountbanks", "id": 21}, "currency": {"entity": "bd_currency", "id": 1}},
                   {"id": 103, "transtype": "deduction", "currency": {"entity": "bd_currency", "id": 1}},
                   {"id": 104, "transtype": "deduction", "payeeaccountbank": {"entity": "bd_accountbanks", "id": 22}, "currency": {"entity": "bd_currency", "id": 1}}]}}
                """);
        OperationResult result = Host.run("ifm_rectransbill", "save", new Object[]{101L, 102L, 103L, 104L}, null);
        // The comparison is order-sensitive, so the success ids must come back in the order they
        // were passed in.
        assertEquals(List.of(101L, 102L), result.getSuccessPkIds());
        assertEquals(List.of("收款账户不能为空"), messages(result).get(103L));
        assertEquals(List.of("收款账户应为“内部账户”。"), messages(result).get(104L));
        DynamicObject first = BusinessDataServiceHelper.loadSingle(101L, "ifm_rectransbill", "id");
        assertEquals("paid", first.getString("paidstatus"));
        // Bill 101 was seeded with an empty bankcheckflag, so any non-empty value was generated by
        // save.
        assertFalse(first.getString("bankcheckflag").isEmpty());
        assertEquals("fundcollection", BusinessDataServiceHelper.loadSingle(102L, "ifm_rectransbill", "id").getString("transtype"));
        DynamicObject detail = QueryServiceHelper.queryOne("ifm_transdetail", "accountbank,creditamount,bankcheckflag",
                new QFilter[]{new QFilter("sourcebillid", "=", 101L)});
        assertEquals(21L, detail.getLong("accountbank"));
        // compareTo ignores scale, so a stored 100.00 still matches the bill's actrecamt of 100.
        assertEquals(0, detail.getBigDecimal("creditamount").compareTo(new java.math.BigDecimal(100)));
        assertEquals(first.getString("bankcheckflag"), detail.getString("bankcheckflag"));
        // A null filter reads every journal row, so a list of only 102 proves deduction bill 101
        // got no journal entry.
        assertEquals(List.of(102L), QueryServiceHelper.query("cas_bankjournal", "sourcebillid", null).stream()
                .map(j -> j.getLong("sourcebillid")).collect(Collectors.toList()));
    }
}
