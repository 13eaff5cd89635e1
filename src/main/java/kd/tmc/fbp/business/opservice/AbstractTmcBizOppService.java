package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

/**
 * Base of the module's operation plug-ins. The engine makes a fresh instance per run and calls
 * its hooks in order: selector, process (in the transaction, before the built-in action),
 * beforeCommit (after it, before commit), afterProcess (after commit), handlerException (after a
 * rollback).
 */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    /** The result of the running operation, as the engine hands it over. */
    protected OperationResult operationResult;

    @Override
    public void initialize(String entityName, String operationKey, OperateOption option, OperationResult result) {
        super.initialize(entityName, operationKey, option, result);
        this.operationResult = result;
    }

    /** Fields the plug-in needs; a fresh list that subclasses add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    /** The variables of the running operation's option. */
    public Map<String, String> getOperationVariable() {
        return getOption().getVariables();
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] rows) {
        process(rows);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] rows) {
        beforeCommit(rows);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] rows) {
        afterProcess(rows);
    }

    @Override
    public void rollbackOperation(DynamicObject[] rows) {
        handlerException(rows);
    }
}
