/*
 * Looks up display names and filter compare types of entity fields from the metadata cache,
 * caching display names per thread under a key built from entity and field.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.property.IFieldHandle;
import kd.fi.gl.cache.ThreadCacheKey;

public class MetadataUtil {

    public static String getDisplayName(String entity, String prop) {
        return (String)ThreadCache.get(ThreadCacheKey.buildDisplayNameCacheKey(entity, prop), () -> {
            IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity).getAllFields().get(prop);
            return property.getDisplayName().toString();
        });
    }

    public static List<CompareType> getCompareTypes(String entity, String prop) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity).getAllFields().get(prop);
        // Fields that do not implement IFieldHandle, including names with no matching field, get
        // an empty list.
        if (property instanceof IFieldHandle) {
            return ((IFieldHandle)property).getCompareTypes();
        } else {
            return new ArrayList<>(1);
        }
    }
}
