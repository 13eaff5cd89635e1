/*
 * Drives the current-interest and interest-bill validators through the host engine on in-memory
 * data, and checks per bill which rows pass and which messages are raised. Each test loads its own
 * data, then runs one operation on a list of ids. In the shared centre block, centres 100 and 101
 * carry different pre-interest method values and centre 102 has no setting. The same bill
 * therefore fails differently depending on its centre.
 */
package kd.tmc.ifm.business.validator.interest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The interest-bill validators through the host engine: save, unaudit, writeoff, unwriteoff, unredwriteoff. */
class CurrentIntBillValidatorsTest {

    /**
     * A JSON fragment that ends in a comma, meant to be spliced inside a "data" object just before
     * the bill list. Interest object 2's last interest and pre-interest dates lie three months
     * after object 1's, so a begin date can be chosen to sit just after one object's dates and
     * before the other's.
     */
    private static final String CENTRES = """
            "bd_finorginfo": [{"id": 100}, {"id": 101}, {"id": 102}],
            "ifm_settcentersetting": [{"id": 1, "settlecenter": {"entity": "bd_finorginfo", "id": 100}, "preintway": "qecxf"},
              {"id": 2, "settlecenter": {"entity": "bd_finorginfo", "id": 101}, "preintway": "cebtf"}],
            "ifm_intobject": [{"id": 1, "number": "IO-1", "name": "O1", "lastintdate": "2024-03-20", "lastpreintdate": "2024-03-31"},
              {"id": 2, "number": "IO-2", "name": "O2", "lastintdate": "2024-06-20", "lastpreintdate": "2024-06-30"}],
            """;

    /** id, biztype, billstatus, writeoffstatus, begindate, settlement centre id, interest object id */
    private static String bill(long id, String bizType, String status, String writeOff, String begin, long centre, long intObject) {
        // Writes the fields into one JSON object. Callers add any extra field, such as intsource,
        // by string replacement on the result.
        return "{\"id\": " + id + ", \"biztype\": \"" + bizType + "\", \"billstatus\": \"" + status + "\", \"writeoffstatus\": \""
                + writeOff + "\", \"begindate\": \"" + begin + "\", \"settlecenter\": {\"entity\": \"bd_finorginfo\", \"id\": " + centre
                + "}, \"intobject\": {\"entity\": \"ifm_intobject\", \"id\": " + intObject + "}}";
    }

    /**
     * Loads the data, then runs the operation with no options; the order matters because the run
     * reads what was just loaded.
     */
    private static OperationResult run(String json, String entity, String op, Object... ids) {
        Host.load(json);
        return Host.run(entity, op, ids, null);
    }

    /** pk -> messages joined by " | " */
    private static Map<Object, String> messages(OperationResult result) {
        // The TreeMap keeps pks sorted, and merge joins several messages for one pk in report
        // order. Assertions compare it with Map.of, and map equality does not depend on the map
        // type.
        Map<Object, String> map = new TreeMap<>();
        result.getAllErrorOrValidateInfo().forEach(i -> map.merge(i.getPkValue(), i.getMessage(), (a, b) -> a + " | " + b));
        return map;
    }

