/*
 * Reverses the opening balance setup of inner accounts. For each selected record still marked
 * initialized, it finds the bank account linked to the inner account, deletes the transaction
 * details that account produced in the record's currency, and resets the flag. The reset records
 * are saved together. updateSettleCenterSetting then clears the inneraccinit flag on the
 * settlement center setting of the first record's finorg, but only when no other initialized
 * record remains under that center.
 */
package kd.tmc.ifm.business.opservice.settcentersetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 内部账户期初录入——反初始化
 *
 */
public class InnerAccountInitBackService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(InnerAccountInitBackService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("inneraccount");
        selector.add("amountdate");//期初时间
        selector.add("amount");//期初金额
        selector.add("currency");//币种
        selector.add("isinit");//是否已初始化
        return selector;
    }

    public void process(DynamicObject[] dts) throws KDException {
        List<Object> innerAccountIdList = Stream.of(dts)
                .map(v -> v.get("inneraccount.id"))
                .collect(Collectors.toList()); //内部账户的数组id
        QFilter qFilter = new QFilter("inneracct.id", "in", innerAccountIdList);
        //查询内部账户对应的银行账户
        DynamicObjectCollection accountIdInfo = QueryServiceHelper.query("bd_accountbanks",
                "id,inneracct.id,company,openorg,bank", new QFilter[]{qFilter});
        // Keys are inner account ids; two bank accounts linked to the same inner account make
        // Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> innerAccountIdAndAccountMap = accountIdInfo.stream().collect(Collectors.toMap(e -> e.getLong("inneracct.id"), Function.identity()));
        List<DynamicObject> initSet = new ArrayList<>(dts.length);//反初始化的集合
        for (DynamicObject initDO : dts) {

            boolean isInit = initDO.getBoolean("isinit");
            // Records that are not initialized are skipped, so they are neither changed nor saved.
            if (isInit) {
                long innerAccountPkId = initDO.getLong("inneraccount.id"); //内部账号id

                DynamicObject accountObj = innerAccountIdAndAccountMap.get(innerAccountPkId);

                Long accountPkId = accountObj.getLong("id");//银行账户id

                DynamicObject currency = initDO.getDynamicObject("currency");
                // Opening details are found by source bank account id, source type bd_accountbanks
                // and currency, so details in other currencies on the same account are kept.
                QFilter inittransQF = new QFilter("sourcebillid", "=", accountPkId);
                // 初始化源头单据，固定为银行账户
                inittransQF.and("sourcebilltype", "=", "bd_accountbanks");
                inittransQF.and("currency.id", "=", currency.getPkValue());
                DynamicObjectCollection inittransIds = QueryServiceHelper.query("ifm_transdetail",
                        "id", inittransQF.toArray());
                if (EmptyUtil.isNoEmpty(inittransIds)) {
                    List<Object> transIds =
                            inittransIds.stream()
                                    .map(o -> o.get("id"))
                                    .collect(Collectors.toList());
                    // Deletion runs through the delete operation and only when at least one detail
                    // matched.
                    TmcOperateServiceHelper.execOperate("delete", "ifm_transdetail", transIds.toArray(),
                            OperateOption.create());
                }
                //期初关闭
                initDO.set("isinit", 0);
                initSet.add(initDO);
            }
        }
        // Only the reset records are saved; when there are none, an empty array is saved and the
        // settlement center update returns at once.
        SaveServiceHelper.save(initSet.toArray(new DynamicObject[0]));
        //更新结算中心设置
        updateSettleCenterSetting(initSet);
    }

    /**
     * 更新结算中心设置
     */
    private void updateSettleCenterSetting(List<DynamicObject> initSet) {
        // Nothing was reset, so the setting is left unchanged.
        if (initSet.isEmpty()) {
            return;
        }
        //当前单据id_list
        List<Object> pkList = initSet.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 取第一条数据所属的结算中心
        DynamicObject innerAccount = initSet.get(0).getDynamicObject("inneraccount");
        DynamicObject finOrg = innerAccount.getDynamicObject("finorg");
        QFilter initFilter = new QFilter("isinit", "=", "1");
        // Excludes the records just reset, so they are not counted as still initialized.
        QFilter currIdFilter = new QFilter("id", "not in", pkList);
        DynamicObject[] scDbObjs = BusinessDataServiceHelper.load("ifm_settcentersetting",
                "id,inneraccinit,modifier,modifytime,settlecenter",
                new QFilter[]{new QFilter("settlecenter.id", "=", finOrg.getPkValue())});
        if (EmptyUtil.isEmpty(scDbObjs)) {
            return;
        }
        // Only the first setting loaded for the center is checked and updated.
        DynamicObject scObj = scDbObjs[0];
        QFilter scIdFilter = new QFilter("inneraccount.finorg.id", "=", scObj.getLong("settlecenter.id"));
        // Example: a center has initialized records A, B and C; reversing A and B leaves C, so the
        // flag stays; reversing all three finds none and sets inneraccinit to 0.
        boolean exists = QueryServiceHelper.exists("ifm_inneraccountinit",
                new QFilter[]{initFilter.and(currIdFilter).and(scIdFilter)});

        if (!exists) {
            scObj.set("inneraccinit", 0);
            //修改信息
            scObj.set("modifier", RequestContext.get().getCurrUserId());
            scObj.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{scObj});
        }
    }
}
