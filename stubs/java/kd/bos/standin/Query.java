// Stand-in for the platform (see README): how filters, paths and orders read the store. Values
// compare as a database stores them: a reference by its id and an empty one as 0, a boolean as 1
// or 0, an enum constant by its name, numbers and ids by value.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final Pattern YEAR = Pattern.compile("YEAR\\((.+)\\)", Pattern.CASE_INSENSITIVE);

    private Query() {
    }

    /** True when every filter holds; a null filter filters nothing. */
    public static boolean matches(DynamicObject object, Collection<QFilter> filters, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            boolean holds = values(object, filter.getProperty(), bound).stream()
                    .anyMatch(value -> test(value, filter.getCP(), filter.getValue()));
            if (!holds || !matches(object, filter.getAnds(), bound)) {
                return false;
            }
        }
        return true;
    }

    /** The first value of a dotted path, or null. */
    public static Object value(DynamicObject object, String path) {
        List<Object> values = values(object, path, Collections.emptyMap());
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values of a dotted path: through a reference to its object, through an entry to each of
     * its rows, or only the bound row of that entry.
     */
    static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> bound) {
        Matcher year = YEAR.matcher(path);
        if (year.matches()) {
            List<Object> years = new ArrayList<>();
            for (Object date : values(object, year.group(1), bound)) {
                Calendar calendar = Calendar.getInstance();
                if (date != null) {
                    calendar.setTime((Date) date);
                }
                years.add(date == null ? null : calendar.get(Calendar.YEAR));
            }
            return years;
        }
        List<Object> current = Collections.singletonList(object);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                Object value = item instanceof DynamicObject ? ((DynamicObject) item).get(segment) : null;
                if (value instanceof DynamicObjectCollection) {
                    DynamicObject row = bound.get(segment);
                    next.addAll(row != null ? Collections.singletonList(row) : (DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Only =, != and in are handled here, and any other comparison throws; the platform's QFilter
     * also takes comparisons such as > and like.
     */
    static boolean test(Object actual, String cp, Object expected) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return eq(actual, expected);
            case "!=":
                return !eq(actual, expected);
            case "in":
                Collection<?> options = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
                return options.stream().anyMatch(option -> eq(actual, option));
            default:
                throw new UnsupportedOperationException("the stand-in does not compare with " + cp);
        }
    }

    public static boolean eq(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        x = x == null ? emptyLike(y) : x;
        y = y == null ? emptyLike(x) : y;
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            BigDecimal xNumber = number(x);
            BigDecimal yNumber = number(y);
            return xNumber != null && yNumber != null && xNumber.compareTo(yNumber) == 0;
        }
        return x.equals(y);
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static Object emptyLike(Object other) {
        return other instanceof BigDecimal ? BigDecimal.ZERO : other instanceof String ? "" : null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The order of "field [asc|desc], ..."; nulls come first in ascending order. */
    static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(value(a, words[0]), value(b, words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        Object x = normalize(a);
        Object y = normalize(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    /**
     * The rows of a list: the matching objects in order, one row per matching entry row when an
     * entry is named, each with its shown field values (a field of the entry row, else of the
     * object).
     */
    public static ListSelectedRowCollection listRows(String entity, String entry, List<String> fields, List<QFilter> filters, String orderBy) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        List<DynamicObject> objects = new ArrayList<>(Store.all(entity));
        objects.sort(order(orderBy));
        for (DynamicObject object : objects) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = entryRow == null ? Collections.emptyMap() : Collections.singletonMap(entry, entryRow);
                if (matches(object, filters, bound)) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String field : fields) {
                        Object value = entryRow != null && entryRow.getValues().containsKey(field) ? entryRow.get(field) : value(object, field);
                        values.put(field, shown(value));
                    }
                    rows.add(new ListSelectedRow(rows.size(), object.getPkValue(), entryRow == null ? null : entryRow.getPkValue(), values));
                }
            }
        }
        return rows;
    }

    private static Object shown(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return object.get("name") != null ? object.getString("name") : object.getPkValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof LocaleString ? value.toString() : value;
    }
}
