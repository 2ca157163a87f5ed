// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes the
// matching rows from the in-memory database.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.HostDatabase;
import kd.bos.db.HostQuery;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> objects = HostQuery.load(entityName, filters);
        for (DynamicObject object : objects) {
            HostDatabase.get().delete(entityName, object.getPkValue());
        }
        return objects.size();
    }
}
