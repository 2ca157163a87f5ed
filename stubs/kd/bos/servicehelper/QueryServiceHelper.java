// Stand-in for the host platform's kd.bos.servicehelper.QueryServiceHelper: plain queries over the
// in-memory database; each result row holds the selected columns under their aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.HostDatabase;
import kd.bos.db.HostQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = HostQuery.select(entityName, selectFields, filters, names);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, "object"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] values : rows) {
            DynamicObject row = result.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(names.get(i), values[i]);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return HostDatabase.get().find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !HostQuery.load(entityName, filters).isEmpty();
    }

    /**
     * algoKey and orderBys are not used here, so the DataSet keeps the order of the in-memory
     * query, whereas the platform sorts the rows by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = HostQuery.select(entityName, selectFields, filters, names);
        return new DataSet(names, rows);
    }
}
