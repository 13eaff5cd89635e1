/*
 * Checks transaction handling bills before their paid status is synchronised: each bill must
 * either have been submitted to the bank-enterprise channel or already be paid, and its source
 * bill type must be ifm_payacceptancebill.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;

/**
 * 交易处理单 同步付款状态校验器
 */
public class TransHandelSynStatusValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();

        // 源单Id
        sel.add("sourcebillid");
        // 源单类型
        sel.add("sourcebilltype");
        // 提交银企
        sel.add("iscommitbe");
        // 付款状态
        sel.add("paidstatus");
        sel.add("beibankcheckflag");
        // 对账标记
        sel.add("bankcheckflag");
        // 交易类型
        sel.add("transtype");
        //付款账户
        sel.add("bankaccount");
        //银企提交时间
        sel.add("commitbetime");
        //交易日期
        sel.add("paydate");

        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Both checks run on every bill independently, so a bill failing both receives two
        // messages.
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data =  dataEntity.getDataEntity();
            boolean isCommitbe = data.getBoolean("iscommitbe");
            String paidStatus = data.getString("paidstatus");

            // Passes when either condition holds; e.g. iscommitbe false with paidstatus equal to
            // the PAID value is accepted, while iscommitbe false with any other status is
            // rejected.
            if (!isCommitbe && !TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请先确认付款或提交银企。", "TransHandelSynStatusValidator_0", "tmc-ifm-business", new Object[]{}));
            }

            String sourceType = data.getString("sourcebilltype");
            // Literal comparison against the entity name, so a null or empty source type also
            // fails this check.
            if (!"ifm_payacceptancebill".equals(sourceType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("源单为内部结算受理单，才允许同步付款状态。", "TransHandelSynStatusValidator_1", "tmc-ifm-business", new Object[]{}));
            }
        }
    }
}
