// Stand-in for the host platform's kd.bos.orm.query.QFilter: a condition on an entity's columns
// ("=", "!=", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null"), joined with
// and/or from left to right. Enums compare by the value the host stores (their toString).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Enum ? value.toString() : value;
    }

    /** Only the always-true expression "1=1" is known to the stand-in. */
    public static QFilter of(String expression, Object... params) {
        if (!"1=1".equals(expression.replace(" ", ""))) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        return new QFilter(null, "1=1", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The column names this filter reads. */
    public void collectProperties(List<String> properties) {
        if (property != null) {
            properties.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(properties);
        }
    }

    /** Evaluates the filter on one row; the reader gives a column's value (null when empty). */
    public boolean test(Function<String, Object> reader) {
        // Each row is tested here in Java; the platform's QFilter is instead turned into the where
        // clause of a database query, so SQL rules for null values do not apply in this stub.
        boolean result = property == null || compare(reader.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "in":
                return values().stream().anyMatch(v -> compareTo(actual, v) == 0);
            case "not in":
                return values().stream().noneMatch(v -> compareTo(actual, v) == 0);
            case "like":
                return actual != null && likePattern().matcher(actual.toString()).matches();
            case "=":
                return compareTo(actual, value) == 0;
            // A null column makes compareTo give -1 here, so "!=" matches rows whose column is
            // null, whereas an SQL "<>" comparison leaves such rows out.
            case "!=":
            case "<>":
                return compareTo(actual, value) != 0;
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compareTo(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static boolean isEmpty(Object actual) {
        return actual == null || "".equals(actual);
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    private Pattern likePattern() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Numbers compare by value, booleans with "1"/"0", dates by time, anything else as text. */
    private static int compareTo(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Enum || b instanceof Enum) {
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean toBoolean(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property == null ? "1 = 1" : property + " " + cp
                + ("is null".equals(cp) || "is not null".equals(cp) ? "" : " " + valueText()));
        for (Object[] nest : nests) {
            text.insert(0, "(").append(" ").append(nest[0]).append(" ").append(nest[1]).append(")");
        }
        return text.toString();
    }

    private String valueText() {
        return value instanceof String ? "'" + value + "'" : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }
}
