/*
 * Finishes the import of inner accounts. In process, each imported account takes the org of its
 * opening finance unit (finorg), loaded from bd_finorginfo. In beforeCommit, the imported accounts
 * are audited at once. If the audit succeeds, initial balances are saved; if the audit throws or
 * reports failure, the imported inner accounts are deleted again.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.InitInnerAcctBalanceHelper;

/**
 *功能描述：内部账户导入保存业务处理
 **/
public class InnerAcctImportSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // A fresh list replaces the base selector, so only finorg is loaded for this operation.
        List<String> selector = new ArrayList<>();
        selector.add("finorg");//开户单位
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Every entity must have a finorg; a missing one throws NullPointerException here.
        Long[] finOrgIds = Arrays.stream(dataEntities).map(d -> (Long) d.getDynamicObject("finorg").getPkValue()).toArray(Long[]::new);
        // 查询开户银行
        DynamicObject[] openBanks = BusinessDataServiceHelper.load(finOrgIds, EntityMetadataCache.getDataEntityType("bd_finorginfo"));
        for (DynamicObject dataEntity : dataEntities) {
            // Matches by primary key. An entity whose finorg was not loaded keeps its current org.
            Optional<DynamicObject> finOrgOptional = Arrays.stream(openBanks).filter(o -> (dataEntity.getDynamicObject("finorg").getPkValue().equals(o.getPkValue()))).findFirst();
            finOrgOptional.ifPresent(dynamicObject -> dataEntity.set("org", dynamicObject.getDynamicObject("org")));
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        Object[] pkValues = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray(Object[]::new);
        try {
            // Stores the result in the inherited operationResult field, which is checked below.
            operationResult = TmcOperateServiceHelper.execOperate("audit", "ifm_inneracct", pkValues, OperateOption.create());
        } catch (Exception e) {
            // Removes the imported accounts before rethrowing, so a failed audit leaves no
            // unaudited import behind.
            TmcOperateServiceHelper.execOperate("delete", "ifm_inneracct", pkValues, OperateOption.create());
            throw e;
        }
        if (operationResult.isSuccess()) {
            Long[] innerAcctIds = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).toArray(Long[]::new);
            // Balances are created only for accounts that passed the audit.
            InitInnerAcctBalanceHelper.saveAccountBalance(innerAcctIds);
        } else
            TmcOperateServiceHelper.execOperate("delete", "ifm_inneracct", pkValues, OperateOption.create());
    }

}
