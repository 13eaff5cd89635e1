package kd.tmc.ifm.business.validator.intobject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Save checks shared by the interest objects (ifm_intobject, ifm_bankacctintobject,
 * ifm_extintobject). Their common entries are the account rows of "intobjects"; the shared check
 * is that each chosen account appears in them only once.
 */
public abstract class IntObjectBaseSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("intobjects");
        return selector;
    }

    /**
     * Adds one error per account chosen more than once in "intobjects"; nothing is thrown.
     */
    protected void validateIntEntries(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection rows = extendedDataEntity.getDataEntity().getDynamicObjectCollection("intobjects");
        Set<Object> seen = new HashSet<>(16);
        Set<Object> reported = new HashSet<>(16);
        for (DynamicObject row : rows) {
            DynamicObject account = row.getDynamicObject("fbasedataid");
            if (account == null || seen.add(account.getPkValue()) || !reported.add(account.getPkValue())) {
                continue;
            }
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("账户[%s]重复选择，请检查。",
                    "IntObjectBaseSaveValidator_0", "tmc-ifm-business", new Object[]{account.getString("number")}));
        }
    }
}
