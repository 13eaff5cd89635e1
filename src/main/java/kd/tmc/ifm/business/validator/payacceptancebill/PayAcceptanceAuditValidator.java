/*
 * Before audit, rejects internal agent-pay acceptance bills whose agent payer bank account is in
 * closing or closed status. The account status is read fresh from bd_accountbanks by id through
 * isClosed, one query per qualifying bill. Other transaction types and bills with no payer account
 * pass untouched.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.TransTypeEnum;

public class PayAcceptanceAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("agentfinorgcat");
        selector.add("agentpayeraccount");
        selector.add("agentpayeraccname");
        selector.add("agentfinorg");
        selector.add("billstatus");
        selector.add("payeeacctbank");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            // Reads transtype through the extended entity; the selector above ensures it is
            // loaded.
            String transType = (String) extendedDataEntity.getValue("transtype");
            //交易类型为内部代付
            if(TransTypeEnum.INNER_AGENT_PAY.getValue().equals(transType)){
                DynamicObject payerAcctBank = info.getDynamicObject("agentpayeraccount");
                // A null payer account skips the status query entirely, so no error is raised for
                // it.
                if(payerAcctBank!=null && isClosed(payerAcctBank.getLong("id"))) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。",
                            "PayAcceptanceAuditValidator_1", "tmc-ifm-business", new Object[0]), payerAcctBank.getString("number")));
                }
            }
        }
    }

    public boolean isClosed(long acctBankId) {
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks",
                "id,acctstatus", new QFilter("id", "=", acctBankId).toArray());
        // Both closing and closed count as closed; any other status, including an empty one,
        // returns false.
        return "closing".equals(account.getString("acctstatus")) || "closed".equals(account.getString("acctstatus"));
    }
}
