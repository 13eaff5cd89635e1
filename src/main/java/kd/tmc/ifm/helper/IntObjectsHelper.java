package kd.tmc.ifm.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the accounts chosen in an interest object's multi-select field "intobjects", or else its "intobject".
 */
public class IntObjectsHelper {

    /**
     * The ids of the accounts in the rows of "intobjects" (their "fbasedataid"); rows without an
     * account are skipped. When no row holds an account, the id of "intobject" comes back, if set.
     */
    public static Set<Long> getIntObjectIds(DynamicObject intObject) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : intObject.getDynamicObjectCollection("intobjects")) {
            DynamicObject account = row.getDynamicObject("fbasedataid");
            if (account != null) {
                ids.add((Long) account.getPkValue());
            }
        }
        DynamicObject single = intObject.getDynamicObject("intobject");
        if (ids.isEmpty() && single != null) {
            ids.add((Long) single.getPkValue());
        }
        return ids;
    }
}
