/*
 * Null-tolerant helpers for reading and writing DynamicObject fields, plus small array and list
 * converters. Nearly every getter applies the same three checks: the item is not null, its type
 * declares the key, and the stored value is not null. When any check fails it returns a default
 * instead of throwing: 0, 0L, "", false, BigDecimal.ZERO or null. getPkValue builds on get to
 * resolve a reference field to a numeric id. The two setBaseDataByPkValue overloads write such ids
 * back into an IDataModel and clear the field when the id is 0 or missing.
 */
package kd.bos.ext.occ.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {

    /**
     * Writes the raw key column, so a name of "customer" sets the field "customer_id".
     */
    public static void setDynamicObjectLPkValue(DynamicObject data, String name, long pkValue) {
        data.set(String.join("_", name, "id"), pkValue);
    }

    /**
     * The returned object is loaded with only its id field, matched on the "number" property.
     */
    public static DynamicObject getDynamicObjectByNumber(String easnumber, String entityName) {
        return BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("number", "=", easnumber).toArray());
    }

    public static DynamicObject getDynamicObjectById(Object id, String entityName) {
        return BusinessDataServiceHelper.loadSingle(id, entityName, "id");
    }

    public static int getInt(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getInt(key);
        }
        return 0;
    }

    public static long getLong(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getLong(key);
        }
        return 0L;
    }

    /**
     * Returns a boxed id only when it is positive, so a reference whose id resolves to 0 yields
     * null rather than 0.
     */
    public static Object getObjectLong(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            long id = getPkValue(item, key);
            return id > 0L ? id : null;
        }
        return null;
    }

    /**
     * The id is resolved in order: a referenced DynamicObject gives its "id"; a Long or String
     * value is parsed, and a non-numeric string throws; otherwise, if the key is declared, the
     * "key_id" column is read. For example, key "org" holding null reads "org_id".
     */
    public static long getPkValue(DynamicObject item, String key) {
        Object o = get(item, key);
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getLong("id");
        } else if (o instanceof Long || o instanceof String) {
            return Long.parseLong(o.toString());
        }
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key)) {
            return item.getLong(String.join("_", key, "id"));
        }
        return 0;

    }

    /**
     * Reads the item's own "id" and gives 0 when the item or the value is missing.
     */
    public static long getPkValue(DynamicObject item) {
        return getLong(item, "id");
    }

    /**
     * Returns "" when the reference is absent, because getString treats a null item as empty.
     */
    public static  String getStrPkValue(DynamicObject item, String key) {
        return getStrPkValue(getDynamicObject(item, key));
    }

    public static  String getStrPkValue(DynamicObject item) {
        return getString(item, "id");
    }


    /**
     * Callers get "" rather than null for a missing item, key or value.
     */
    public static String getString(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getString(key);
        }
        return "";
    }

    public static DynamicObject getDynamicObject(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getDynamicObject(key);
        }
        return null;
    }

    public static BigDecimal getBigDecimal(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getBigDecimal(key);
        }
        return BigDecimal.ZERO;
    }

    /**
     * The shared lookup used by getPkValue; it returns null for every failed check.
     */
    public static Object get(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.get(key);
        }
        return null;
    }

    public static boolean getBoolean(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getBoolean(key);
        }
        return false;
    }

    public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject item, String key) {
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.get(key) != null) {
            return item.getDynamicObjectCollection(key);
        }
        return null;
    }

    public static Date getDate(DynamicObject item, String key) {
        // This one checks getDate(key) rather than get(key) before returning the value.
        if (item != null && item.getDynamicObjectType().getProperties().containsKey(key) && item.getDate(key) != null) {
            return item.getDate(key);
        }
        return null;
    }

    /**
     * Checks only that the type declares the key; the value may still be null.
     */
    public static  boolean contain(DynamicObject obj, String key) {
        return obj != null && obj.getDynamicObjectType().getProperties().containsKey(key);
    }

    /**
     * Each primary key is cast to Long, so a collection whose keys are not Long throws
     * ClassCastException. An empty or null collection gets a fresh empty list.
     */
    public static List<Long> getIdList(DynamicObjectCollection collection) {
        List<Long> idList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(collection)) {
            return collection.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        }
        return idList;
    }

    public static List<DynamicObject> convertDynamicObjList(ExtendedDataEntity[] datas) {
        if (datas == null || datas.length == 0) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> list = new ArrayList<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            list.add(data.getDataEntity());
        }
        return list;
    }

    /**
     * Delegates to convertDynamicObjList, so each element is the wrapped data entity.
     */
    public static DynamicObject[] convertArrays(ExtendedDataEntity[] datas) {
        if (datas == null || datas.length == 0) {
            return new DynamicObject[0];
        }
        List<DynamicObject> list = convertDynamicObjList(datas);
        return list.toArray(new DynamicObject[list.size()]);
    }

    /**
     * Copies the array element by element into a new list sized to the array.
     */
    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> list = new ArrayList<>(datas.length);
        for (DynamicObject dynObj : datas) {
            list.add(dynObj);
        }
        return list;
    }

    /**
     * The value's text is trimmed and parsed, so " 123 " sets 123L. Both "0" and null clear the
     * field, and non-numeric text throws NumberFormatException.
     */
    public static void setBaseDataByPkValue(IDataModel model, String key, Object pkValue) {
        if (pkValue != null) {
            long pkId = Long.parseLong(pkValue.toString().trim());
            if (pkId != 0) {
                model.setValue(key, Long.valueOf(pkId));
            } else {
                model.setValue(key, null);
            }
        } else {
            model.setValue(key, null);
        }
    }

    /**
     * Same rule as the overload above, applied to the entry row at index.
     */
    public static void setBaseDataByPkValue(IDataModel model, String key, Object pkValue, int index) {
        if (pkValue != null) {
            long pkId = Long.parseLong(pkValue.toString().trim());
            if (pkId != 0) {
                model.setValue(key, Long.valueOf(pkId), index);
            } else {
                model.setValue(key, null, index);
            }
        } else {
            model.setValue(key, null, index);
        }
    }
}
