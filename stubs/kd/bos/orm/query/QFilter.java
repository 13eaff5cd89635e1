// Stands in for the host platform: a filter evaluated on rows. Operators =, !=, in, not in, >=, >, <, <=; a dotted path walks
// references and entry rows (a path through entry rows matches when any row matches; and-joined conditions on fields
// of one entry collection must match on one row together); see Values.eq.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String operator;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property.trim();
        this.operator = operator.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Adds to this filter and returns it. */
    public QFilter and(String property, String operator, Object value) {
        return and(new QFilter(property, operator, value));
    }

    /** Adds to this filter and returns it. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject row) {
        return matchesAll(new QFilter[]{this}, row);
    }

    /** The filters and their and-joined parts all hold; those on fields of one (non-empty) entry collection hold on
     * one entry row together, as a database join gives. */
    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.flatten(all);
                }
            }
        }
        return holdAll(all, row);
    }

    private void flatten(List<QFilter> out) {
        out.add(this);
        ands.forEach(f -> f.flatten(out));
    }

    private static boolean holdAll(List<QFilter> conditions, DynamicObject row) {
        Map<String, List<QFilter>> byEntry = new LinkedHashMap<>();
        for (QFilter c : conditions) {
            int dot = c.property.indexOf('.');
            if (dot > 0 && !row.rawValues().containsKey(c.property)
                    && row.rawValues().get(c.property.substring(0, dot)) instanceof DynamicObjectCollection rows && !rows.isEmpty()) {
                byEntry.computeIfAbsent(c.property.substring(0, dot), k -> new ArrayList<>())
                        .add(new QFilter(c.property.substring(dot + 1), c.operator, c.value));
            } else if (Values.pathValues(row, c.property).stream().noneMatch(c::test)) {
                return false;
            }
        }
        return byEntry.entrySet().stream().allMatch(e -> ((DynamicObjectCollection) row.rawValues().get(e.getKey()))
                .stream().anyMatch(entry -> holdAll(e.getValue(), entry)));
    }

    private boolean test(Object v) {
        switch (operator) {
            case "=":
                return Values.eq(v, value);
            case "!=":
            case "<>":
                return !Values.eq(v, value);
            case "in":
                return Values.items(value).stream().anyMatch(x -> Values.eq(v, x));
            case "not in":
                return Values.items(value).stream().noneMatch(x -> Values.eq(v, x));
            default:
                Integer c = Values.cmp(v, value);
                if (c == null) {
                    return false;
                }
                switch (operator) {
                    case ">=": return c >= 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case "<": return c < 0;
                    default: throw new IllegalArgumentException("QFilter operator not known: " + operator);
                }
        }
    }
}
