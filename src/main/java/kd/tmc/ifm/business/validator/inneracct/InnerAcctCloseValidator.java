/*
 * Rejects closing an inner account unless it is in normal status and has a linked bank account.
 * When the AM parameter bankacctclosectrl is on for that bank account's company, it also checks
 * pending pay, receipt and agent-pay bills against the configured check items. Each entity is
 * judged on its own: the first two failures stop further checks for that entity, while each bill
 * check can add its own error. Balance and journal checks run only when the operation carries a
 * closereason variable, and they add warnings, not errors.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.helper.InnerAcctBusHelper;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * @Description 内部账户销户校验器
 */
public class InnerAcctCloseValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // acctstatus is added so that the status check below can read it from the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("acctstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        IfmBizResource ifmBizResource = new IfmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject innerAcct = data.getDataEntity();
            if(!InnerAcctStatusEnum.isNormal(innerAcct.getString("acctstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只有正常状态的账户可以销户。","InnerAcctPreCloseValidator_1", "tmc-ifm-business", new Object[0]));
                continue;
            }
            // The bank account is found through its inneracct reference, and its company decides
            // which parameter values apply.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,currency,company",new QFilter("inneracct.id", "=", innerAcct.getLong("id")).toArray());
            if(bankAcct == null){
                addErrorMessage(data,ifmBizResource.checkBankAcctNull());
                continue;
            }
            long companyId = bankAcct.getDynamicObject("company").getLong("id");
            // When this control is off, or no check items are configured, only the status and
            // bank-account checks are enforced.
            boolean isNeedCheck = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrl");
            if (isNeedCheck) {
                String checkBillParams = TmcParameterHelper.getAppStringParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrlitem");
                if (!EmptyUtil.isEmpty(checkBillParams)) {
                    long bankAcctId = bankAcct.getLong("id");
                    // The string argument tells the helper which kind of bill to look for. A
                    // non-empty return means matching bills exist, and its text is placed between
                    // the close-account prefix and the operation-error suffix.
                    String validataMsg = InnerAcctBusHelper.getValidataMsg("cas_paybill", bankAcctId, checkBillParams, "pay");
                    if(EmptyUtil.isNoEmpty(validataMsg)) {
                        addErrorMessage(data, ifmBizResource.getCloseacctExistpbill() + validataMsg +ifmBizResource.getCloseacctOpperror());
                    }
                    validataMsg = InnerAcctBusHelper.getValidataMsg("cas_recbill", bankAcctId, checkBillParams, "rec");
                    if(EmptyUtil.isNoEmpty(validataMsg)) {
                        addErrorMessage(data, ifmBizResource.getCloseacctExistrbill() + validataMsg +ifmBizResource.getCloseacctOpperror());
                    }
                    validataMsg = InnerAcctBusHelper.getValidataMsg("cas_agentpaybill", bankAcctId, checkBillParams, "agent");
                    if(EmptyUtil.isNoEmpty(validataMsg)) {
                        addErrorMessage(data, ifmBizResource.getCloseacctExistagentpbill() + validataMsg +ifmBizResource.getCloseacctOpperror());
                    }
                    // closereason is read from the operation option, so these extra checks depend
                    // on how the operation was invoked.
                    Map<String, String> operationVariable = getOption().getVariables();
                    if (operationVariable.containsKey("closereason")) {
                        boolean isValidata = InnerAcctBusHelper.validataBalance(bankAcct, checkBillParams);
                        if(!isValidata) {
                            addWarningMessage(data,ifmBizResource.getTipCasamt());
                        }
                        // The journal check runs only when the configured item string contains
                        // journalcheck.
                        if(checkBillParams.contains("journalcheck")) {
                            boolean journalIsCheck = CasBusinessHelper.journalIsCheck(bankAcct);
                            if(!journalIsCheck) {
                                addWarningMessage(data,ifmBizResource.getTipCascheck());
                            }
                        }
                    }
                }
            }
        }
    }
}
