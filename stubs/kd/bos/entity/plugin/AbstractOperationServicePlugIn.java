// Stands in for the host platform: the base of an operation's plug-in. The engine creates a fresh instance per operation run,
// calls initialize, then the hooks in the order they are declared here.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void initialize(String entityName, String operationKey, OperateOption option, OperationResult result) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Selector; the engine still hands over whole rows. */
    public void onPreparePropertys(List<String> fieldKeys) {
    }

    /** In the transaction, before the built-in action. */
    public void beginOperationTransaction(DynamicObject[] rows) {
    }

    /** In the transaction, after the built-in action, before commit. */
    public void endOperationTransaction(DynamicObject[] rows) {
    }

    /** After commit. */
    public void afterExecuteOperationTransaction(DynamicObject[] rows) {
    }

    /** After a failure: the store is rolled back and the commit listeners' onRollbacked have run. */
    public void rollbackOperation(DynamicObject[] rows) {
    }
}
