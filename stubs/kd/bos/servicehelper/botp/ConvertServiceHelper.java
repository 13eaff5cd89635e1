// Stands in for the host platform: push by the rule file registry/push/<source>-<target>.json:
// {"fields": {target field: source path}, "constants": {target field: value in the data file's notation},
//  "entry": {"source": entry, "target": entry, "fields": {...}}, "perentry": source entry (one target row per
//  entry row; paths starting with "<entry>." read that entry row)}. New rows get ids but are not saved;
// the links source -> target are recorded in the store. A source row not stored yet may be one of a running
// operation's rows (a bill pushed on while it is being saved).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Engine;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class ConvertServiceHelper {
    public static DynamicObject[] push(String source, String target, Object[] srcIds) {
        JSONObject rule = Registry.pushRule(source, target);
        if (rule == null) {
            throw new KDBizException("No push rule registry/push/" + source + "-" + target + ".json");
        }
        String per = rule.getString("perentry");
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : srcIds) {
            DynamicObject src = Store.load(source, id);
            if (src == null) {
                src = Engine.running(source, id);
            }
            if (src == null) {
                continue;
            }
            List<DynamicObject> entries = per == null ? java.util.Collections.singletonList(null) : src.getDynamicObjectCollection(per);
            for (DynamicObject entry : entries) {
                DynamicObject t = Store.newRow(target);
                t.set("id", Store.newId());
                map(rule.getJSONObject("fields"), src, per, entry, t);
                JSONObject constants = rule.getJSONObject("constants");
                if (constants != null) {
                    constants.forEach((k, v) -> Store.put(t, k, v));
                }
                JSONObject en = rule.getJSONObject("entry");
                if (en != null) {
                    DynamicObjectCollection targetRows = t.getDynamicObjectCollection(en.getString("target"));
                    for (DynamicObject se : src.getDynamicObjectCollection(en.getString("source"))) {
                        map(en.getJSONObject("fields"), se, null, null, targetRows.addNew());
                    }
                }
                Store.addLink(source, Values.toLong(src.getPkValue()), target, Values.toLong(t.getPkValue()));
                out.add(t);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static void map(Map<String, Object> fields, DynamicObject src, String per, DynamicObject entry, DynamicObject t) {
        if (fields == null) {
            return;
        }
        fields.forEach((k, p) -> {
            String path = (String) p;
            Object v = per != null && path.startsWith(per + ".") ? entry.get(path.substring(per.length() + 1)) : src.get(path);
            t.set(k, copy(v));
        });
    }

    /** References are kept; entry rows are copied without their ids. */
    private static Object copy(Object v) {
        if (v instanceof DynamicObjectCollection c) {
            DynamicObjectCollection out = new DynamicObjectCollection();
            for (DynamicObject row : c) {
                DynamicObject r = Store.newRow(null);
                row.rawValues().forEach((k, x) -> {
                    if (!"id".equals(k)) {
                        r.rawValues().put(k, copy(x));
                    }
                });
                out.add(r);
            }
            return out;
        }
        return v instanceof Date d ? new Date(d.getTime()) : v;
    }
}
