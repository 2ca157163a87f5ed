// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a simple
// value property (text, long, int, decimal, boolean, date) that converts what is set to its type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private final String name;
    private final String type;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getType() {
        return type;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        switch (type) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return false;
            default:
                return null;
        }
    }

    /** Converts a value to this property's type, as the host does when a value is set. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        String text = value.toString().trim();
        switch (type) {
            case "text":
                return value.toString();
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : new Date(Long.parseLong(text));
            default:
                return value;
        }
    }
}
