// Stand-in for the host platform's data model of a form: a plain model over one data entity. A
// basedata field set by its id gets the referenced object loaded from the database.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataEntityModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DataEntityModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        set(dataEntity, key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        set(entryRow(key, rowIndex), key, value);
    }

    private DynamicObject entryRow(String key, int rowIndex) {
        IDataEntityProperty property = ((MainEntityType) dataEntity.getDataEntityType()).findProperty(key);
        return dataEntity.getDynamicObjectCollection(property.getParent().getName()).get(rowIndex);
    }

    private static void set(DynamicObject row, String key, Object value) {
        IDataEntityProperty property = row.getDataEntityType().getProperty(key);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) property).getBaseEntityId());
        }
        row.set(key, value);
    }
}
