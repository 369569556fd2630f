/*
 * Reads a DynamicObject's property values by name. The constructor maps each property name of the
 * object's type to its ordinal, and each lookup turns a name into that ordinal, reads the value
 * once and caches it by name. Names already read are then served from the cache, so later changes
 * to the object are not seen for them.
 */
package kd.fi.gl.wrap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public class DynPropertyWrapper {
    private DynamicObject dynamicObject;
    private Map<String, Integer> propertyNameToIndexMap;
    /**
     * Per-name cache of values already read, filled only by getValueByPropertyName.
     */
    private Map<String, Object> propertyNameToValueMap;

    @SdkDeprecated
    public DynPropertyWrapper(DynamicObject accountDyn) {
        this.dynamicObject = accountDyn;
        propertyNameToIndexMap = new HashMap<>(8);
        this.dynamicObject.getDynamicObjectType().getProperties()
                .forEach(property -> propertyNameToIndexMap.put(property.getName(), property.getOrdinal()));
        propertyNameToValueMap = new HashMap<>(8);
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getPropertyIndex(String propertyName) {
        // Unknown names give -1, the value that getValueByPropertyName tests for.
        return propertyNameToIndexMap.getOrDefault(propertyName, -1);
    }

    /**
     * 对外接口，通过动态对象属性名，取动态对象的属性值。
     */
    @SdkDeprecated
    public Object getValueByPropertyName(String propertyName) {
        // containsKey rather than a null check, so a cached null is returned without reading the
        // object again.
        if (propertyNameToValueMap.containsKey(propertyName)) {
            return propertyNameToValueMap.get(propertyName);
        }
        int propertyIndex = this.getPropertyIndex(propertyName);
        if (propertyIndex != -1) {
            Object value = this.dynamicObject.get(propertyIndex);
            propertyNameToValueMap.put(propertyName, value);
            return value;
        } else {
            // Unknown names throw with a localized message naming the property, and nothing is
            // cached for them.
            throw new KDBizException(String.format(ResManager.loadKDString("当前动态对象不存在%s属性。", "AccountProperty_0", "fi-gl-common", new Object[0]), propertyName));
        }
    }
}
