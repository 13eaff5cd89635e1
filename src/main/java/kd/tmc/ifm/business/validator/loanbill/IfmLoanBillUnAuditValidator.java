/*
 * Checks cfm_loanbill entities before un-audit in one pass that sorts each bill into one of three
 * paths. Bills numbered with the D- prefix fail at once. Bills whose creditor type is settlecenter
 * are set aside in a map by id. All others are checked for downstream receipt or payment bills.
 * After the loop, the set-aside bills go to TransBillBusHelper together in a single batch against
 * ifm_rectransbill.
 */
package kd.tmc.ifm.business.validator.loanbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.EntityEnum;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * @description cfm_loanbill反审核校验
 */
public class IfmLoanBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("creditortype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        IfmBizResource ifmBizResource = new IfmBizResource();
        // Maps bill id to its entity so batch results keyed by id can be attached to the right
        // entity in checkRecTransBill.
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(extendedDataEntities.length);
        for (ExtendedDataEntity targetDataEntity : extendedDataEntities) {
            DynamicObject loanBill = targetDataEntity.getDataEntity();

            String billNo = loanBill.getString("billno");
            //单据编号以D-开头的单据不可反审核
            if (EmptyUtil.isNoEmpty(billNo) && billNo.startsWith("D-")) {
                addErrorMessage(targetDataEntity, ifmBizResource.getUnAuditMsgJudgeBillSrc());
                // The continue skips the other checks, so a D- bill gets exactly one error.
                continue;
            }

            String creditorType = loanBill.getString("creditortype");
            if (StringUtils.equals(creditorType, "settlecenter")) {
                //债权人类型为结算中心的单据统一校验收款交易处理单
                entityMap.put(loanBill.getLong("id"), targetDataEntity);
                // Settlecenter bills skip the per-bill tracker lookup; they are checked only in
                // the batch after the loop.
                continue;
            }

            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cfm_loanbill", new Long[]{loanBill.getLong("id")});
            if (botpMap != null && botpMap.size() > 0) {
                StringBuilder msg = new StringBuilder();
                for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                    String entityName = entry.getKey();
                    // Only cas_recbill and cas_paybill targets add to the message; other
                    // downstream entity types found by the tracker do not block un-audit.
                    if (EntityEnum.CAS_RECBILL.getValue().equals(entityName) || EntityEnum.CAS_PAYBILL.getValue().equals(entityName)) {
                        String existBillsMsg = BizDealHelper.findExistBillsMsg(ifmBizResource, entityName, entry.getValue());
                        msg.append(existBillsMsg);
                    }
                }
                if (msg.length() > 0) {
                    // The header error text is prepended only once at least one receipt or payment
                    // bill message was appended. An empty builder therefore produces no error.
                    msg.insert(0, ifmBizResource.getExistTargetBillError());
                }

                if (EmptyUtil.isNoEmpty(msg.toString())) {
                    addErrorMessage(targetDataEntity, msg.toString());
                }
            }
        }
        // Runs even when no bill was set aside, passing an empty key set to the helper.
        this.checkRecTransBill(entityMap);
    }

    private void checkRecTransBill(Map<Long, ExtendedDataEntity> entityMap) {
        // Returns a message per bill id that fails the check; ids absent from the result pass.
        Map<Long, String> checkResMap = TransBillBusHelper.checkTransBill(entityMap.keySet(), "ifm_rectransbill");
        if (EmptyUtil.isEmpty(checkResMap)) {
            return;
        }

        // Each returned id is looked up in entityMap, which holds only the settlecenter bills
        // passed in.
        for (Map.Entry<Long, String> checkRes : checkResMap.entrySet()) {
            this.addErrorMessage(entityMap.get(checkRes.getKey()), checkRes.getValue());
        }
    }
}
