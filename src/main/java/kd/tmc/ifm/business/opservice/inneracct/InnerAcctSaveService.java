/*
 * Runs when inner accounts are saved. In process, each account gets the org of its opening finance
 * unit (finorg), and its status is set to audited. In beforeCommit, new accounts and existing
 * accounts without a bd_accountbanks link are pushed into am_accountbank bills and saved, and they
 * get initial balances. Every other account has its existing bank account updated through
 * InnerAcctHelper. If the push or the save fails, the pushed inner accounts are deleted and the
 * exception is rethrown.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.InitInnerAcctBalanceHelper;
import kd.tmc.ifm.helper.InnerAcctHelper;

public class InnerAcctSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("open_date");
        selector.add("mgrstratg");
        selector.add("currency_mgrfee");
        selector.add("mgrfee");
        // 开户单位
        selector.add("finorg");
        // 财务组织
        selector.add("org");
        selector.add("acctprop");
        selector.add("accttype");
        selector.add("acctuseage");
        selector.add("easy_code");
        selector.add("comment");
        selector.add("onlinebank");
        selector.add("mgrfee");
        selector.add("currency_dflt");
        selector.add("englishname");
        selector.add("authquerpt");
        selector.add("currency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        Long[] finOrgIds = Arrays.stream(dataEntities).map(d -> (Long) d.getDynamicObject("finorg").getPkValue()).toArray(Long[]::new);
        // 查询开户银行
        DynamicObject[] openBanks = TmcDataServiceHelper.load("bd_finorginfo","id,org", new QFilter[]{new QFilter("id", "in", finOrgIds)});
        for (DynamicObject dataEntity : dataEntities) {
            // 根据开户单位设置财务组织
            Optional<DynamicObject> finOrgOptional = Arrays.stream(openBanks).filter(o -> (dataEntity.getDynamicObject("finorg").getPkValue().equals(o.getPkValue()))).findFirst();
            finOrgOptional.ifPresent(finOrg -> dataEntity.set("org", finOrg.getDynamicObject("org")));
            // Sets the status to audited during save.
            dataEntity.set("status", BillStatusEnum.AUDIT.getValue());
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        List<Long> toPushAcctIds = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            // Existing accounts need the link check; new ones are always pushed.
            boolean isFromDB = TmcDataServiceHelper.isFromDatabase(dataEntity);
            Long innerAcctId = dataEntity.getLong("id");
            if(isFromDB) {
                //已存在的账户仅在未关联银行账户时下推
                QFilter bankAcctQF = new QFilter("inneracct.id", "=", innerAcctId);
                if(!TmcDataServiceHelper.exists("bd_accountbanks", bankAcctQF.toArray())) {
                    toPushAcctIds.add(innerAcctId);
                }
            } else
                toPushAcctIds.add(innerAcctId);
        }
        if (toPushAcctIds.size() > 0) {
            try {
                DynamicObject[] acctBanks = TmcBotpHelper.batchPush(toPushAcctIds.toArray(), "ifm_inneracct", "am_accountbank");
                TmcOperateServiceHelper.execOperate("save", "am_accountbank", acctBanks, OperateOption.create(), true);
            } catch (Exception e) {
               // Deletes the inner accounts so none is left without its bank account, then
               // rethrows.
               deleteInnerAccounts(toPushAcctIds.toArray());
               throw e;
            }
            //新增余额
            InitInnerAcctBalanceHelper.saveAccountBalance(toPushAcctIds.toArray(new Long[0]));
        }
        for (DynamicObject dataEntity:dataEntities){
            // For example, with A new, B existing and unlinked, and C existing and linked, A and B
            // were pushed above and only C is updated here. The long is boxed, so contains
            // compares by value.
            if (!toPushAcctIds.contains(dataEntity.getLong("id")))
                InnerAcctHelper.updateBankAcct(dataEntity,getOperationVariable());
        }
    }

    private void deleteInnerAccounts(Object[] pkValues) {
        TmcOperateServiceHelper.execOperate("delete", "ifm_inneracct", pkValues, OperateOption.create());
    }
}
