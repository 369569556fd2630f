/*
 * Scans an entity's metadata once, when the object is built, and keeps the properties whose name
 * has an underscore after its first character, in metadata order. getExtFields returns that map
 * itself, not a copy.
 */
package kd.fi.gl.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体的扩展字段：二次开发扩展的字段以开发商标识加下划线命名（如 kdec_note），标准字段不含下划线
 */
public class ExtFields {

    private final Map<String, IDataEntityProperty> extFields = new LinkedHashMap<>();

    public ExtFields(String entityName) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            String name = property.getName();
            // indexOf > 0 rejects a name that starts with an underscore.
            if (name != null && name.indexOf('_') > 0) {
                extFields.put(name, property);
            }
        }
    }

    public Map<String, IDataEntityProperty> getExtFields() {
        return extFields;
    }
}
