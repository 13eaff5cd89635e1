// Stands in for the host platform: distributed-transaction checks; the unfinished ones are the data file's "unfinishedtx".
package kd.bos.kdtx.sdk.check;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.host.Host;

public class TxCheckUtil {
    /** The ids among bizIds with a failed or running distributed transaction. */
    public static List<String> loadUnfinishedTx(List<String> bizIds) {
        return bizIds.stream().filter(Host::unfinishedTx).collect(Collectors.toList());
    }
}
