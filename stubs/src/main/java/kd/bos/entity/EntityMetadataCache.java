// Stand-in for the platform type kd.bos.entity.EntityMetadataCache: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {
    private static final EntityMetadataProvider PROVIDER = new EntityMetadataProvider();

    public static EntityMetadataProvider getProvider() {
        return PROVIDER;
    }

    /** Stand-in helper: a run registers the entity types it uses. */
    public static void register(MainEntityType type) {
        PROVIDER.register(type);
    }

    public static MainEntityType getDataEntityType(String name) {
        return PROVIDER.getDataEntityType(name);
    }

    public static MainEntityType getSubDataEntityType(String name, Collection<String> properties) {
        // Ignores properties and returns the full type, where the platform trims the type to them.
        return PROVIDER.getDataEntityType(name).getSubEntityType(properties);
    }

    public static Operations getDataEntityOperations(String name) {
        return PROVIDER.getDataEntityOperations(name);
    }

    public static Map<String, Object> getDataEntityOperate(String name, String operateKey) {
        return PROVIDER.getDataEntityOperate(name, operateKey);
    }

    public static AppInfo getAppInfo(String appId) {
        return AppMetadataCache.getAppInfoById(appId);
    }
}
