/*
 * Runs loan-bill unaudit through the host engine and checks which bills are refused and with what
 * message. A bill number starting with D- is refused as externally generated. A bill whose links
 * reach existing cashier pay or receipt bills is refused with those bills listed.
 */
package kd.tmc.ifm.business.validator.loanbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class IfmLoanBillUnAuditValidatorTest {

    @Test
    void refusesExternalBillsAndBillsWithCashierBills() {
        // Bill 1 has creditor type settlecenter, and its D- number alone refuses it. Bill 4 has a
        // receipt transfer pointing back at it through sourcebillid, with no link record, and
        // still passes.
        Host.load("""
                {"data": {
                  "ifm_loanbill": [{"id": 1, "billno": "D-001", "billstatus": "C", "creditortype": "settlecenter"},
                                   {"id": 2, "billno": "L2", "billstatus": "C", "creditortype": "bank"},
                                   {"id": 3, "billno": "L3", "billstatus": "C", "creditortype": "bank"},
                                   {"id": 4, "billno": "L4", "billstatus": "C", "creditortype": "settlecenter"}],
                  "cas_recbill": [{"id": 901, "billno": "R901"}, {"id": 904, "billno": "R904"}],
                  "cas_paybill": [{"id": 902, "billno": "P902"}],
                  "ifm_rectransbill": [{"id": 905, "sourcebillid": 4}]},
                 "links": [{"source": "cfm_loanbill", "sourceid": 2, "target": "cas_recbill", "targetid": 901},
                           {"source": "cfm_loanbill", "sourceid": 2, "target": "cas_recbill", "targetid": 904},
                           {"source": "cfm_loanbill", "sourceid": 2, "target": "cas_paybill", "targetid": 902},
                           {"source": "cfm_loanbill", "sourceid": 3, "target": "cas_recbill", "targetid": 903},
                           {"source": "cfm_loanbill", "sourceid": 3, "target": "cas_bankjournal", "targetid": 906}]}
                """);
        OperationResult result = Host.run("ifm_loanbill", "unaudit", new Object[]{1L, 2L, 3L, 4L}, null);
        // toMap throws on a duplicate key, so this also asserts that each refused bill gets
        // exactly one message.
        Map<Object, String> errors = result.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage));
        // Pay bills are listed before receipt bills, each group closes with a full-width
        // semicolon, and R901 comes before R904.
        assertEquals(Map.of(1L, "单据编号以D-开头的单据由外部系统生成，不能反审核。",
                2L, "存在下游单据，不能反审核：付款单：P902；收款单：R901、R904；"), errors);
        // a link to a cashier bill that no longer exists, or to another entity, does not block
        assertEquals(List.of(3L, 4L), result.getSuccessPkIds());
    }
}
