package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** Pushes (BOTP) and link look-ups. */
public final class TmcBotpHelper {

    private TmcBotpHelper() {
    }

    /** Converts the source rows into new target rows by the push rule; the targets are not saved. */
    public static DynamicObject[] batchPush(Object[] srcIds, String srcEntity, String targetEntity) {
        return ConvertServiceHelper.push(srcEntity, targetEntity, srcIds);
    }

    /**
     * Source id -> target entity -> ids of the bills pushed directly from it, for the targets in
     * includeTargets (all when null) and not in excludeTargets; sources without such a bill are left out.
     */
    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String srcEntity, List<Long> srcIds,
            Set<String> excludeTargets, Set<String> includeTargets) {
        Map<Long, Map<String, Set<Long>>> result = new HashMap<>();
        for (Long srcId : srcIds) {
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId});
            Map<String, Set<Long>> kept = new HashMap<>();
            targets.forEach((entity, ids) -> {
                if ((includeTargets == null || includeTargets.contains(entity))
                        && (excludeTargets == null || !excludeTargets.contains(entity)) && !ids.isEmpty()) {
                    kept.put(entity, ids);
                }
            });
            if (!kept.isEmpty()) {
                result.put(srcId, kept);
            }
        }
        return result;
    }
}
