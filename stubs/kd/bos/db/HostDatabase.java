// Stand-in for the host platform's database: the rows of every entity, kept in memory. A row is
// stored as a map of column values (a basedata column as the referenced id, an entry as a list of
// row maps). Writes made inside a transaction (kd.bos.db.tx.TX) are undone unless it commits.
package kd.bos.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class HostDatabase {
    private static final HostDatabase INSTANCE = new HostDatabase();
    /** The host's table of entity objects, answered from the schemas. */
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private final Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(100000);

    public static HostDatabase get() {
        return INSTANCE;
    }

    private long newId() {
        return ids.incrementAndGet();
    }

    /** Every stored object of the entity, in the order they were first saved. */
    public synchronized List<DynamicObject> all(String entityKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : table(entityKey).values()) {
            objects.add(toObject(type, row));
        }
        return objects;
    }

    public synchronized DynamicObject find(String entityKey, Object id) {
        if (id == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        Map<String, Object> row = table(entityKey).get(normalizeId(entityKey, id));
        if (row == null && ENTITY_OBJECT.equals(entityKey) && EntityMetadataCache.exists(id.toString())) {
            row = new HashMap<>();
            row.put("id", id.toString());
            row.put("number", id.toString());
            row.put("name", EntityMetadataCache.getDataEntityType(id.toString()).getDisplayName());
        }
        return row == null ? null : toObject(type, row);
    }

    /** Stores the objects; new objects and entry rows get their ids here. */
    public synchronized void save(DynamicObject object) {
        assignIds(object);
        String entityKey = object.getDataEntityType().getName();
        Map<String, Object> row = toRow(object);
        Map<Object, Map<String, Object>> table = table(entityKey);
        TX.logChange(entityKey, row.get("id"), table.get(row.get("id")));
        table.put(row.get("id"), row);
    }

    public synchronized void delete(String entityKey, Object id) {
        Map<Object, Map<String, Object>> table = table(entityKey);
        if (table.containsKey(id)) {
            TX.logChange(entityKey, id, table.remove(id));
        }
    }

    /** Puts a row back as it was before a change (null: the row did not exist). */
    public synchronized void restore(String entityKey, Object id, Map<String, Object> row) {
        if (row == null) {
            table(entityKey).remove(id);
        } else {
            table(entityKey).put(id, row);
        }
    }

    /** Forgets every row (for a fresh start of a test or an example run). */
    public synchronized void clear() {
        tables.clear();
    }

    private Map<Object, Map<String, Object>> table(String entityKey) {
        return tables.computeIfAbsent(entityKey, k -> new LinkedHashMap<>());
    }

    private void assignIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            object.set("id", newId());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject entryRow : (DynamicObjectCollection) object.get(property.getName())) {
                    entryRow.set("seq", seq++);
                    assignIds(entryRow);
                }
            }
        }
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new HashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) object.get(name)) {
                    entryRows.add(toRow(entryRow));
                }
                row.put(name, entryRows);
            } else if (property instanceof BasedataProp) {
                Object id = DynamicObject.refIdOf(object.getRaw(name));
                boolean empty = Long.valueOf(0L).equals(id) || "".equals(id) || "0".equals(id);
                row.put(name, empty ? null : normalizeId(((BasedataProp) property).getBaseEntityId(), id));
            } else {
                row.put(name, object.getRaw(name));
            }
        }
        return row;
    }

    /** An id in the type of the entity's primary key: text, or a long (null when it is not one). */
    private static Object normalizeId(String entityKey, Object id) {
        if ("text".equals(((DynamicProperty) EntityMetadataCache.getDataEntityType(entityKey).getProperty("id")).getType())) {
            return id.toString();
        }
        String text = id.toString().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject object = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            Object value = row.get(name);
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(name);
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                    entryRows.add(toObject(((EntryProp) property).getItemType(), entryRow));
                }
            } else if (property instanceof BasedataProp) {
                object.set(name, value == null ? null : new DynamicObject.Ref(value));
            } else if (value != null) {
                object.set(name, value);
            }
        }
        return object;
    }
}
