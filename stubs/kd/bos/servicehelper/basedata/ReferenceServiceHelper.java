// Stands in for the host platform: which entities hold stored rows that reference rows of an entity.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class ReferenceServiceHelper {
    /** Entities whose stored rows reference any row of the entity. */
    public static List<String> getRefEntities(String entity) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            Store.referencing(entity, Values.toLong(row.getPkValue()), Set.of()).stream()
                    .filter(e -> !out.contains(e)).forEach(out::add);
        }
        return out;
    }

    /** Entities whose stored rows reference the row pk of the entity. */
    public static List<String> getRefEntities(String entity, Object pk) {
        return Store.referencing(entity, Values.toLong(pk), Set.of());
    }
}
