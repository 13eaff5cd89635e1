/*
 * When interest objects are deleted, the internal accounts behind them are marked as no longer
 * having one. getSelector makes sure "intobject" and "biztype" are loaded. process then keeps only
 * internal-type objects, collects the distinct inner-account ids behind their accounts, and sets
 * "isdrawobject" to "0" on those accounts in one load and save.
 */
package kd.tmc.ifm.business.opservice.intobject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * <p>删除结息对象更新内部账户是否生成结息对象服务</p>
 */
public class IntObjectDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The parent's field list is extended, because process reads these two fields, which would
        // otherwise not be loaded.
        List<String> selects = super.getSelector();
        selects.add("intobject");
        selects.add("biztype");
        return selects;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only internal-type objects are used; bank-account objects leave inner accounts
        // unchanged. Each kept object must have an account with an "inneracct", or the chain
        // fails.
        Set<Object> innertAcctIds = Arrays.stream(dataEntities)
                .filter(o -> IntObjectTypeEnum.isInternalIntObject(o.getString("biztype")))
                .map(o -> o.getDynamicObject("intobject").getDynamicObject("inneracct").getPkValue())
                .collect(Collectors.toSet());
        // No internal objects means no query and no save.
        if(EmptyUtil.isNoEmpty(innertAcctIds)){
            DynamicObject[] innertAccts = BusinessDataServiceHelper.load("ifm_inneracct",
                    "id,isdrawobject", new QFilter[] {new QFilter("id", "in", innertAcctIds)});
            Arrays.stream(innertAccts).forEach(o -> o.set("isdrawobject", "0"));
            SaveServiceHelper.save(innertAccts);
        }
    }
}
