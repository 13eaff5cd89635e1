// Stands in for the host platform: the link tracker: source->target links recorded by pushes and given in the data file.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.host.Registry;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {
    /** Target entity -> ids of the rows pushed from the given source rows. */
    public static Map<String, HashSet<Long>> findTargetBills(String source, Long[] ids) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        List<Long> wanted = Arrays.asList(ids);
        for (Store.Link l : Store.links()) {
            if (Registry.table(l.source()).equals(Registry.table(source)) && wanted.contains(l.sourceId())) {
                out.computeIfAbsent(l.target(), k -> new HashSet<>()).add(l.targetId());
            }
        }
        return out;
    }
}
