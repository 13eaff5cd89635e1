// Stands in for the host platform: queries give flat rows keyed by the selected names as written (trimmed; dotted names kept),
// a reference as the referenced id; "*" selects every plain field. A selected path through entry rows
// gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            for (DynamicObject view : views(row, names)) {
                if (QFilter.matchesAll(filters, view)) {
                    out.add(flat(entity, view, names));
                }
            }
        }
        Values.sort(out, orderBy);
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(out);
        return c;
    }

    /** The row itself, or one copy per entry row when a selected path goes through entry rows. */
    private static List<DynamicObject> views(DynamicObject row, List<String> names) {
        for (String n : names) {
            int dot = n.indexOf('.');
            if (dot > 0 && row.rawValues().get(n.substring(0, dot)) instanceof DynamicObjectCollection c && !c.isEmpty()) {
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject e : c) {
                    DynamicObject v = Store.newRow(row.getDynamicObjectType().getName());
                    v.rawValues().putAll(row.rawValues());
                    DynamicObjectCollection one = new DynamicObjectCollection();
                    one.add(e);
                    v.rawValues().put(n.substring(0, dot), one);
                    views.add(v);
                }
                return views;
            }
        }
        return List.of(row);
    }

    private static DynamicObject flat(String entity, DynamicObject row, List<String> names) {
        DynamicObject f = Store.newRow(entity);
        for (String n : names) {
            if ("*".equals(n)) {
                row.rawValues().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection)) {
                        f.rawValues().put(k, Values.leaf(v));
                    }
                });
            } else {
                List<Object> vals = Values.pathValues(row, n);
                f.rawValues().put(n, vals.isEmpty() ? null : vals.get(0));
            }
        }
        return f;
    }

    /** The first row, or null when nothing matches. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, fields, filters);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Store.all(entity).stream().anyMatch(r -> QFilter.matchesAll(filters, r));
    }
}
