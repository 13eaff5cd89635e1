/*
 * Blocks un-audit of internal deposit bills when their downstream bills cannot be cancelled. Three
 * stages run in order, and each receives only the entities that passed the one before: a
 * validate-only cancel on the transfer handle bills, a validate-only cancel on the payment or
 * receipt bills, and a voucher check on those same payment or receipt bills. A deposit may have
 * several downstream bills of a kind, and fails when any of them does. The second stage
 * stores its deposit-to-bills map in dep2handleMap and the third stage reuses it, so the stages
 * must keep this order. A failing entity gets the downstream bill's own error message and is
 * removed from the rest of the chain.
 */
package kd.tmc.ifm.business.validator.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.TransValidatorHelper;

public class InnerDepositUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Maps a source deposit id to its payment or receipt bill ids; it is filled by
     * validatePayBillCanDelete, read by validatePayBillHasVoucher, and stays null until the second
     * stage runs.
     */
    private Map<Long, List<Long>> dep2handleMap = null;

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each stage returns only the entities that passed, so one entity gets at most one error
        // from this validator.
        List<ExtendedDataEntity> dataEntityList = this.validateDownBillHasVoucher(dataEntity);
        // 付款处理单和收款处理单 可删除校验
        dataEntityList = this.validatePayBillCanDelete(dataEntityList);
        // 付款处理单和收款处理单 有凭证校验
        dataEntityList = this.validatePayBillHasVoucher(dataEntityList);
    }

    /**
     * 转换单凭证校验
     */
    private List<ExtendedDataEntity> validateDownBillHasVoucher(ExtendedDataEntity[] dataEntity) {
        List<ExtendedDataEntity> oriList = Arrays.stream(dataEntity).collect(Collectors.toList());
        // 收集内部存款ID
        List<Long> depositIdList = Arrays.stream(dataEntity).map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(Collectors.toList());
        // 获取内部存款单对应的转出/转入单
        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        // The target type is taken from the first entity, so the array must be non-empty and hold
        // a single bill type: ifm_dptrevenue maps to ifm_rectransbill, and anything else maps to
        // ifm_transhandlebill.
        String entityName = dataEntity[0].getDataEntity().getDynamicObjectType().getName();
        String targetEntity = "ifm_dptrevenue".equals(entityName) ? "ifm_rectransbill" : "ifm_transhandlebill";
        DynamicObjectCollection handleCols = QueryServiceHelper.query(targetEntity, "id,sourcebillid", new QFilter[]{qFilter}, "");
        // 转出/转入来源单：(内部存款单, 转出/转入单)
        Map<Long, List<Long>> dep2handleMap = handleCols.stream().collect(Collectors.groupingBy(
                r -> r.getLong("sourcebillid"),
                Collectors.mapping(r -> r.getLong("id"), Collectors.toList())
        ));
        // 一条都没有查到，取消转出/转入为空
        if (EmptyUtil.isEmpty(dep2handleMap)) {
            return oriList;
        }
        // 批量业务取消操作
        List<Long> handleIdList = allBillIds(dep2handleMap);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("canclepay", targetEntity, handleIdList.toArray(new Long[0]), operateOption);
        // 校验通过，直接返回
        if (result == null || result.isSuccess()) {
            return oriList;
        }
        // 校验不通过，找出原单错误信息
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntity.length);
        // Errors are keyed by the downstream bill's primary key, and only the first message per
        // bill is kept. For example, if deposit 10 maps to handle bill 55 and 55 has an error,
        // deposit 10 gets that message and leaves the list.
        Map<Object, String> errMsgMap = result.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(
                r -> r.getPkValue(),
                r -> r.getMessage(),
                (r1, r2) -> r1
        ));
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject innerDep = extData.getDataEntity();
            Long handleId = firstBillId(dep2handleMap, innerDep.getLong("id"), errMsgMap::containsKey);
            // Deposits with no downstream bill, or whose bills reported no error, pass to the next
            // stage.
            if (EmptyUtil.isNoEmpty(handleId) && errMsgMap.containsKey(handleId)) {
                this.addErrorMessage(extData, errMsgMap.get(handleId));
            } else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /**
     * 付款单 可删除校验
     */
    private List<ExtendedDataEntity> validatePayBillCanDelete(List<ExtendedDataEntity> dataEntityList) {
        // 经过上一个校验后为空了
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return dataEntityList;
        }
        // 收集内部存款ID
        List<Long> depositIdList = dataEntityList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(Collectors.toList());
        // 获取内部存款单对应的付款/收款处理单
        QFilter qFilter = new QFilter("sourcebillid", "in", depositIdList);
        String entityName = dataEntityList.get(0).getDataEntity().getDynamicObjectType().getName();
        // ifm_deposit pairs with cas_paybill and cancelpay; every other type pairs with
        // cas_recbill and cancelrec.
        String targetEntity = "ifm_deposit".equals(entityName) ? "cas_paybill" : "cas_recbill";
        DynamicObjectCollection handleCols = QueryServiceHelper.query(targetEntity, "id,sourcebillid", new QFilter[]{qFilter}, "");
        // 付款/收款处理单来源单：(内部存款单, 付款/收款处理单)
        this.dep2handleMap = handleCols.stream().collect(Collectors.groupingBy(
                r -> r.getLong("sourcebillid"),
                Collectors.mapping(r -> r.getLong("id"), Collectors.toList())
        ));
        // 一条都没有查到，付款/收款处理单为空
        if (EmptyUtil.isEmpty(dep2handleMap)) {
            return dataEntityList;
        }
        // 批量取消付款/收款操作校验
        List<Long> payIdList = allBillIds(dep2handleMap);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        String operate = "cas_paybill".equals(targetEntity) ? "cancelpay" : "cancelrec";
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(operate, targetEntity, payIdList.toArray(new Long[0]), operateOption);
        // 全部校验通过，直接返回
        if (result == null || result.isSuccess()) {
            return dataEntityList;
        }
        // 校验不通过，找出原单错误信息
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        Map<Object, String> errMsgMap = result.getAllErrorOrValidateInfo().stream().collect(Collectors.toMap(
                r -> r.getPkValue(),
                r -> r.getMessage(),
                (r1, r2) -> r1
        ));
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject innerDep = extData.getDataEntity();
            Long handleId = firstBillId(dep2handleMap, innerDep.getLong("id"), errMsgMap::containsKey);
            if (EmptyUtil.isNoEmpty(handleId) && errMsgMap.containsKey(handleId)) {
                this.addErrorMessage(extData, errMsgMap.get(handleId));
            } else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /**
     * 付款处理单 有凭证校验
     */
    private List<ExtendedDataEntity> validatePayBillHasVoucher(List<ExtendedDataEntity> dataEntityList) {
        // Nothing to check if earlier stages removed every entity or no payment or receipt bill
        // was found.
        if (EmptyUtil.isEmpty(dataEntityList) || EmptyUtil.isEmpty(dep2handleMap)) {
            return dataEntityList;
        }
        // 批量校验，是否有凭证
        List<Long> payIdList = allBillIds(dep2handleMap);
        String entityName = dataEntityList.get(0).getDataEntity().getDynamicObjectType().getName();
        String targetEntity = "ifm_deposit".equals(entityName) ? "cas_paybill" : "cas_recbill";
        Set<Long> hasVoucherSet = TransValidatorHelper.hasVoucherList(targetEntity, payIdList);
        // 存在凭证的为错误的原单
        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject innerDep = extData.getDataEntity();
            Long payBillId = firstBillId(dep2handleMap, innerDep.getLong("id"), hasVoucherSet::contains);
            if (EmptyUtil.isNoEmpty(payBillId) && hasVoucherSet.contains(payBillId)) {
                // The wording names payment or receipt handling, following the target type chosen
                // above.
                String msg = "cas_paybill".equals(targetEntity) ?
                        ResManager.loadKDString("付款处理单已生成凭证，不能进行“反审核”操作。","validatePayBillHasVoucher_1", "tmc-ifm-business")
                        : ResManager.loadKDString("收款处理单已生成凭证，不能进行“反审核”操作。","validatePayBillHasVoucher_2", "tmc-ifm-business");
                this.addErrorMessage(extData, msg);
            } else {
                resultList.add(extData);
            }
        }
        return resultList;
    }

    /** Every downstream bill id of the deposit-to-bills map. */
    private static List<Long> allBillIds(Map<Long, List<Long>> depToBills) {
        return depToBills.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }

    /** The first downstream bill of the deposit that the test picks, or null when none does. */
    private static Long firstBillId(Map<Long, List<Long>> depToBills, Long depId, Predicate<Long> test) {
        return depToBills.getOrDefault(depId, Collections.emptyList()).stream().filter(test).findFirst().orElse(null);
    }
}
