// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: reads entity schemas from the
// classpath (schema/<entity>.json) and keeps them.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityKey) {
        MainEntityType type = TYPES.get(entityKey);
        if (type == null) {
            JSONObject schema = readSchema(entityKey);
            if (schema == null) {
                throw new IllegalArgumentException("实体" + entityKey + "的元数据不存在");
            }
            type = new MainEntityType(entityKey, schema.getString("name"));
            type.addProperty(new DynamicProperty("id", "string".equals(schema.getString("pk")) ? "text" : "long"));
            addProperties(type, schema);
            if (schema.containsKey("operations")) {
                for (Object op : schema.getJSONArray("operations")) {
                    type.getOperations().add((JSONObject) op);
                }
            }
            TYPES.put(entityKey, type);
        }
        return type;
    }

    /** Whether a schema of this entity is on the classpath. */
    public static boolean exists(String entityKey) {
        return TYPES.containsKey(entityKey) || readSchema(entityKey) != null;
    }

    /** The entity's operations, each with its "key", "type" and "name" (by language). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityKey) {
        return getDataEntityType(entityKey).getOperations();
    }

    private static void addProperties(DynamicObjectType type, JSONObject schema) {
        JSONObject fields = schema.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                String fieldType = fields.getString(name);
                if (fieldType.startsWith("basedata:")) {
                    type.addProperty(new BasedataProp(name, fieldType.substring("basedata:".length())));
                } else {
                    type.addProperty(new DynamicProperty(name, fieldType));
                }
            }
        }
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType entryType = type instanceof MainEntityType ? new EntryType(name) : new SubEntryType(name);
                entryType.setParent(type);
                entryType.addProperty(new DynamicProperty("id", "long"));
                entryType.addProperty(new DynamicProperty("seq", "int"));
                addProperties(entryType, entries.getJSONObject(name));
                type.addProperty(new EntryProp(name, entryType));
            }
        }
    }

    private static JSONObject readSchema(String entityKey) {
        // The platform builds entity types from its own form metadata, not from JSON files on the
        // classpath, so a schema missing here says nothing about the real entity.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("schema/" + entityKey + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField, Feature.AllowComment);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