    @Test
    void saveRefusesMovedDatesAndASecondReversePreIntBill() {
        // Object 1's new rows begin the day after its last interest and last pre-interest dates,
        // and they pass. Object 2's rows begin before its dates and are refused.
        Host.load("{\"data\": {" + CENTRES + """
                "ifm_inneracct": [{"id": 11, "number": "IA1"}],
                "ifm_currentintbill": [{"id": 50, "biztype": "reversepreint", "begindate": "2024-04-30", "batchno": "B1",
                  "inneracct": {"entity": "ifm_inneracct", "id": 11}}]},
                "new": {"ifm_currentintbill": [
                  {"biztype": "currentint", "begindate": "2024-03-21", "intobject": {"entity": "ifm_intobject", "id": 1}},
                  {"biztype": "currentint", "begindate": "2024-03-21", "intobject": {"entity": "ifm_intobject", "id": 2}},
                  {"biztype": "preint", "begindate": "2024-04-01", "intobject": {"entity": "ifm_intobject", "id": 1}},
                  {"biztype": "preint", "begindate": "2024-06-01", "intobject": {"entity": "ifm_intobject", "id": 2}},
                  {"biztype": "reversepreint", "begindate": "2024-04-30", "batchno": "B1", "inneracct": {"entity": "ifm_inneracct", "id": 11}},
                  {"biztype": "reversepreint", "begindate": "2024-04-30", "batchno": "B2", "inneracct": {"entity": "ifm_inneracct", "id": 11}}]}}
                """);
        OperationResult result = Host.run("ifm_currentintbill", "save", Host.newRows("ifm_currentintbill").toArray(), null);
        // The current-interest refusal names the object by its name, the pre-interest refusal by
        // its number. The two new reversal rows share inner account 11 and the date of stored bill
        // 50, and only one of them is refused.
        assertEquals(List.of("计息对象O2的上次结息日已经发生了变化，请确认后重新计算。", "计息对象IO-2的上次预提日已经发生了变化，请确认后重新计算。",
                "IA1存在相同日期的冲销预提单，请确认后重新冲销。"), result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).toList());
        // Three of the six new rows are saved.
        assertEquals(3, result.getSuccessPkIds().size());
        // the stored reverse pre-interest bill saved again is not its own duplicate
        assertTrue(Host.run("ifm_currentintbill", "save", new Object[]{50L}, null).isSuccess());
    }

    @Test
    void unauditRefusesEarlierBillsBlockedReceiptsAndUnfinishedTransactions() {
        // Bills 60 and 61 share object 1, with 61 a month later. Bill 70's receipt transfer 700
        // has a voucher, while 61's transfer 610 has none. Bill 80 is listed as an unfinished
        // transaction. Bill 90 gets an intsource field by replacement and is linked to receipt
        // 900, which has a voucher.
        OperationResult result = run("{\"appparams\": {\"fs\": {\"fs001\": true}}, \"unfinishedtx\": [\"80\"], \"data\": {" + CENTRES
                + "\"ifm_currentintbill\": [" + bill(60, "currentint", "C", "nowriteoff", "2024-01-01", 100, 1) + ", "
                + bill(61, "currentint", "C", "nowriteoff", "2024-02-01", 100, 1) + ", "
                + bill(70, "currentint", "C", "nowriteoff", "2024-02-01", 100, 2) + ", "
                + bill(80, "currentint", "C", "nowriteoff", "2024-02-01", 100, 3) + ", "
                + bill(90, "currentint", "C", "nowriteoff", "2024-02-01", 100, 4).replace("{\"id\": 90,", "{\"id\": 90, \"intsource\": \"inneracct\",") + """
                ], "ifm_rectransbill": [{"id": 700, "sourcebillid": 70}, {"id": 610, "sourcebillid": 61}],
                "cas_recbill": [{"id": 900}],
                "gl_voucher": [{"id": 1, "sourcebilltype": "ifm_rectransbill", "sourcebillid": 700},
                  {"id": 2, "sourcebilltype": "cas_recbill", "sourcebillid": 900}]},
                "links": [{"source": "ifm_currentintbill", "sourceid": 90, "target": "cas_recbill", "targetid": 900}]}
                """, "ifm_currentintbill", "unaudit", 61L, 60L, 70L, 80L, 90L);
        // Bill 61 comes first in the call and is unaudited, yet 60 is still refused as not being
        // the last interest bill.
        assertEquals(Map.of(60L, "不是最后一笔利息单不允许反审核。", 70L, "已生成凭证，不能取消付款",
                80L, "结息单审核下推收款处理的分布式事务执行失败或正在执行中，请稍后重试。",
                90L, "收款处理单已生成凭证，不能进行“反审核”操作。"), messages(result));
        assertEquals(List.of(61L), result.getSuccessPkIds());
        // The bill that passed goes back to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(61L, "ifm_currentintbill", "billstatus").getString("billstatus"));
    }

    @Test
    void writeOffFollowsMethodStatusAndOpenPreIntBills() {
        // For object 1 at centre 100, open pre-interest bill 300 lets bill 200 be written off.
        // Bill 201 is already written off, and 202 and 203 sit at centres 101 and 102. For object
        // 2, bill 301 is written off and 302 begins a month before bill 204, so 204 finds nothing
        // to write off.
        OperationResult result = run("{\"data\": {" + CENTRES + "\"ifm_currentintbill\": ["
                + bill(200, "currentint", "C", "nowriteoff", "2024-04-01", 100, 1) + ", "
                + bill(201, "currentint", "C", "writeoff", "2024-03-01", 100, 1) + ", "
                + bill(202, "currentint", "C", "nowriteoff", "2024-04-01", 101, 1) + ", "
                + bill(203, "currentint", "C", "nowriteoff", "2024-04-01", 102, 1) + ", "
                + bill(204, "currentint", "C", "nowriteoff", "2024-04-01", 100, 2) + ", "
                + bill(300, "preint", "C", "nowriteoff", "2024-04-01", 100, 1) + ", "
                + bill(301, "preint", "C", "writeoff", "2024-04-01", 100, 2) + ", "
                + bill(302, "preint", "C", "nowriteoff", "2024-03-01", 100, 2) + "]}}",
                "ifm_currentintbill", "writeoff", 200L, 201L, 202L, 203L, 204L);
        // Centre 101's method value draws the message that asks for a specific method. Centre 102,
        // with no setting, draws the message that asks for a method to be set.
        assertEquals(Map.of(201L, "已审核且未冲销单据允许冲销。", 202L, "请设置结算中心预提方法为：“全额冲销法”",
                203L, "请先设置结算中心预提方法。", 204L, "没有可冲销的预提单记录。"), messages(result));
        assertEquals(List.of(200L), result.getSuccessPkIds());
    }

    @Test
    void unwriteOffFollowsMethodStatusAndReverseOrder() {
        // All bills use object 1. Bills 400 to 402 are written off a month apart, and 403, not
        // written off, comes last. Bill 400 is not in the call.
        OperationResult result = run("{\"data\": {" + CENTRES + "\"ifm_currentintbill\": ["
                + bill(400, "currentint", "C", "writeoff", "2024-01-01", 100, 1) + ", "
                + bill(401, "currentint", "C", "writeoff", "2024-02-01", 100, 1) + ", "
                + bill(402, "currentint", "C", "writeoff", "2024-03-01", 100, 1) + ", "
                + bill(403, "currentint", "C", "nowriteoff", "2024-04-01", 100, 1) + ", "
                + bill(404, "currentint", "C", "writeoff", "2024-01-15", 101, 1) + ", "
                + bill(405, "currentint", "C", "writeoff", "2024-01-20", 102, 1) + "]}}",
                "ifm_currentintbill", "unwriteoff", 401L, 402L, 403L, 404L, 405L);
        // Bill 402, the latest written-off bill, passes. Bill 401 before it is refused for order
        // even though 402 is reversed in the same call. Bill 403 gets both the status message and
        // the order message, so both checks report on one row.
        assertEquals(Map.of(401L, "请按照顺序反冲销。", 403L, "已审核且已冲销单据允许反冲销。 | 请按照顺序反冲销。",
                404L, "请设置结算中心预提方法为：“全额冲销法”", 405L, "请先设置结算中心预提方法。"), messages(result));
        assertEquals(List.of(402L), result.getSuccessPkIds());
    }

    @Test
    void unredWriteOffNeedsAnAuditedReversePreIntBill() {
        // Here the passing bill sits at centre 101, while writeoff needed centre 100's method
        // value.
        OperationResult result = run("{\"data\": {" + CENTRES + "\"ifm_currentintbill\": ["
                + bill(500, "reversepreint", "C", "nowriteoff", "2024-04-30", 101, 1) + ", "
                + bill(501, "preint", "C", "nowriteoff", "2024-04-30", 100, 1) + ", "
                + bill(502, "reversepreint", "A", "nowriteoff", "2024-04-30", 101, 1) + ", "
                + bill(503, "preint", "C", "nowriteoff", "2024-04-30", 101, 1) + ", "
                + bill(504, "reversepreint", "C", "nowriteoff", "2024-04-30", 102, 1) + "]}}",
                "ifm_currentintbill", "unredwriteoff", 500L, 501L, 502L, 503L, 504L);
        String notReverse = "操作类别为冲销预提结息才允许反红字冲销。";
        // Bill 502 is in status A rather than C like the passing 500, and 503 is a pre-interest
        // bill. Bill 501 is also a pre-interest bill, but at centre 100, and only the method
        // message is reported for it.
        assertEquals(Map.of(501L, "请设置结算中心预提方法为：“差额补提法”。", 502L, notReverse, 503L, notReverse,
                504L, "请先设置结算中心预提方法。"), messages(result));
        assertEquals(List.of(500L), result.getSuccessPkIds());
    }

    @Test
    void interestBillUnauditRefusesAPayBillWithAVoucher() {
        // Pay bill 6010, linked to interest bill 601, has a voucher. Pay bill 6020, linked to 600,
        // has none. Transfer bill 6000, sourced from 600, does not block it.
        OperationResult result = run("""
                {"data": {"ifm_interestbill": [{"id": 600, "billstatus": "C"}, {"id": 601, "billstatus": "C"}],
                  "ifm_transhandlebill": [{"id": 6000, "sourcebillid": 600}], "cas_paybill": [{"id": 6010}, {"id": 6020}],
                  "gl_voucher": [{"id": 1, "sourcebilltype": "cas_paybill", "sourcebillid": 6010}]},
                 "links": [{"source": "cfm_interestbill", "sourceid": 601, "target": "cas_paybill", "targetid": 6010},
                   {"source": "cfm_interestbill", "sourceid": 600, "target": "cas_paybill", "targetid": 6020}]}
                """, "ifm_interestbill", "unaudit", 600L, 601L);
        assertEquals(Map.of(601L, "付款处理单已生成凭证，不能进行“反审核”操作。"), messages(result));
        // Bill 600 passes and returns to status A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(600L, "ifm_interestbill", "billstatus").getString("billstatus"));
    }
}
