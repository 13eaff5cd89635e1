package kd.tmc.ifm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/** The statement and acceptance-date rules, through the receipt bill's cancel (ifm_rectransbill.canclepay). */
class TransValidatorHelperTest {

    @Test
    void cancelRefusesStatementLinkedDetailsAndTradesBeforeTheCentreAcceptanceDay() {
        Host.load("""
                {"data": {"bos_org": [{"id": 5}], "bd_finorginfo": [{"id": 100, "org": {"entity": "bos_org", "id": 5}}],
                  "ifm_settcentersetting": [{"id": 1, "settlecenter": {"entity": "bd_finorginfo", "id": 100}, "acceptdate": "2024-05-10"}],
                  "ifm_rectransbill": [{"id": 701, "scorg": {"entity": "bos_org", "id": 5}, "acttradedate": "2024-05-09 23:00:00"},
                    {"id": 702, "scorg": {"entity": "bos_org", "id": 5}, "acttradedate": "2024-05-10"},
                    {"id": 703, "scorg": {"entity": "bos_org", "id": 5}, "acttradedate": "2024-05-10 08:00:00"}],
                  "ifm_transdetail": [{"id": 7020, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 702},
                    {"id": 7030, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 703},
                    {"id": 7031, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 703}],
                  "bei_transdetail": [{"id": 1, "sourcebillid": 7020}, {"id": 2, "sourcebillid": 7031}]}}
                """);
        OperationResult result = Host.run("ifm_rectransbill", "canclepay", new Object[]{701L, 702L, 703L}, null);
        assertEquals(Map.of(701L, "交易日期早于结算中心受理日期，不能执行该操作", 702L, "交易明细已下载对账单，不允许取消付款"),
                result.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(IOperateInfo::getPkValue, IOperateInfo::getMessage)));
        assertEquals(List.of(703L), result.getSuccessPkIds());
    }
}
