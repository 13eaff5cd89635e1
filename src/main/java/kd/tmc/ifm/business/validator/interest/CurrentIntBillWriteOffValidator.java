/*
 * Checks whether audited current-interest bills may be written off. Each bill must be audited and
 * not yet written off, and its settlement center must use the full write-off accrual method. Only
 * when both pass must at least one accrual bill be found for it through SettleIntWriteOffHelper.
 * The && stops at the first failing check, so a bill gets at most one of the first two messages.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * 活期结息单冲销校验器
 */
public class CurrentIntBillWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields read by the status and parameter checks and by the helpers they call.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("settlecenter");
        selector.add("intobject");
        selector.add("writeoffstatus");
        selector.add("billstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // 校验当前状态和当前结息单执行方式是否符合冲销条件。
            if (validateStatus(extendedDataEntity) && validateWriteOffParam(extendedDataEntity)) {
                // 校验当前使用单位是否存在预提单，如果不存在不允许冲销
                validateExistPreInt(extendedDataEntity);
            }
        }
    }

    /**
     * 校验当前单据是否可冲销
     */
    private boolean validateStatus(ExtendedDataEntity extendedDataEntity) {
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        String billStatus = interestBill.getString("billstatus");
        String writeOffStatus = interestBill.getString("writeoffstatus");
        // Example: an audited bill that is not written off returns true; an audited bill already
        // written off, or an unaudited bill, returns false with one message.
        if (StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())
                && StringUtils.equals(writeOffStatus, WriteOffStatusEnum.NO_WRITEOFF.getValue())) {
            return true;
        }
        addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核且未冲销单据允许冲销。",
                "CurrentIntBillWriteOffValidate_1", "tmc-ifm-business"));
        return false;
    }

    /**
     * 校验结算中心预提方法
     */
    private boolean validateWriteOffParam(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentInt = extendedDataEntity.getDataEntity();
        DynamicObject settleCenter = currentInt.getDynamicObject("settlecenter");
        // An empty method and a method other than full write-off produce different messages, and
        // either one stops the accrual-bill check.
        String preIntWay = SettleIntWriteOffHelper.getPreIntWay(settleCenter);
        if (EmptyUtil.isEmpty(preIntWay)) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请先设置结算中心预提方法。", "CurrentPreIntBillRedWriteOffValidate_0",
                            "tmc-ifm-business"));
            return false;
        }
        if (!StringUtils.equals(PreIntWayEnum.QECXF.getValue(), preIntWay)) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请设置结算中心预提方法为：“全额冲销法”",
                            "CurrentIntBillWriteOffValidate_0", "tmc-ifm-business"));
            return false;
        }
        return true;
    }

    /**
     * 校验存在预提单
     */
    private void validateExistPreInt(ExtendedDataEntity extendedDataEntity) {
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        // The helper is called with a one-element array, so each bill is checked on its own; a
        // null or empty result means there is no accrual bill to write off.
        DynamicObject[] preIntBills =
            SettleIntWriteOffHelper.getPreIntBills(new DynamicObject[] {interestBill}, null);
        if (EmptyUtil.isEmpty(preIntBills)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有可冲销的预提单记录。",
                    "CurrentIntBillWriteOffValidate_4", "tmc-ifm-business"));
        }
    }
}
