package kd.tmc.ifm.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reads the accounts chosen in an interest object's multi-select field "intobjects".
 */
public class IntObjectsHelper {

    /**
     * The ids of the accounts in the rows of "intobjects" (their "fbasedataid"); rows without an
     * account are skipped, and an empty set comes back when the field has no rows.
     */
    public static Set<Long> getIntObjectIds(DynamicObject intObject) {
        Set<Long> ids = new HashSet<>(16);
        DynamicObjectCollection rows = intObject.getDynamicObjectCollection("intobjects");
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            DynamicObject account = row.getDynamicObject("fbasedataid");
            if (account != null) {
                ids.add((Long) account.getPkValue());
            }
        }
        return ids;
    }
}
