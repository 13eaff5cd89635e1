/*
 * Checks a credit product before saving: it must have at least one rate history entry, and no two
 * entries may share an effective date. The selector is built fresh, so only the entry and its date
 * field are requested. An empty entry is reported and ends the checks for that product.
 */
package kd.tmc.ifm.business.validator.product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 信贷产品模型
 */
public class ProductSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("hist_entry");
        selector.add("e_effectivedate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject product = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = product.getDynamicObjectCollection("hist_entry");
            // Skipping to the next product avoids running the duplicate check on an empty
            // collection, so the product gets only this one message.
            if(EmptyUtil.isEmpty(entry)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("利率信息分录不能为空，请检查。",
                        "ProductSaveValidator_6", "tmc-ifm-business"));
                continue;
            }
            // 分录中不能存在“生效日期”相同的行
            Set<Date> effectSet =entry.stream().map(r->r.getDate("e_effectivedate")).collect(Collectors.toSet());
            if(effectSet.size()!=entry.size()){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录中不能存在“生效日期”相同的行，请检查。",
                        "ProductSaveValidator_5", "tmc-ifm-business"));
            }
        }
    }
}
