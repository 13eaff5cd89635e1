// Stands in for the host platform: the base of a validator. The engine creates each registered validator, calls initialize
// with the rows still valid, then onPreparePropertys and validate.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] rows) {
        this.validateContext = new ValidateContext(option);
        this.dataEntities = rows;
    }

    public abstract void validate();

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    /** The row fails. */
    public void addErrorMessage(ExtendedDataEntity row, String message) {
        validateResult.addMessage(row, message, true);
    }

    /** Reported; the row goes on. */
    public void addWarningMessage(ExtendedDataEntity row, String message) {
        validateResult.addMessage(row, message, false);
    }

    /** Reported at error level; the row fails. */
    public void addMessage(ExtendedDataEntity row, String message) {
        validateResult.addMessage(row, message, true);
    }

    /** The live option of the running operation. */
    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
