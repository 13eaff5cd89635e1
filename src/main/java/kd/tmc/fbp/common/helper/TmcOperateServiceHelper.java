package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs an operation of an entity on ids or rows through the host engine. */
public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    /** Runs the operation; an unsuccessful result is thrown as a KDBizException with its messages. */
    public static OperationResult execOperate(String operationKey, String entity, Object[] pksOrRows, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, pksOrRows, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /** Same as the 4-argument call: the engine already nests an inner operation in the caller's transaction. */
    public static OperationResult execOperate(String operationKey, String entity, Object[] pksOrRows, OperateOption option, boolean inOuterTx) {
        return execOperate(operationKey, entity, pksOrRows, option);
    }

    /** Runs the operation and returns its result, successful or not. */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] pksOrRows, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entity, pksOrRows, option);
    }

    /** The result's error and validation messages, one per line. */
    public static String decodeErrorMsg(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
    }
}
