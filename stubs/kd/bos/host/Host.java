// Stands in for the host platform: loads the data file into the store, runs operations and reports the rows created, changed
// and deleted since the load. Also holds the data file's current user, app parameters and unfinished
// transactions, and the application caches. The notation is in README.md.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Loading empties the transactions and the caches, then parses the file with its field order kept.
 * It restarts the store's id counter from the largest "id" found anywhere in the file, skipping
 * objects that also carry "entity", since those are references. It then stores the "data" rows and
 * the "links", and keeps that state as the baseline. changes() compares the current store with
 * that baseline table by table. A row missing from the baseline counts as created, and one missing
 * now counts as deleted. A differing row is reported as its id plus the fields whose values
 * differ, with removed fields given as null. Links not in the baseline are reported as new. The
 * other readers only look up the parsed file.
 */
public final class Host {
    private static JSONObject file = new JSONObject();
    private static Store.Snapshot base = Store.snapshot();
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<>();

    private Host() {
    }

    /** Resets the store, then loads the data file's text. */
    public static void load(String dataJson) {
        Tx.reset();
        CACHES.values().forEach(Map::clear);
        file = JSON.parseObject(dataJson, Feature.OrderedField);
        Store.reset(maxId(file));
        JSONObject data = file.getJSONObject("data");
        if (data != null) {
            data.forEach((entity, rows) -> {
                for (Object json : (JSONArray) rows) {
                    DynamicObject row = Store.newRow(entity);
                    Store.fill(row, (JSONObject) json);
                    Store.save(entity, row);
                }
            });
        }
        JSONArray links = file.getJSONArray("links");
        if (links != null) {
            for (Object o : links) {
                JSONObject l = (JSONObject) o;
                Store.addLink(l.getString("source"), l.getLongValue("sourceid"), l.getString("target"), l.getLongValue("targetid"));
            }
        }
        base = Store.snapshot();
    }

    private static long maxId(Object json) {
        long max = 0;
        if (json instanceof JSONObject o) {
            if (o.get("id") instanceof Number n && !o.containsKey("entity")) {
                max = n.longValue();
            }
            for (Object v : o.values()) {
                max = Math.max(max, maxId(v));
            }
        } else if (json instanceof JSONArray a) {
            for (Object v : a) {
                max = Math.max(max, maxId(v));
            }
        }
        return max;
    }

    /** The data file's "new" rows of the entity, built afresh and not stored: the start command hands them
     * to the operation when it is given no ids. */
    public static List<DynamicObject> newRows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        JSONObject fresh = file.getJSONObject("new");
        JSONArray list = fresh == null ? null : fresh.getJSONArray(entity);
        for (int i = 0; list != null && i < list.size(); i++) {
            DynamicObject row = Store.newRow(entity);
            Store.fill(row, list.getJSONObject(i));
            rows.add(row);
        }
        return rows;
    }

    public static OperationResult run(String entity, String operation, Object[] ids, Map<String, String> options) {
        OperateOption option = OperateOption.create();
        if (options != null) {
            options.forEach(option::setVariableValue);
        }
        return Engine.run(operation, entity, ids, option);
    }

    /** {"created": {entity: [rows]}, "changed": {entity: [{"id", changed fields}]}, "deleted": {entity: [rows]},
     * "links": [new links]}; entities sharing a table are named by the table. */
    static JSONObject changes() {
        Store.Snapshot now = Store.snapshot();
        JSONObject created = new JSONObject(true);
        JSONObject changed = new JSONObject(true);
        JSONObject deleted = new JSONObject(true);
        Set<String> tables = new LinkedHashSet<>(base.tables().keySet());
        tables.addAll(now.tables().keySet());
        for (String t : tables) {
            Map<Long, Map<String, Object>> before = base.tables().getOrDefault(t, Map.of());
            Map<Long, Map<String, Object>> after = now.tables().getOrDefault(t, Map.of());
            after.forEach((id, row) -> {
                Map<String, Object> old = before.get(id);
                if (old == null) {
                    add(created, t, Store.toJson(row));
                } else if (!Values.same(old, row)) {
                    Map<String, Object> diff = new LinkedHashMap<>();
                    diff.put("id", id);
                    row.forEach((k, v) -> {
                        if (!Values.same(old.get(k), v)) {
                            diff.put(k, v);
                        }
                    });
                    old.keySet().stream().filter(k -> !row.containsKey(k)).forEach(k -> diff.put(k, null));
                    add(changed, t, Store.toJson(diff));
                }
            });
            before.forEach((id, row) -> {
                if (!after.containsKey(id)) {
                    add(deleted, t, Store.toJson(row));
                }
            });
        }
        JSONObject out = new JSONObject(true);
        out.put("created", created);
        out.put("changed", changed);
        out.put("deleted", deleted);
        JSONArray links = new JSONArray();
        now.links().stream().filter(l -> !base.links().contains(l)).forEach(l -> {
            JSONObject o = new JSONObject(true);
            o.put("source", l.source());
            o.put("sourceid", l.sourceId());
            o.put("target", l.target());
            o.put("targetid", l.targetId());
            links.add(o);
        });
        out.put("links", links);
        return out;
    }

    private static void add(JSONObject group, String table, Object row) {
        ((JSONArray) group.computeIfAbsent(table, k -> new JSONArray())).add(row);
    }

    public static long userId() {
        return file.getLongValue("user");
    }

    public static Object appParameter(String appId, String key) {
        JSONObject params = file.getJSONObject("appparams");
        JSONObject app = params == null ? null : params.getJSONObject(appId);
        return app == null ? null : app.get(key);
    }

    public static boolean unfinishedTx(String id) {
        JSONArray ids = file.getJSONArray("unfinishedtx");
        return ids != null && ids.stream().anyMatch(x -> String.valueOf(x).equals(id));
    }

    public static Map<String, Object> cache(String name) {
        return CACHES.computeIfAbsent(name, k -> new HashMap<>());
    }
}
