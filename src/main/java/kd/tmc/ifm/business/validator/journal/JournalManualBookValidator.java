/*
 * Blocks manual journal booking for a bill in two cases: the bill already has a downstream
 * cas_bankjournal bill in the conversion tracker, or its transaction type is agent pay and
 * JournalBookHelper.settleIsCdm accepts its settlement type. Each loaded entity is checked on its
 * own. The two checks do not depend on each other, so one bill can get both errors.
 */
package kd.tmc.ifm.business.validator.journal;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;

/**
 * <p> 日记账手工登账校验器 </p>
 */
public class JournalManualBookValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds transtype and settletype to the parent's field list so the second check in validate
        // can read them from the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("settletype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject billDO = dataEntity.getDataEntity();
            // Finds target bills by the bill's own entity type name and id; keys of the result are
            // target entity names, so only the presence of the journal key matters here.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(billDO.getDataEntityType().getName(), new Long[]{billDO.getLong("id")});
            if (botpMap != null && botpMap.containsKey("cas_bankjournal")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该单据已登日记账。", "JournalManualBookValidator_1", "tmc-ifm-business", new Object[0]));
            }
            // Reads settletype as a referenced object; the agent-pay test is evaluated first and
            // short-circuits the settlement lookup for other transaction types.
            if (TransTypeEnum.isAgentPay(billDO.getString("transtype")) && JournalBookHelper.settleIsCdm(billDO.getDynamicObject("settletype"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("交易类型为内部代付且结算方式的类别为票据、汇票类，不登记日记账。", "JournalManualBookValidator_2", "tmc-ifm-business", new Object[0]));
            }
        }
    }
}
