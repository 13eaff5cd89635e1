package kd.tmc.ifm.mservice.consistency.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Consistency services of the module: work handed over after the caller's transaction has committed.
 * A service is an operation of the entity whose bills it takes (SERVICE_ENTITY); it runs once, on a pool thread
 * named by the business key, in its own transaction, so its failure is logged and leaves the caller's work alone.
 */
public class IfmConsistencyServiceHelper {

    private static final Log logger = LogFactory.getLog(IfmConsistencyServiceHelper.class);

    private static final Map<String, String> SERVICE_ENTITY = Map.of("loanBillPushRecService", "ifm_loanbill");

    public static void asyncPush(String bizKey, String service, List<Long> ids) {
        String entity = SERVICE_ENTITY.get(service);
        Object[] pks = ids.toArray();
        ThreadPools.executeOnceIncludeRequestContext(bizKey, () -> {
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(service, entity, pks, OperateOption.create());
            if (result != null && !result.isSuccess()) {
                logger.error("{} {} failed: {}", bizKey, service, TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        });
    }
}
