// Stand-in for the host platform's kd.bos.entity.ExtendedDataEntitySet: data entities grouped by
// entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    /** The host adds data entities under their entity key. */
    public void add(String entityKey, DynamicObject... dataEntities) {
        List<ExtendedDataEntity> list = entities.computeIfAbsent(entityKey, k -> new ArrayList<>());
        for (DynamicObject dataEntity : dataEntities) {
            list.add(new ExtendedDataEntity(dataEntity));
        }
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
