package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/** Base of the module's validators: the engine's validate() hands the rows to validate(rows). */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /** Fields the validator needs; a fresh list that subclasses add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void validate() {
        validate(this.dataEntities);
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
