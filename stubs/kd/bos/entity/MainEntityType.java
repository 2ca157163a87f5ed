// Stand-in for the host platform's kd.bos.entity.MainEntityType: an entity (bill or basedata) with
// its head fields, entries, sub entries and operations, as read from its schema.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final String displayName;
    private final List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** Finds a property of the head, of an entry or of a sub entry by its name. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty child : type.getProperties()) {
            if (child instanceof EntryProp) {
                IDataEntityProperty found = findProperty(((EntryProp) child).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
