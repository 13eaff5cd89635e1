/*
 * Audit check for transaction handling bills of the agent-pay or linkage-pay types: each such bill
 * must name an agent payer account, and that account must not be closed. Account statuses are
 * fetched in one query for the whole batch before the per-bill loop, so the loop only reads an
 * id-to-status map. Bills of other transaction types skip both checks even if they carry an
 * account.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * desc: 交易处理单审核校验器
 */
public class TransHandleBillAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //代理付款账户Id集合
        Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities).filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
                .map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue()).collect(Collectors.toSet());
        //存放代理付款账户ID 及 对应状态
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        // Skipping the query when no bill has an account avoids an empty IN filter; the map then
        // stays empty.
        if (!agentPayerAccountSet.isEmpty()) {
            //批量查询银行账户状态
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus", new QFilter("id", "in", agentPayerAccountSet).toArray());
            // Keys are the raw id values from the query, and lookups below use the account's
            // getPkValue, so both must be of the same type for a status to be found.
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e -> e.getString("acctstatus")));
        }
        TmcErrorCode paymentErrorCode = new TmcErrorCode();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String transType = (String) info.get("transtype");
            if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
                DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
                // A null account is reported as a required-field error; otherwise the closed check
                // follows, where an account absent from the status map compares unequal to CLOSED
                // and passes.
                if (agentPayerAccount == null) {
                    String propTitle = ResManager.loadKDString("付款账户", "TransHandleBillAuditValidator_0", "tmc-ifm-business", new Object[0]);
                    // When the property exists in metadata, its display name replaces the default
                    // title, so the message follows the form's label; the title fills the
                    // placeholder of the not-null error message.
                    IDataEntityProperty property = info.getDataEntityType().getProperties().get("agentpayeraccount");
                    if (property != null) {
                        propTitle = property.getDisplayName().getLocaleValue();
                    }
                    addErrorMessage(dataEntity, String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(), propTitle));
                } else if (agentPayerAccount != null && BankAcctStatusEnum.CLOSED.getValue().equals(accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                    //付款账户已销户时，不允许继续处理
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("账户%1$s当前状态为已销户，暂无法进行业务处理。", "TransHandleBillAuditValidator_1", "tmc-ifm-business", new Object[0]), agentPayerAccount.getString("number")));
                }
            }
        }
    }
}
