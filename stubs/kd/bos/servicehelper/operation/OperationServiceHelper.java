// Stands in for the host platform: runs an operation of an entity on ids or rows through the host engine (kd.bos.host.Engine).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Engine;

public class OperationServiceHelper {
    /** Never throws for a plug-in or validator failure: the result is unsuccessful with the message. */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pksOrRows, OperateOption option) {
        return Engine.run(operationKey, entity, pksOrRows, option);
    }
}
