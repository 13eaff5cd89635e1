/*
 * Blocks reverse red write-off on current-account pre-interest bills unless the bill and its
 * settlement center meet the preconditions. For each bill, validate first checks the settlement
 * center's pre-interest method in validateRedWriteOffParam. Only if that passes does
 * validateBizType check that the bill is an audited reversal pre-interest bill. Failures are
 * reported per bill through addErrorMessage, and nothing is thrown.
 */
package kd.tmc.ifm.business.validator.preint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

public class CurrentPreIntBillUnRedWriteOffValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Extends the base selector rather than replacing it, adding the two fields that the
        // checks below read from each data entity.
        List<String> selector = super.getSelector();
        selector.add("settlecenter");
        selector.add("biztype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // A false result means an error was already recorded for this bill, so the status
            // check is skipped and the bill gets at most one message from this pass.
            if (!validateRedWriteOffParam(extendedDataEntity))
                continue;

            validateBizType(extendedDataEntity);
        }
    }

    /**
     * 校验反冲销相关参数
     */
    private boolean validateRedWriteOffParam(ExtendedDataEntity extendedDataEntity) {
        // 获取单据对象
        DynamicObject currentInt = extendedDataEntity.getDataEntity();
        String bizType = currentInt.getString("biztype");
        DynamicObject settleCenter = currentInt.getDynamicObject("settlecenter");

        // 校验结算中心预提方法
        String preIntWay = SettleIntWriteOffHelper.getPreIntWay(settleCenter);
        // An empty method from getPreIntWay means the settlement center has no pre-interest method
        // configured, so neither the method rule below nor the status check can apply.
        if (EmptyUtil.isEmpty(preIntWay)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先设置结算中心预提方法。", "CurrentPreIntBillRedWriteOffValidate_0", "tmc-ifm-business"));
            return false;
        }

        // 只有当“差额补提法”时才执行对应的操作
        if (CurrentBizTypeEnum.isPreInt(bizType)
                && !StringUtils.equals(PreIntWayEnum.CEBTF.getValue(), preIntWay)) {
            // This rule is reached only when a method is set and the bill's biztype counts as
            // pre-interest; other biztypes pass regardless of the method.
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置结算中心预提方法为：“差额补提法”。", "CurrentPreIntBillRedWriteOffValidate_1",
                    "tmc-ifm-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验单据状态
     */
    private void validateBizType(ExtendedDataEntity extendedDataEntity) {
        // 获取单据对象
        DynamicObject preIntBill = extendedDataEntity.getDataEntity();
        String billStatus = preIntBill.getString("billstatus");
        String bizType = preIntBill.getString("biztype");

        // 只有通过审核的“冲销预提”时才可执行对应操作
        if (!CurrentBizTypeEnum.isReversePreInt(bizType)
                || !StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
            // The error fires if either condition fails. For example, an audited bill of another
            // biztype fails, and so does a reversal pre-interest bill whose status is not audit.
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作类别为冲销预提结息才允许反红字冲销。",
                                                                                "CurrentPreIntBillUnRedWriteOffValidate_0", "tmc-ifm-business"));
        }
    }
}
