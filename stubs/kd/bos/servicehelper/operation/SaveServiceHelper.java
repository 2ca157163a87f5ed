// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes data
// entities to the in-memory database; new objects and entry rows get their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            HostDatabase.get().save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
