/*
 * Validates revoking receipts on receipt transfer bills in batch. The IDs of all selected bills
 * are gathered once, and then each check runs once over the whole list through helper calls that
 * return the failing bill IDs. These checks cover journal-book state, generated vouchers,
 * transaction-detail references, detail flow type and the settlement center acceptance date. Every
 * returned ID is mapped back to its data entity to attach the message. The checks are independent,
 * so one bill can collect several errors, with one exception: bills already flagged for a detail
 * reference skip the flow-type check.
 */
package kd.tmc.ifm.business.validator.rectransbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.business.validator.helper.InnerDetailBusHelper;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransValidatorHelper;

/**
 * 收款计划-取消收款校验器
 *
 */
public class RecTransRevokeValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Maps ID to entity so that helper results, keyed by bill ID, can be turned back into the
        // entity addErrorMessage needs. If the same ID appears twice, the later entity replaces
        // the earlier one.
        Map<Long, ExtendedDataEntity> idEntityMap = new HashMap<>(16);
        List<Long> billIds = new ArrayList<>(extendedDataEntities.length);

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            Long billId = dataEntity.getDataEntity().getLong("id");
            billIds.add(billId);
            idEntityMap.put(billId, dataEntity);
        }

        Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel("ifm_rectransbill", billIds);
        for (Map.Entry<Long, String> entry : invalidMap.entrySet()) {
            // Helper results may contain IDs outside this batch, and those are ignored rather than
            // reported.
            ExtendedDataEntity exd = idEntityMap.get(entry.getKey());
            if (EmptyUtil.isEmpty(exd))
                continue;

            addErrorMessage(exd, entry.getValue());
        }

        // 凭证已生成的校验掉
        Set<Long> hasVoucherIds = TransValidatorHelper
                .hasVoucherList("ifm_rectransbill", billIds);
        for (Long billId : hasVoucherIds) {
            addErrorMessage(idEntityMap.get(billId),
                    ResManager.loadKDString("已生成凭证，不能取消付款", "RecTransRevokeValidator_1", "tmc-ifm-business"));
        }

        // 是否有交易明细引用校验
        Set<Long> refIds = TransValidatorHelper.checkTransDetailRef("ifm_rectransbill", billIds, null);
        for (Long billId : refIds) {
            addErrorMessage(idEntityMap.get(billId),
                    ResManager.loadKDString("交易明细已下载对账单，不允许取消付款", "RecTransRevokeValidator_2", "tmc-ifm-business"));
        }
        // 交易明细流水类型校验
        HashSet<Long> billSetIds = new HashSet<>(billIds);
        // Bills already reported as referenced by downloaded statement details are removed first.
        // For example, with IDs {1,2,3} and refIds {2}, only {1,3} go to checkDetailMatchType, so
        // bill 2 is not flagged twice.
        billSetIds.removeAll(refIds);
        Map<Long, String> bizDetailMaps = InnerDetailBusHelper.checkDetailMatchType(billSetIds);
        for (Map.Entry<Long, String> bizDetailMap : bizDetailMaps.entrySet()) {
            ExtendedDataEntity dataEntity = idEntityMap.get(bizDetailMap.getKey());
            if (EmptyUtil.isNoEmpty(dataEntity)) {
                // The helper's value for each bill is inserted into the resource message text.
                addErrorMessage(dataEntity, IfmBusResourceEnum.RecTransRevokeValidator_4
                        .loadKDString(bizDetailMap.getValue()));
            }
        }

        // 交易时间与结算中心受理日期校验
        Set<Long> errorBillIds = TransValidatorHelper.checkSetterCenterAcceptdate("ifm_rectransbill", billIds);
        for (Long billId : errorBillIds) {
            addErrorMessage(idEntityMap.get(billId),
                    ResManager.loadKDString("交易日期早于结算中心受理日期，不能执行该操作", "RecTransRevokeValidator_3", "tmc-ifm-business"));
        }
    }


}
