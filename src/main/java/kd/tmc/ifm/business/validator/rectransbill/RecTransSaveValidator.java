/*
 * Validates receipt transfer bills on save. The payee account is required, the bill currency is
 * required, the account must list the bill currency, and the account must be an internal account.
 * To avoid a lookup per bill, the payee account IDs of all bills are collected first. They are
 * then resolved to internal account IDs in one call, and that set is reused inside the loop.
 */
package kd.tmc.ifm.business.validator.rectransbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * 转账保存校验器
 *
 */
public class RecTransSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("payeeaccountbank");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Bills with no payee account are filtered out here, so the lookup gets only real IDs;
        // those bills are reported later in the loop.
        List<Long> acctIds = Arrays.stream(extendedDataEntities)
                .filter(dataEntity -> dataEntity.getDataEntity().getDynamicObject("payeeaccountbank") != null)
                .map(dataEntity -> dataEntity.getDataEntity().getDynamicObject("payeeaccountbank").getLong("id"))
                .collect(Collectors.toList());

        Set<Long> innerAcctIdSet = InnerAcctHelper.getInnerAcctIdSet(acctIds);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject billDO = dataEntity.getDataEntity();
            // 收款账户录校验
            DynamicObject accDO = billDO.getDynamicObject("payeeaccountbank");
            if (accDO == null) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("收款账户不能为空", "RecTransSaveValidator_1", "tmc-ifm-business"));
                // Without an account there is nothing to compare currencies against, so the
                // remaining checks are skipped.
                continue;
            }
            // 收款账户币种
            DynamicObjectCollection accCcys = accDO.getDynamicObjectCollection("currency");
            DynamicObject currencyDO = billDO.getDynamicObject("currency");
            // When the currency is missing, only this message is added, and the internal-account
            // check in the else branch is not reached.
            if (currencyDO == null) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("收款币种不能为空", "RecTransSaveValidator_2", "tmc-ifm-business"));
            } else {
                // 收款账户币种需与收款币种一致
                if (accDO != null && currencyDO != null &&
                        !accCcys.stream().anyMatch(o -> o.getDynamicObject("fbasedataid").getPkValue().equals(currencyDO.getPkValue()))) {
                    // The rule passes if any currency row's primary key equals the bill currency's
                    // key. For example, an account listing two currencies accepts a bill in either
                    // one.
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("收款账户币种和款币种不一致", "RecTransSaveValidator_3", "tmc-ifm-business"));
                }
                // Uses the set built before the loop, so this is a set lookup rather than a query
                // per bill.
                if (!innerAcctIdSet.contains(accDO.getLong("id"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("收款账户应为“内部账户”。", "RecTransSaveValidator_4", "tmc-ifm-business"));
                }

            }
        }

    }
}
