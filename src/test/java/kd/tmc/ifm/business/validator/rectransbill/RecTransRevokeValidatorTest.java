/*
 * Runs cancel-pay on receipt transfer bills against one settlement centre and checks the messages
 * for each bill. The bills reach centre 6 through organisation 5, and the centre's setting holds
 * the acceptance date. A voucher, a checked journal, a downloaded bank statement or a pay date
 * before the acceptance date each refuse a bill, and one bill can collect several messages.
 */
package kd.tmc.ifm.business.validator.rectransbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

class RecTransRevokeValidatorTest {

    /**
     * Messages are listed per pk in report order.
     */
    private static Map<Object, List<String>> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue,
                Collectors.mapping(IOperateInfo::getMessage, Collectors.toList())));
    }

    @Test
    void canclepayGivesJournalVoucherStatementAndAcceptDateMessages() {
        // Bill 105's transaction detail 502 has a different source bill type, so the bank detail
        // built on it does not count. Bill 103 has nothing attached and is paid after the
        // acceptance date.
        Host.load("""
                {"data": {"bd_org": [{"id": 5}], "ifm_settlecenter": [{"id": 6, "org": {"entity": "bd_org", "id": 5}}],
                 "ifm_settcentersetting": [{"id": 61, "settlecenter": {"entity": "ifm_settlecenter", "id": 6}, "acceptdate": "2024-03-10"}],
                 "ifm_rectransbill": [{"id": 101, "scorg": {"entity": "bd_org", "id": 5}, "paydate": "2024-03-05"},
                   {"id": 102, "scorg": {"entity": "bd_org", "id": 5}, "paydate": "2024-03-12"},
                   {"id": 103, "scorg": {"entity": "bd_org", "id": 5}, "paydate": "2024-03-15"},
                   {"id": 104, "scorg": {"entity": "bd_org", "id": 5}, "paydate": "2024-03-09 23:00:00"},
                   {"id": 105, "scorg": {"entity": "bd_org", "id": 5}, "paydate": "2024-03-10 08:00:00"}],
                 "cas_bankjournal": [{"id": 301, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 102, "ischeck": true}],
                 "gl_voucher": [{"id": 401, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 101}],
                 "ifm_transdetail": [{"id": 501, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 102},
                   {"id": 502, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 105}],
                 "bei_transdetail": [{"id": 601, "sourcebillid": 501}, {"id": 602, "sourcebillid": 502}]}}
                """);
        OperationResult result = Host.run("ifm_rectransbill", "canclepay", new Object[]{101L, 102L, 103L, 104L, 105L}, null);
        // Bill 105 is paid on the acceptance day itself and passes despite its time of day. Bill
        // 104, paid late the day before, is refused.
        assertEquals(List.of(103L, 105L), result.getSuccessPkIds());
        // The voucher message comes before the date message.
        assertEquals(List.of("已生成凭证，不能取消付款", "交易日期早于结算中心受理日期，不能执行该操作"), messages(result).get(101L));
        // Bill 102 is paid after the acceptance date. It is blocked by its checked journal and by
        // the chain from transaction detail 501 to bank detail 601.
        assertEquals(List.of("日记账已对账，不能取消。", "交易明细已下载对账单，不允许取消付款"), messages(result).get(102L));
        assertEquals(List.of("交易日期早于结算中心受理日期，不能执行该操作"), messages(result).get(104L));
    }
}
