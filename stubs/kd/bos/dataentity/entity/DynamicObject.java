// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a data entity whose
// values are read and written by property name. A basedata property "x" also answers "x_id"; a
// basedata value read from the database is loaded when it is first asked for.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.HostDatabase;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A basedata value known by its id only, loaded from the database when it is read. */
    public static final class Ref implements Serializable {
        final Object id;

        public Ref(Object id) {
            this.id = id;
        }

        public Object getId() {
            return id;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getItemType()));
            } else {
                values.put(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            BasedataProp refProperty = refIdProperty(name);
            return refIdOf(values.get(refProperty.getName()));
        }
        Object value = values.get(name);
        if (value instanceof Ref) {
            DynamicObject loaded = HostDatabase.get().find(((BasedataProp) property).getBaseEntityId(), ((Ref) value).id);
            if (loaded == null) {
                return null;
            }
            values.put(name, loaded);
            return loaded;
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            BasedataProp refProperty = refIdProperty(name);
            boolean empty = value == null || "".equals(value) || "0".equals(value.toString());
            values.put(refProperty.getName(), empty ? null : new Ref(value));
        } else if (property instanceof BasedataProp || property instanceof EntryProp) {
            values.put(name, value);
        } else {
            values.put(name, ((DynamicProperty) property).convert(value));
        }
    }

    /** The stored value as it is, without loading a basedata value known by its id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private BasedataProp refIdProperty(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof BasedataProp) {
                return (BasedataProp) property;
            }
        }
        throw new IllegalArgumentException("实体" + type.getName() + "中不存在属性" + name);
    }

    /** The id of a basedata value, 0 when empty. */
    public static Object refIdOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Ref) {
            return ((Ref) value).id;
        }
        return value == null ? 0L : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
