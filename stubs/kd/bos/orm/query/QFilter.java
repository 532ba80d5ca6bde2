/*
 * Evaluation runs test, then testHead, then holds, then compare. testHead takes the unquoted
 * literal or every value valuesOf returns, and succeeds when any one passes holds. test then folds
 * each chained filter in, and Java's && and || skip a chained filter whose result cannot change
 * the outcome. For in and not in, holds compares against each item of a collection, an array or a
 * single value. Other operators go through compare, which first reduces a DynamicObject to its
 * primary key. toString writes the chain as text and wraps the part built so far in parentheses
 * whenever the connective changes.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's QFilter, evaluated in memory: a condition (property path or quoted
 * literal, operator, value) followed by a chain of and/or with other filters, folded left to
 * right, each chained filter counting as one unit. Values compare as a database would: numbers by
 * value, booleans against "1"/"0", dates by time; a comparison with null is false (but is null).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> ops = new ArrayList<>();
    private final List<QFilter> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (!List.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "is null").contains(op)) {
            throw new IllegalArgumentException("operator " + cp);
        }
        this.property = property;
        this.cp = "<>".equals(op) ? "!=" : op;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        ops.add("and");
        nested.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        ops.add("or");
        nested.add(other);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public Object getValue() {
        return value;
    }

    /**
     * True when the condition holds; valuesOf gives, for a property path, every value it reaches
     * on the row (several through a multi-basedata field, [null] through a missing reference).
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = testHead(valuesOf);
        for (int i = 0; i < ops.size(); i++) {
            result = "and".equals(ops.get(i)) ? result && nested.get(i).test(valuesOf) : result || nested.get(i).test(valuesOf);
        }
        return result;
    }

    private boolean testHead(Function<String, List<Object>> valuesOf) {
        boolean literal = property.length() > 1 && property.startsWith("'") && property.endsWith("'");
        List<Object> values = literal ? Collections.singletonList(property.substring(1, property.length() - 1)) : valuesOf.apply(property);
        for (Object v : values) {
            if (holds(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object v) {
        if ("is null".equals(cp)) {
            return v == null;
        }
        if (cp.endsWith("in")) {
            boolean found = false;
            for (Object item : items(value)) {
                Integer c = compare(v, item);
                found = found || c != null && c == 0;
            }
            return v != null && found == "in".equals(cp);
        }
        Integer c = compare(v, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    /** Database-like comparison, or null when either side is null or the two can't be compared. */
    private static Integer compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Date || b instanceof Date) {
            return a instanceof Date && b instanceof Date ? Long.compare(((Date) a).getTime(), ((Date) b).getTime()) : null;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? Boolean.TRUE : "0".equals(s) || "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!"is null".equals(cp)) {
            sb.append(' ').append(cp.endsWith("in") ? format(items(value)) : format(value));
        }
        for (int i = 0; i < ops.size(); i++) {
            if (i > 0 && !ops.get(i).equals(ops.get(i - 1))) {
                sb.insert(0, '(').append(')');
            }
            String text = nested.get(i).toString();
            sb.append(' ').append(ops.get(i).toUpperCase()).append(' ').append(nested.get(i).ops.isEmpty() ? text : "(" + text + ")");
        }
        return sb.toString();
    }

    private static String format(Object v) {
        if (v instanceof List) {
            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            ((List<?>) v).forEach(item -> joiner.add(format(item)));
            return joiner.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
