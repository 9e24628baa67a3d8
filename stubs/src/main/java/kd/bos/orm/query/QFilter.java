// Stand-in of the platform's query filter: a property path, an operator and a value, joined with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nest.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nest.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path that this filter and its nested filters name. */
    public List<String> properties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] n : nest) {
            all.addAll(((QFilter) n[1]).properties());
        }
        return all;
    }

    /**
     * Evaluates the filter. The resolver gives every value that a path reaches (several through an entry);
     * a condition holds when one of them satisfies it. And binds tighter than or, left to right.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = self(resolver);
        List<Boolean> terms = new ArrayList<>();
        for (Object[] n : nest) {
            boolean v = ((QFilter) n[1]).test(resolver);
            if ("and".equals(n[0])) {
                result = result && v;
            } else {
                terms.add(result);
                result = v;
            }
        }
        terms.add(result);
        return terms.contains(Boolean.TRUE);
    }

    private boolean self(Function<String, List<Object>> resolver) {
        List<Object> found = resolver.apply(property);
        if (found.isEmpty()) {
            found = Arrays.asList((Object) null);
        }
        boolean negative = "not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : found) {
            if (holds(v) != negative) {
                return true;
            }
        }
        return false;
    }

    /** For a negative operator this answers the positive question (is it equal, is it in, is it null). */
    private boolean holds(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
            case "not in":
                for (Object each : values()) {
                    if (same(v, each)) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                return empty(v);
            case "like":
            case "ilike":
            // The stub matches ftlike as a plain like pattern on the stored text, whereas the
            // platform runs it as a full-text search.
            case "ftlike":
                String text = v == null ? "" : Values.str(v);
                String pattern = String.valueOf(value);
                if ("ilike".equals(cp)) {
                    text = text.toLowerCase(java.util.Locale.ROOT);
                    pattern = pattern.toLowerCase(java.util.Locale.ROOT);
                }
                if (!pattern.contains("%")) {
                    pattern = "%" + pattern + "%";
                }
                StringBuilder regex = new StringBuilder();
                for (char c : pattern.toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
                }
                return text.matches("(?s)" + regex);
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    /** Equal as stored: an empty reference (null) is stored as 0. */
    private static boolean same(Object v, Object x) {
        return Values.compare(v == null && x instanceof Number ? 0L : v, x) == 0;
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(Values.str(v)) || (v instanceof Number && ((Number) v).longValue() == 0L
            && !(v instanceof java.math.BigDecimal));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) value) {
                l.add(x);
            }
            return l;
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + show(value)));
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
