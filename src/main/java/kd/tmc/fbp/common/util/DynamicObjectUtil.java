package kd.tmc.fbp.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Copies between rows. */
public final class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Copies every field of src to dst except the excluded ones and the primary key; entry rows
     * are copied as new rows of dst.
     */
    public static void copy(DynamicObject src, DynamicObject dst, String[] excluded) {
        Set<String> skip = new HashSet<>(Arrays.asList(excluded));
        skip.add("id");
        src.rawValues().forEach((field, value) -> {
            if (skip.contains(field)) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection copies = dst.getDynamicObjectCollection(field);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, copies.addNew(), new String[0]);
                }
            } else {
                dst.set(field, value);
            }
        });
    }
}
