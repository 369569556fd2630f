// Stand-in only (no such platform type here): the registry behind EntityMetadataCache.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.Operations;

public class EntityMetadataProvider {
    private final Map<String, MainEntityType> types = new ConcurrentHashMap<>();
    private final Map<String, Operations> operations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> operates = new ConcurrentHashMap<>();

    public void register(MainEntityType type) {
        types.put(type.getName(), type);
    }

    /**
     * The registered type, else the registered type of the entity whose table it is bound to (a form over the voucher
     * has the voucher's fields), else a type of that name with the primary key and reference fields its table names (as
     * the platform's metadata types them).
     */
    public MainEntityType getDataEntityType(String name) {
        MainEntityType type = types.get(name);
        String owner = type == null && name != null ? kd.bos.orm.ORM.storeTableOwner(name) : null;
        if (owner != null && !owner.equalsIgnoreCase(name) && types.containsKey(owner)) {
            return types.get(owner);
        }
        if (type == null) {
            type = new MainEntityType(name);
            MainEntityType known = types.putIfAbsent(name, type);
            if (known != null) {
                return known;
            }
            kd.bos.orm.ORM.storeTypeReferences(type);
        }
        return type;
    }

    public void registerOperations(String entity, Operations ops) {
        operations.put(entity, ops);
    }

    public Operations getDataEntityOperations(String entity) {
        return operations.get(entity);
    }

    public void registerOperate(String entity, String operateKey, Map<String, Object> meta) {
        operates.computeIfAbsent(entity, k -> new HashMap<>()).put(operateKey, meta);
    }

    public Map<String, Object> getDataEntityOperate(String entity, String operateKey) {
        Map<String, Map<String, Object>> ops = operates.get(entity);
        return ops == null ? null : ops.get(operateKey);
    }
}
