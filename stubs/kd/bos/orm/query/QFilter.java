/* Stand-in for the host platform's query filter: conditions joined by and, tested on stored rows. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        conditions.add(new Object[]{field, op.trim().toLowerCase(), value});
    }

    public QFilter and(QFilter other) {
        conditions.addAll(other.conditions);
        return this;
    }

    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            String op = (String) condition[1];
            boolean any = false;
            for (Object value : values(row, ((String) condition[0]).split("\\."), 0)) {
                if (matches(value, op, condition[2])) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The values a path reaches: an entry collection on the way gives one value per entry row. */
    private static List<Object> values(Object current, String[] path, int index) {
        if (index == path.length) {
            return Collections.singletonList(current);
        }
        if (current instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object row : (Collection<?>) current) {
                all.addAll(values(row, path, index));
            }
            return all;
        }
        if (current instanceof DynamicObject) {
            return values(((DynamicObject) current).get(path[index]), path, index + 1);
        }
        return Collections.singletonList(null);
    }

    private static boolean matches(Object value, String op, Object expected) {
        switch (op) {
            case "=":
                return equal(value, expected);
            case "in":
                for (Object option : (Collection<?>) expected) {
                    if (equal(value, option)) {
                        return true;
                    }
                }
                return false;
            default:
                Integer order = compare(value, expected);
                if (order == null) {
                    return false;
                }
                switch (op) {
                    case ">=": return order >= 0;
                    case "<=": return order <= 0;
                    // Only =, in, >= and <= are matched in this stub; any other operator throws
                    // IllegalArgumentException, and only when a row is tested, not when the filter
                    // is built. The platform's QFilter also accepts operators such as > and <.
                    default: throw new IllegalArgumentException("QFilter op " + op);
                }
        }
    }

    public static boolean equal(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer order = compare(a, b);
        return order != null ? order == 0 : plain(a).equals(plain(b));
    }

    /** Numbers (and numeric strings beside a number) by value, dates by time, else null. */
    private static Integer compare(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return null;
    }

    private static Object unwrap(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String plain(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
