/*
 * Blocks deletion of an inner account if it has an effective opening-balance record, if its linked
 * bank account is referenced by other bills, or if that bank account already has inner transaction
 * details. The opening records and bank-account links are queried once for the whole batch, before
 * the per-entity loop.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

public class InnerAcctDeleteValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Entities without a data entity are left out of the id list used by the batch queries.
        List<Long> innertIds = Arrays.stream(dataEntities).filter(o -> EmptyUtil.isNoEmpty(o.getDataEntity()))
                .map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // 删除时忽略指定实体对内部账户的引用
        getOption().setVariableValue("ignorerefentityids", String.join(",", InnerAcctHelper.INNERACCT_IGNORE_REF_ON_DELETE));
        // 已生效期初的账户不允许删除
        QFilter qf = new QFilter("inneraccount", "in", innertIds).and("isinit", "=", true);
        DynamicObjectCollection initBills = QueryServiceHelper.query("ifm_inneraccountinit", "id, inneraccount", qf.toArray());
        Set<Long> initAccountIds = initBills.stream().map(o -> o.getLong("inneraccount")).collect(Collectors.toSet());
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_accountbank", "id,inneracct",new QFilter[]{new QFilter("inneracct", "in", innertIds)});
        // If several bank accounts point at the same inner account, the merge keeps the last one
        // seen, so only that bank account is checked below.
        Map<Long, Long> innertToBankAccountMap = accountBanks.stream().collect(Collectors.toMap(k -> k.getLong("inneracct"), v -> v.getLong("id"), (v1, v2) -> v2));

        for (ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject innerAcct = dataEntity.getDataEntity();
            if(initAccountIds.contains(innerAcct.getLong("id"))){
                addErrorMessage(dataEntity, IfmBusResourceEnum.InnerAcctDeleteValidator_0.loadKDString(innerAcct.getString("number")));
                // An account with effective opening balances gets only this error; the reference
                // and detail checks are skipped for it.
                continue;
            }
            Long accountBankId = innertToBankAccountMap.get(innerAcct.getLong("id"));
            if(EmptyUtil.isEmpty(accountBankId)){
                // Without a linked bank account there is nothing left to check, so the account
                // passes.
                continue;
            }
            // 账户被其他单据引用时不能被删除，弱关联的引用除外
            List<String> acctBankRefs = InnerAcctHelper.getRefEntityNames("am_accountbank", accountBankId, InnerAcctHelper.BANKACCT_IGNORE_REF_ON_DELETE);
            if (!acctBankRefs.isEmpty()){
                addErrorMessage(dataEntity,InnerAcctHelper.buildRefMessage(acctBankRefs));
            }
            // 账户同时存在内部账户流水时，不允许删除。
            DynamicObject  detail = QueryServiceHelper.queryOne("ifm_transdetail", "billno", new QFilter[]{new QFilter("accountbank", "=", accountBankId).and("sourcebilltype", "!=", "bd_accountbanks")});
            if(EmptyUtil.isNoEmpty(detail)){
                addErrorMessage(dataEntity,IfmBusResourceEnum.InnerAcctDeleteValidator_1.loadKDString(innerAcct.getString("number"),detail.getString("billno")));
            }
        }
    }
}
