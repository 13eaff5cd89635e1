// Stands in for the host platform: value conversions and comparisons shared by rows, filters and queries.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Most conversions first turn a reference or a row into its id through leaf; toBool and toDate do
 * not. Text that is not a number gives 0 from toLong but null from toDecimal. eq checks the kinds
 * in a fixed order: Boolean, then Number, then Date, then text. So eq("1", true) is true, and
 * under a number an absent value reads as zero. cmp gives null when a value is absent or cannot be
 * converted, and sort then puts absent values first, or last after "desc". parseDate accepts only
 * text of exactly 10 or 19 characters with valid calendar fields. same compares stored maps and
 * lists deeply, so 1 and 1.0 are the same.
 */
public final class Values {
    private Values() {
    }

    /** A reference compares and reads as its id. */
    public static Object leaf(Object v) {
        if (v instanceof Ref r) {
            return r.id();
        }
        if (v instanceof DynamicObject d) {
            return d.getPkValue();
        }
        return v;
    }

    public static Long toLong(Object v) {
        v = leaf(v);
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        if (v instanceof String s && !s.isBlank()) {
            try {
                return new BigDecimal(s.trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** true, "1", "true" and non-zero numbers are true. */
    public static boolean toBool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return v instanceof String s && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
    }

    public static BigDecimal toDecimal(Object v) {
        v = leaf(v);
        if (v instanceof BigDecimal b) {
            return b;
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Date toDate(Object v) {
        if (v instanceof Date d) {
            return d;
        }
        return v instanceof String s ? parseDate(s) : null;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; null for other text. */
    public static Date parseDate(String s) {
        String f = s.length() == 10 ? "yyyy-MM-dd" : s.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : null;
        if (f == null || !s.matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d:\\d\\d)?")) {
            return null;
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            return fmt.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date d) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(d);
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return full.endsWith(" 00:00:00") ? day : full;
    }

    /** Numbers as decimal text, dates in the data file's format, references as their id. */
    public static String toText(Object v) {
        v = leaf(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal b) {
            return b.toPlainString();
        }
        return v instanceof Date d ? formatDate(d) : v.toString();
    }

    /** Items of an "in" value: a Collection, an array or a single value. */
    public static List<Object> items(Object v) {
        if (v instanceof Collection<?> c) {
            return new ArrayList<>(c);
        }
        if (v instanceof Object[] a) {
            return Arrays.asList(a);
        }
        return Collections.singletonList(v);
    }

    /** Equality as the code expects it: "1"/true/1 equal, numbers by value, dates by time, a reference by id. */
    public static boolean eq(Object a, Object b) {
        a = leaf(a);
        b = leaf(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = a == null ? BigDecimal.ZERO : toDecimal(a);
            BigDecimal y = b == null ? BigDecimal.ZERO : toDecimal(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        // an absent text field reads as empty text
        return String.valueOf(a == null ? "" : a).equals(String.valueOf(b == null ? "" : b));
    }

    /** Order of two values; null when they cannot be ordered (an absent value among them). */
    public static Integer cmp(Object a, Object b) {
        a = leaf(a);
        b = leaf(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The values at a path of a row: references give their id, a path through entry rows gives one value per row. */
    public static List<Object> pathValues(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path, out);
        return out;
    }

    private static void collect(DynamicObject row, String path, List<Object> out) {
        Map<String, Object> vals = row.rawValues();
        if (vals.containsKey(path)) {
            Object v = vals.get(path);
            out.add(v instanceof DynamicObjectCollection ? null : leaf(v));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(null);
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = vals.get(head);
        if (v instanceof DynamicObjectCollection c) {
            if (c.isEmpty()) {
                out.add(null);
            }
            c.forEach(e -> collect(e, rest, out));
        } else if ("id".equals(rest) && (v instanceof Ref || v instanceof Number)) {
            out.add(leaf(v));
        } else if (row.get(head) instanceof DynamicObject d) {
            collect(d, rest, out);
        } else {
            out.add(null);
        }
    }

    /** Sorts rows by an order-by text such as "begindate desc, id" (absent values first). */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = pathValues(a, w[0]).get(0);
                Object y = pathValues(b, w[0]).get(0);
                Integer c = cmp(x, y);
                return c != null ? c : x == null ? (y == null ? 0 : -1) : y == null ? 1 : 0;
            };
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            rows.sort(order);
        }
    }

    /** Deep equality of stored values, numbers by value. */
    public static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            for (Object k : x.keySet()) {
                if (!same(x.get(k), y.get(k))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }
}
