// Stand-in for the host platform's query engine: reads select lists ("field", "entry.field",
// "entry.subentry.field", "basedata.field", "path as alias", "'literal' as alias") and filters
// over the stored objects of an entity. An object is joined with the rows of the entries that
// are named, giving one row per innermost entry row (a head without rows still gives one row).
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class HostQuery {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+(\\S+)$");

    /** The stored objects that have at least one joined row matching every filter. */
    public static List<DynamicObject> load(String entityKey, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        Set<String> entries = new LinkedHashSet<>();
        Map<String, Column> filterColumns = filterColumns(type, filters, entries);
        List<DynamicObject> result = new ArrayList<>();
        // Every stored object of the entity is scanned and filtered in memory here, while the
        // platform's query engine runs its queries in the database.
        for (DynamicObject object : HostDatabase.get().all(entityKey)) {
            for (Map<String, DynamicObject> row : join(object, "", entries)) {
                if (matches(filters, filterColumns, row)) {
                    result.add(object);
                    break;
                }
            }
        }
        return result;
    }

    /** The column names (aliases) and the values of each joined row that matches the filters. */
    public static List<Object[]> select(String entityKey, String selectFields, QFilter[] filters, List<String> names) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        Set<String> entries = new LinkedHashSet<>();
        List<Object> columns = new ArrayList<>();
        for (String item : splitSelect(selectFields)) {
            Matcher m = ALIAS.matcher(item);
            String expression = m.matches() ? m.group(1).trim() : item;
            names.add(m.matches() ? m.group(2) : item);
            if (expression.startsWith("'")) {
                columns.add(expression.substring(1, expression.length() - 1));
            } else {
                Column column = resolve(type, expression);
                entries.add(column.entry);
                columns.add(column);
            }
        }
        Map<String, Column> filterColumns = filterColumns(type, filters, entries);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject object : HostDatabase.get().all(entityKey)) {
            for (Map<String, DynamicObject> row : join(object, "", entries)) {
                if (!matches(filters, filterColumns, row)) {
                    continue;
                }
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    Object column = columns.get(i);
                    values[i] = column instanceof Column ? ((Column) column).read(row, true) : column;
                }
                rows.add(values);
            }
        }
        return rows;
    }

    private static Map<String, Column> filterColumns(MainEntityType type, QFilter[] filters, Set<String> entries) {
        Map<String, Column> columns = new HashMap<>();
        List<String> properties = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.collectProperties(properties);
            }
        }
        for (String property : properties) {
            Column column = resolve(type, property);
            entries.add(column.entry);
            columns.put(property, column);
        }
        return columns;
    }

    private static boolean matches(QFilter[] filters, Map<String, Column> columns, Map<String, DynamicObject> row) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(p -> columns.get(p).read(row, false))) {
                return false;
            }
        }
        return true;
    }

    /** The object joined with the rows of the named entries, each row keyed by entry path. */
    private static List<Map<String, DynamicObject>> join(DynamicObject object, String path, Set<String> entries) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put(path, object);
        rows.add(first);
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entryPath = path.isEmpty() ? property.getName() : path + "." + property.getName();
            if (entries.stream().noneMatch(e -> e.equals(entryPath) || e.startsWith(entryPath + "."))) {
                continue;
            }
            List<Map<String, DynamicObject>> entryRows = new ArrayList<>();
            for (DynamicObject entryRow : object.getDynamicObjectCollection(property.getName())) {
                entryRows.addAll(join(entryRow, entryPath, entries));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(new HashMap<>());
            }
            List<Map<String, DynamicObject>> joined = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                for (Map<String, DynamicObject> entryRow : entryRows) {
                    Map<String, DynamicObject> both = new HashMap<>(row);
                    both.putAll(entryRow);
                    joined.add(both);
                }
            }
            rows = joined;
        }
        return rows;
    }

    /** Finds a column by its path; a bare entry field is found in its entry. */
    private static Column resolve(MainEntityType type, String path) {
        String[] segments = path.trim().split("\\.");
        if (type.getProperty(segments[0]) == null && type.getProperty(stripId(segments[0])) == null) {
            IDataEntityProperty property = type.findProperty(stripId(segments[0]));
            if (property == null) {
                throw new IllegalArgumentException("实体" + type.getName() + "中不存在字段" + path);
            }
            StringBuilder full = new StringBuilder(path.trim());
            for (IDataEntityType parent = property.getParent(); !(parent instanceof MainEntityType); parent = parent.getParent()) {
                full.insert(0, parent.getName() + ".");
            }
            segments = full.toString().split("\\.");
        }
        Column column = new Column();
        DynamicObjectType current = type;
        StringBuilder entry = new StringBuilder();
        int i = 0;
        for (; i < segments.length; i++) {
            IDataEntityProperty property = current.getProperty(segments[i]);
            if (!(property instanceof EntryProp)) {
                break;
            }
            entry.append(entry.length() == 0 ? "" : ".").append(segments[i]);
            current = ((EntryProp) property).getItemType();
        }
        column.entry = entry.toString();
        column.fields = new String[segments.length - i];
        System.arraycopy(segments, i, column.fields, 0, column.fields.length);
        if (column.fields.length == 0) {
            column.fields = new String[]{"id"};
        }
        return column;
    }

    private static String stripId(String name) {
        return name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
    }

    private static List<String> splitSelect(String selectFields) {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (char c : selectFields.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                items.add(item.toString().trim());
                item.setLength(0);
            } else {
                item.append(c);
            }
        }
        if (item.toString().trim().length() > 0) {
            items.add(item.toString().trim());
        }
        return items;
    }

    /** A column: the entry path it lives in and the fields read from that row. */
    private static class Column {
        String entry;
        String[] fields;

        /** A basedata column reads as its id: 0 in a result, null in a filter when empty. */
        Object read(Map<String, DynamicObject> row, boolean result) {
            Object value = row.get(entry);
            for (int i = 0; i < fields.length && value != null; i++) {
                DynamicObject object = (DynamicObject) value;
                String field = fields[i];
                IDataEntityProperty property = object.getDataEntityType().getProperty(stripId(field));
                if (property instanceof BasedataProp && (i == fields.length - 1 || !field.equals(property.getName()))) {
                    Object id = DynamicObject.refIdOf(object.getRaw(property.getName()));
                    boolean empty = Long.valueOf(0L).equals(id) || "".equals(id);
                    return empty ? (result ? 0L : null) : id;
                }
                value = object.get(field);
            }
            return value;
        }
    }
}
