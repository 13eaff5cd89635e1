// Stands in for the host platform: a filter evaluated on rows. Operators =, !=, in, not in, >=, >, <, <=; a dotted path walks
// references and entry rows (a path through entry rows matches when any row matches); see Values.eq.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Adds to this filter and returns it. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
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
        return Values.pathValues(row, property).stream().anyMatch(this::test) && ands.stream().allMatch(f -> f.matches(row));
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean test(Object v) {
        switch (cp) {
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
                switch (cp) {
                    case ">=": return c >= 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case "<": return c < 0;
                    default: throw new IllegalArgumentException("QFilter operator not known: " + cp);
                }
        }
    }
}
