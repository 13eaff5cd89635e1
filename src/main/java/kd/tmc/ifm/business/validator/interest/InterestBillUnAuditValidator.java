/*
 * Blocks un-audit of interest bills in three chained passes: bills with a transfer-handling check
 * message are rejected first, then bills whose downstream cas_paybill fails a trial cancelpay run,
 * then bills whose pay bill already has a voucher. Each pass receives only the bills the previous
 * pass let through. The interest-bill-to-pay-bill lookup made in the second pass is stored in
 * intId2PayIdMap and reused by the voucher pass, so the passes must run in this order.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.helper.TransValidatorHelper;

/**
 * 利息单-反审核业务校验器
 *
 */
public class InterestBillUnAuditValidator extends AbstractTmcBizOppValidator {

    // 利息单id/付款单id
    private Map<Long, Long> intId2PayIdMap = null;

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        List<ExtendedDataEntity> dataEntityList = validateTransHandleBill(dataEntitys);
        // Must run before validatePayBillHasVoucher, which reads the intId2PayIdMap filled here.
        dataEntityList = validatePayBillCanCancel(dataEntityList);
        dataEntityList = validatePayBillHasVoucher(dataEntityList);
    }

    private List<ExtendedDataEntity> validateTransHandleBill(ExtendedDataEntity[] dataEntitys) {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.length);

        // Keys the bills by id; if two entries share an id the later one wins, so the map can hold
        // fewer entries than the array.
        Map<Long, ExtendedDataEntity> billIdToDatas = Arrays.stream(dataEntitys)
                .collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), v-> v, (v1, v2) -> v2));
        // The result holds a message only for ids that fail the ifm_transhandlebill check; ids
        // absent from it pass.
        Map<Long, String> checkResMaps = TransBillBusHelper.checkTransBill(billIdToDatas.keySet(), "ifm_transhandlebill");
        // Each failing bill gets its message once, in the loop below.
        for (ExtendedDataEntity extData : dataEntitys) {
            DynamicObject intBill = extData.getDataEntity();
            if (checkResMaps.containsKey(intBill.getLong("id"))) {
                addErrorMessage(extData, checkResMaps.get(intBill.getLong("id")));
            } else {
                dataEntityList.add(extData);
            }
        }

        return dataEntityList;
    }

    /**
     * 校验下游付款单能否取消付款
     * @param dataEntityList：校验通过的利息单
     */
    private List<ExtendedDataEntity> validatePayBillCanCancel(List<ExtendedDataEntity> dataEntityList) {
        // Nothing to check when earlier passes rejected every bill.
        if(EmptyUtil.isEmpty(dataEntityList)){
            return dataEntityList;
        }
        List<Long> intIdList = dataEntityList.stream().map(r -> r.getDataEntity()).map(r -> r.getLong("id")).collect(
                Collectors.toList());
        Set<String> includeTargetEntitys = new HashSet<>(2);
        includeTargetEntitys.add("cas_paybill");
        // Only direct cas_paybill targets of the cfm_interestbill ids are requested; a bill with
        // no downstream pay bill is absent from the map.
        Map<Long, Map<String, Set<Long>>> targetBillIdMap = TmcBotpHelper.getDirtTargetBillIdMap(
                "cfm_interestbill", intIdList, null, includeTargetEntitys);

        if (EmptyUtil.isEmpty(targetBillIdMap)) {
            return dataEntityList;
        }

        // Example: bill 1 linked to pay bills {10} and bill 2 with no pay bill give {1→10}; when a
        // bill has several pay bills, only the first one the set yields is kept.
        intId2PayIdMap = new HashMap<>(targetBillIdMap.size());
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : targetBillIdMap.entrySet()) {
            Set<Long> payIdSet = entry.getValue().get("cas_paybill");
            if (EmptyUtil.isNoEmpty(payIdSet)) {
                intId2PayIdMap.put(entry.getKey(), payIdSet.stream().findFirst().get());
            }
        }

        // The onlyvalidate and ignoreValidation variables go with the cancelpay run, which is used
        // here to collect its error messages per pay bill.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("ignoreValidation", "true");

        OperationResult result = TmcOperateServiceHelper
                .execOperateWithoutThrow("cancelpay", "cas_paybill", intId2PayIdMap.values().toArray(new Long[]{}), operateOption);
        if (result != null && !result.isSuccess()) {
            // Messages are keyed by the pay bill's primary key; when one pay bill reports several
            // messages, the first is kept.
            Map<Object, String> errMsgMap = result.getAllErrorOrValidateInfo().stream().collect(Collectors
                    .toMap(r -> r.getPkValue(), r -> r.getMessage(), (r1, r2) -> r1));
            List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
            for (ExtendedDataEntity extData : dataEntityList) {
                DynamicObject intBill = extData.getDataEntity();
                Long payId = intId2PayIdMap.get(intBill.getLong("id"));
                // Example: bills 1→10 and 2→20 with an error reported for key 20: bill 2 gets that
                // message and only bill 1 goes on. Bills without a pay bill always pass here.
                if (EmptyUtil.isNoEmpty(payId) && errMsgMap.containsKey(payId)) {
                    addErrorMessage(extData, errMsgMap.get(payId));
                } else {
                    resultList.add(extData);
                }
            }
            return resultList;
        }
        return dataEntityList;
    }

    /**
     * 查询与付款单对应的付款处理单是否存在凭证，有则中断操作
     */
    private List<ExtendedDataEntity> validatePayBillHasVoucher(List<ExtendedDataEntity> dataEntityList) {
        // intId2PayIdMap is null when the previous pass found no downstream pay bills, so there is
        // nothing to look up.
        if(EmptyUtil.isEmpty(dataEntityList) || EmptyUtil.isEmpty(intId2PayIdMap)){
            return dataEntityList;
        }
        List<Long> payIdList = intId2PayIdMap.values().stream().collect(Collectors.toList());
        // The returned set is treated as the pay bill ids that have a voucher; any interest bill
        // mapped to one of them is rejected.
        Set<Long> hasVoucherSet = TransValidatorHelper.hasVoucherList("cas_paybill", payIdList);
        if(EmptyUtil.isEmpty(hasVoucherSet)){
            return dataEntityList;
        }

        List<ExtendedDataEntity> resultList = new ArrayList<>(dataEntityList.size());
        for (ExtendedDataEntity extData : dataEntityList) {
            DynamicObject intBill = extData.getDataEntity();
            Long payBillId = intId2PayIdMap.get(intBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(payBillId) && hasVoucherSet.contains(payBillId)) {
                addErrorMessage(extData, ResManager.loadKDString("付款处理单已生成凭证，不能进行“反审核”操作。",
                        "validatePayBillHasVoucher_1", "tmc-ifm-business", new Object[0]));
            } else {
                resultList.add(extData);
            }
        }
        return resultList;
    }
}
