/*
 * Collects, for a set of source bill ids, the accounted bei_intelrec records whose match could not
 * be cancelled, and maps each one's source bill id to a message. It runs the cancelmatch operation
 * in validate-only mode, so nothing is changed. It then keeps only the records that the operation
 * did not report as successful.
 */
package kd.tmc.ifm.business.validator.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;

public class InnerDetailBusHelper {

    /**
     * 检查流水是否匹配类型
     */
    public static Map<Long, String> checkDetailMatchType(Set<Long> billIds) {
        // Returned empty when there are no ids, no matching records or no failures, so callers can
        // test for emptiness instead of null.
        Map<Long,String> checkFailBillMap = new HashMap<>();
        if (EmptyUtil.isEmpty(billIds)){
            return checkFailBillMap;
        }
        //存在流水已发生相关业务时，提示用户
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec",
                "id,sourcebillid,billno,debitamount",
                new QFilter[]{new QFilter("sourcebillid","in",billIds)
                        .and("receredtype","=", ReceredtypeEnum.ACCOUNTED.getValue())
                        .and("receredway","!="," ")
                        .and("receredway", "!=", "")});
        if (EmptyUtil.isEmpty(transDetails)){
            return checkFailBillMap;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("onlyvalidate","true");
        operateOption.setVariableValue("ignoreValidation","true");
        // These option flags make the operation only validate, never commit. A null result or an
        // overall success both mean that no record blocks cancellation.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("cancelmatch","bei_intelrec",
                transDetails.stream().map(o -> o.getLong("id")).toArray(),operateOption);
        if (result==null || result.isSuccess() == true){
            return checkFailBillMap;
        }
        List<Object> successPkIds = result.getSuccessPkIds();
        // Keeps the records that cancelmatch did not list as successful. Example: if records A and
        // B are queried and the success ids are [A], only B is reported. If two failing records
        // share a source bill, the later record's message replaces the earlier one.
        transDetails = transDetails.stream().filter(o -> successPkIds.contains(o.getLong("id")) == false).collect(Collectors.toCollection(DynamicObjectCollection::new));
        transDetails.forEach(v -> {
            BigDecimal debitAmount = v.getBigDecimal("debitamount");
            // The message variant depends on whether the record has a debit amount, as judged by
            // EmptyUtil; both variants embed the record's billno.
            if (EmptyUtil.isNoEmpty(debitAmount)){
                checkFailBillMap.put(v.getLong("sourcebillid"),IfmBusResourceEnum.InnerDetailBusHelper_0.loadKDString(v.getString("billno")));
            }else {
                checkFailBillMap.put(v.getLong("sourcebillid"),IfmBusResourceEnum.InnerDetailBusHelper_1.loadKDString(v.getString("billno")));
            }
        });
        return checkFailBillMap;
    }


}
