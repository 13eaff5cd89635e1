/*
 * Deletes the records that depend on the inner accounts being removed. For the given inner
 * accounts, it first deletes their ifm_inneraccountinit rows, then the ifm_accountbalance rows of
 * the linked am_accountbank bills, and finally those bank-account bills. The bank-account ids are
 * queried before any deletion, and the balance rows go before the bills they point to.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * 账户-删除服务类.
 *
 */
public class InnerAcctDeleteService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        // 内部账户-初始化
        Set<Long> innertIds = Arrays.stream(dataEntities).map(o -> (o.getLong("id"))).collect(Collectors.toSet());
        QFilter bankAcctQF = new QFilter("inneracct", "in", innertIds);
        // The linked bank accounts are read up front, before anything is deleted, because they are
        // needed for both the balance cleanup and the bill deletion.
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_accountbank", "id,inneracct", bankAcctQF.toArray());

        // The guard skips the delete when there are no ids, so an empty "in" filter is never sent.
        if (innertIds.size() > 0) {
            DeleteServiceHelper.delete("ifm_inneraccountinit", new QFilter[]{new QFilter("inneraccount", "in",innertIds)});
        }

        // 内部账户余额
        Set<Long> accountBankIds = accountBanks.stream().map(o -> (o.getLong("id"))).collect(Collectors.toSet());
        // Balances reference bank accounts, so they are removed before the bank-account bills are
        // deleted below.
        if (accountBankIds.size() > 0) {
            DeleteServiceHelper.delete("ifm_accountbalance", new QFilter[]{new QFilter("accountbank", "in",accountBankIds)});
        }

        // 删除账户
        deleteAccountBanks(accountBankIds);
    }

    private void deleteAccountBanks(Set<Long> accountBankIds) {
        if (EmptyUtil.isEmpty(accountBankIds)) {
            return;
        }

        OperateOption option = OperateOption.create();
        // Validation is turned off for this delete.
        option.setVariableValue("isneedvalidate", "false");
        List<String> refEntityNames = InnerAcctHelper.getRefEntityNames("am_accountbank");
        // The reference entity names for am_accountbank are passed as a comma-joined list in
        // ignorerefentityids, so references from those entities do not block the delete.
        option.setVariableValue("ignorerefentityids", String.join(",",refEntityNames));
        TmcOperateServiceHelper.execOperate("delete", "am_accountbank",accountBankIds.toArray(), option, true);
    }
}
