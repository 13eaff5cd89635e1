// Stands in for the host platform: loads whole rows (the fields named are not narrowed); the rows are live copies: saving them
// stores them. There is no real cache.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String props, QFilter[] filters) {
        return load(entity, props, filters, null);
    }

    /** orderBy such as "begindate desc, id". */
    public static DynamicObject[] load(String entity, String props, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            if (QFilter.matchesAll(filters, row)) {
                out.add(row);
            }
        }
        Values.sort(out, orderBy);
        return out.toArray(new DynamicObject[0]);
    }

    /** The stored rows among the ids, in the ids' order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.load(type.getName(), pk);
            if (row != null) {
                out.add(row);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Null when the row is not stored. */
    public static DynamicObject loadSingle(Object pk, String entity, String props) {
        return Store.load(entity, pk);
    }

    /** The first matching row, or null. */
    public static DynamicObject loadSingle(String entity, String props, QFilter[] filters) {
        DynamicObject[] rows = load(entity, props, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, null, filters)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String props) {
        return loadSingle(pk, entity, props);
    }

    /** A new row without id; saving it gives it one. */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
