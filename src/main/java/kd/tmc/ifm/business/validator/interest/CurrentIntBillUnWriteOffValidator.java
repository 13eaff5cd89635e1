/*
 * Checks whether written-off current-interest bills may have their write-off reversed. For each
 * bill, the settlement center's accrual method must first be set and equal to the full write-off
 * method. Only then are the bill's status and its place in the write-off order checked, and each
 * of those two runs even when the other fails. The order check queries saved ifm_currentintbill
 * records that share the bill's interest object and biztype.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 *    活期结息单反冲销校验器
 */
public class CurrentIntBillUnWriteOffValidator extends AbstractTmcBizOppValidator {

    /**
     * biztype is selected because validateOrder filters on the bill's own biztype.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("settlecenter");
        selector.add("intobject");
        selector.add("writeoffstatus");
        selector.add("billstatus");
        selector.add("biztype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            // A bill that fails the parameter check gets only that error; its status and order are
            // not checked.
            if (validateWriteOffParam(extendedDataEntity)) {
                validateStatus(extendedDataEntity);
                validateOrder(extendedDataEntity);
            }
        }
    }

    /**
     * 校验结算中心预提方法
     */
    private boolean validateWriteOffParam(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentInt = extendedDataEntity.getDataEntity();
        DynamicObject settleCenter = currentInt.getDynamicObject("settlecenter");
        // A null or empty method gets its own message before the equality test, so the user is
        // told to set the method rather than to change it.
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
     * 验证当前利息单状态
     */
    private void validateStatus(ExtendedDataEntity extendedDataEntity) {
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        String billStatus = interestBill.getString("billstatus");
        String writeOffStatus = interestBill.getString("writeoffstatus");
        // Fails unless both hold: billstatus is audited and writeoffstatus is written off. For
        // example, an audited bill that is not yet written off is refused.
        if (!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())
                || !StringUtils.equals(writeOffStatus, WriteOffStatusEnum.WRITEOFF.getValue())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核且已冲销单据允许反冲销。",
                    "CurrentIntBillUnWriteOffValidator_1", "tmc-ifm-business"));
        }
    }


    /**
     * 利息反冲销按照顺序反向操作。
     * @param extendedDataEntity 活期利息单实体
     */
    private void validateOrder(ExtendedDataEntity extendedDataEntity) {
        // 找到该账户下已冲销的利息中最近的一笔。
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        DynamicObject intObject = interestBill.getDynamicObject("intobject");
        if (null == intObject) {
            return;
        }
        // Candidates share this bill's interest object and biztype and are already written off;
        // sorting by begindate descending puts the most recent one at index 0.
        QFilter filter = new QFilter("intobject", "=", intObject.getPkValue());
        filter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.WRITEOFF.getValue()));
        filter.and(new QFilter("biztype", "=", interestBill.getString("biztype")));
        DynamicObject[] writeOffedBills = TmcDataServiceHelper.load("ifm_currentintbill", "id",
            filter.toArray(), "begindate desc");
        // Example: bills beginning in January, February and March are all written off; reversing
        // February fails because March is first, while reversing March passes. An empty result
        // adds no error.
        if (EmptyUtil.isNoEmpty(writeOffedBills)
                && !writeOffedBills[0].getPkValue().equals(interestBill.getPkValue())) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按照顺序反冲销。", "CurrentIntBillUnWriteOffValidator_0",
                            "tmc-ifm-business"));
        }
    }

}
