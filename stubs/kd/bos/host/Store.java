// Stands in for the host platform: the in-memory store, one table per entity (entities sharing a table
// per aliases.json), the id counter and the source->target links. Stored rows are maps that are replaced,
// never changed in place, so a snapshot is a copy of the table maps.
package kd.bos.host;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
    public record Link(String source, long sourceId, String target, long targetId) {
    }

    public record Snapshot(Map<String, Map<Long, Map<String, Object>>> tables, List<Link> links) {
    }

    private static Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private static List<Link> links = new ArrayList<>();
    private static long counter = 100000;

    private Store() {
    }

    public static void reset(long maxId) {
        tables = new LinkedHashMap<>();
        links = new ArrayList<>();
        counter = Math.max(100000, maxId);
    }

    public static long newId() {
        return ++counter;
    }

    private static Map<Long, Map<String, Object>> rows(String entity) {
        return tables.computeIfAbsent(Registry.table(entity), k -> new LinkedHashMap<>());
    }

    public static Snapshot snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        tables.forEach((t, rows) -> copy.put(t, new LinkedHashMap<>(rows)));
        return new Snapshot(copy, new ArrayList<>(links));
    }

    public static void restore(Snapshot s) {
        tables = snapshotCopy(s);
        links = new ArrayList<>(s.links());
    }

    private static Map<String, Map<Long, Map<String, Object>>> snapshotCopy(Snapshot s) {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        s.tables().forEach((t, rows) -> copy.put(t, new LinkedHashMap<>(rows)));
        return copy;
    }

    // ---- rows ----

    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> m = rows(entity).get(Values.toLong(pk));
        return m == null ? null : materialize(entity, m);
    }

    /** The referenced row as stored now; a row holding only its id when the store lacks it. */
    public static DynamicObject loadRef(Ref r) {
        DynamicObject d = load(r.entity(), r.id());
        if (d == null) {
            d = newRow(r.entity());
            d.rawValues().put("id", r.id());
        }
        return d;
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        rows(entity).values().forEach(m -> out.add(materialize(entity, m)));
        return out;
    }

    public static DynamicObject newRow(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Stores the row; a row without id (and each entry row without id) gets one from the counter. */
    public static void save(String entity, DynamicObject row) {
        if (Values.toLong(row.getPkValue()) == 0) {
            row.rawValues().put("id", newId());
        }
        rows(entity).put(Values.toLong(row.getPkValue()), toStored(row));
    }

    /** Removes the row and the links that lead to it. */
    public static boolean delete(String entity, Object pk) {
        long id = Values.toLong(pk);
        links.removeIf(l -> l.targetId() == id && Registry.table(l.target()).equals(Registry.table(entity)));
        return rows(entity).remove(id) != null;
    }

    public static void addLink(String source, long sourceId, String target, long targetId) {
        links.add(new Link(source, sourceId, target, targetId));
    }

    public static List<Link> links() {
        return links;
    }

    /** Entities (tables) with stored rows that reference the row, leaving out the rows listed in skip ("table#id"). */
    public static List<String> referencing(String entity, long id, java.util.Set<String> skip) {
        List<String> out = new ArrayList<>();
        String table = Registry.table(entity);
        tables.forEach((t, rows) -> rows.forEach((rid, m) -> {
            if (!out.contains(t) && !skip.contains(t + "#" + rid) && refers(m, table, id)) {
                out.add(t);
            }
        }));
        return out;
    }

    private static boolean refers(Object v, String table, long id) {
        if (v instanceof Ref r) {
            return r.id() == id && Registry.table(r.entity()).equals(table);
        }
        if (v instanceof Map<?, ?> m) {
            return m.values().stream().anyMatch(x -> refers(x, table, id));
        }
        return v instanceof List<?> l && l.stream().anyMatch(x -> refers(x, table, id));
    }

    // ---- conversions: stored maps, rows and the data file's JSON ----

    private static DynamicObject materialize(String entity, Map<String, Object> stored) {
        DynamicObject d = newRow(entity);
        fillStored(d, stored);
        return d;
    }

    @SuppressWarnings("unchecked")
    private static void fillStored(DynamicObject d, Map<String, Object> stored) {
        stored.forEach((k, v) -> {
            if (v instanceof List<?> l) {
                DynamicObjectCollection c = d.getDynamicObjectCollection(k);
                l.forEach(m -> fillStored(c.addNew(), (Map<String, Object>) m));
            } else {
                d.rawValues().put(k, v instanceof Date t ? new Date(t.getTime()) : v);
            }
        });
    }

    private static Map<String, Object> toStored(DynamicObject row) {
        Map<String, Object> m = new LinkedHashMap<>();
        row.rawValues().forEach((k, v) -> {
            if (v instanceof DynamicObject d) {
                String e = d.getDynamicObjectType().getName();
                long id = Values.toLong(d.getPkValue());
                m.put(k, id == 0 ? null : new Ref(e != null ? e : row.refEntity(k), id));
            } else if (v instanceof DynamicObjectCollection c) {
                List<Map<String, Object>> l = new ArrayList<>();
                for (DynamicObject e : c) {
                    if (Values.toLong(e.getPkValue()) == 0) {
                        e.rawValues().put("id", newId());
                    }
                    l.add(toStored(e));
                }
                m.put(k, l);
            } else {
                m.put(k, v instanceof Date t ? new Date(t.getTime()) : v);
            }
        });
        return m;
    }

    /** Sets a field from the data file's JSON: {"entity","id"} is a reference, an array holds entry rows,
     * whole numbers are Longs (a reference when references.json names the field), date text is a Date. */
    public static void put(DynamicObject d, String k, Object v) {
        if (v instanceof JSONObject o) {
            String e = o.getString("entity");
            d.rawValues().put(k, new Ref(e != null ? e : d.refEntity(k), o.getLongValue("id")));
        } else if (v instanceof JSONArray a) {
            DynamicObjectCollection c = d.getDynamicObjectCollection(k);
            c.clear();
            a.forEach(o -> fill(c.addNew(), (JSONObject) o));
        } else if (v instanceof Integer || v instanceof Long || v instanceof BigInteger) {
            d.set(k, ((Number) v).longValue());
        } else if (v instanceof String s && Values.parseDate(s) != null) {
            d.rawValues().put(k, Values.parseDate(s));
        } else {
            d.rawValues().put(k, v);
        }
    }

    public static void fill(DynamicObject d, JSONObject json) {
        json.forEach((k, v) -> put(d, k, v));
    }

    /** A stored value in the data file's notation. */
    public static Object toJson(Object v) {
        if (v instanceof Ref r) {
            JSONObject o = new JSONObject(true);
            o.put("entity", r.entity());
            o.put("id", r.id());
            return o;
        }
        if (v instanceof Map<?, ?> m) {
            JSONObject o = new JSONObject(true);
            m.forEach((k, x) -> o.put((String) k, toJson(x)));
            return o;
        }
        if (v instanceof List<?> l) {
            JSONArray a = new JSONArray();
            l.forEach(x -> a.add(toJson(x)));
            return a;
        }
        return v instanceof Date t ? Values.formatDate(t) : v;
    }
}
