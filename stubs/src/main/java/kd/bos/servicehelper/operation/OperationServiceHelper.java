// Stand-in for the platform type kd.bos.servicehelper.operation.OperationServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.OpBizRule;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.StoreSupport;

/**
 * Runs an entity operation: the operation plug-ins and validators a run registers for (entity, operation) — or
 * names in the operation metadata under "plugins" — around the operation's own work. Standard work: save stores the objects,
 * delete removes them (an operation of another key does the work of its metadata's "type"), submit/audit/unsubmit/unaudit/cancel store them with the status the operation runner
 * set before beginOperationTransaction, anticancel/post/antipost store what their plug-ins set, enable/disable store
 * base data with its enable field "1" or "0", a status change (metadata {"type":"statusconvert","field":...,"value":...})
 * stores them with that field set to that value; other
 * operations have no work of their own beyond their plug-ins.
 */
public class OperationServiceHelper {
    private static final Map<String, List<Class<? extends AbstractOperationServicePlugIn>>> PLUGINS = new ConcurrentHashMap<>();

    private static final Map<String, List<Class<? extends AbstractValidator>>> VALIDATORS = new ConcurrentHashMap<>();

    private static final Map<String, Class<? extends EntityOperateService>> SERVICES = new ConcurrentHashMap<>();

    /** The operation service the operation's metadata names: it runs the operation in place of the standard work. */
    public static void registerService(String entityName, String operationKey, Class<? extends EntityOperateService> service) {
        SERVICES.put(entityName + "|" + operationKey, service);
    }

    public static void registerPlugIn(String entityName, String operationKey, Class<? extends AbstractOperationServicePlugIn> plugIn) {
        PLUGINS.computeIfAbsent(entityName + "|" + operationKey, k -> new CopyOnWriteArrayList<>()).add(plugIn);
    }

    /** A validator the operation's metadata names: added to the operation's validators on each run. */
    public static void registerValidator(String entityName, String operationKey, Class<? extends AbstractValidator> validator) {
        VALIDATORS.computeIfAbsent(entityName + "|" + operationKey, k -> new CopyOnWriteArrayList<>()).add(validator);
    }

    /** Whether a run wired plug-ins, validators or an operation service to the entity's operation. */
    public static boolean isWired(String entityName, String operationKey) {
        String key = entityName + "|" + operationKey;
        return PLUGINS.containsKey(key) || VALIDATORS.containsKey(key) || SERVICES.containsKey(key);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Class<? extends EntityOperateService> service = SERVICES.get(entityName + "|" + operationKey);
        if (service != null) {
            try {
                EntityOperateService s = service.getDeclaredConstructor().newInstance();
                s.setOption(option);
                s.initialize(type, operationKey, dataEntities);
                return s.execute();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation service " + service.getName(), e);
            }
        }
        OperationRunner runner = new OperationRunner(operationKey, type, option == null ? new OperateOption() : option);
        for (AbstractOperationServicePlugIn p : plugIns(entityName, operationKey)) {
            runner.addPlugIn(p);
        }
        for (Class<? extends AbstractValidator> c : VALIDATORS.getOrDefault(entityName + "|" + operationKey, new ArrayList<>())) {
            try {
                runner.addValidator(newValidator(c));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create validator " + c.getName(), e);
            }
        }
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        if (meta != null && meta.get("name") != null) { // the operation's name, as its metadata gives it (else its key)
            runner.setOperationName(meta.get("name").toString());
        }
        runner.setAction(action(meta != null && meta.get("type") != null ? meta.get("type").toString() : operationKey, entityName, meta));
        return runner.execute(dataEntities == null ? new DynamicObject[0] : dataEntities);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        if (pkIds instanceof DynamicObject[]) {
            return executeOperate(operationKey, entityName, (DynamicObject[]) pkIds, option);
        }
        Class<? extends EntityOperateService> service = SERVICES.get(entityName + "|" + operationKey);
        if (service != null) { // an operation service loads its data from the ids itself
            try {
                EntityOperateService s = service.getDeclaredConstructor().newInstance();
                s.setOption(option);
                s.initialize(EntityMetadataCache.getDataEntityType(entityName), operationKey, null);
                return s.excute(pkIds);
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
            }
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (DynamicObject o : StoreSupport.loadByIds(entityName, pkIds)) {
            objs.add(StoreSupport.copy(o));
        }
        return executeOperate(operationKey, entityName, objs.toArray(new DynamicObject[0]), option);
    }

    /** A validator that collects notes in a list its operation hands it (as the submit operation does) gets an empty one. */
    private static AbstractValidator newValidator(Class<? extends AbstractValidator> c) throws ReflectiveOperationException {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return c.getDeclaredConstructor(List.class).newInstance(new ArrayList<>());
        }
    }

    private static Consumer<DynamicObject[]> action(String operationKey, String entityName, Map<String, Object> meta) {
        String key = operationKey == null ? "" : operationKey.toLowerCase();
        switch (key) {
            case "save":
                return objs -> { // tree base data: masterid (its id) and longnumber (its parent's + "@" for gl_cashflowitem, else "_" + its number) filled where empty
                    for (DynamicObject o : objs) {
                        if (o.containsProperty("parent") && o.containsProperty("longnumber")) {
                            Object parent = o.get("parent"), master = o.get("masterid");
                            DynamicObject p = parent instanceof DynamicObject ? ORM.storeGet(entityName, ((DynamicObject) parent).getPkValue()) : null;
                            if (o.getString("longnumber") == null || o.getString("longnumber").isEmpty()) {
                                o.set("longnumber", (p == null ? "" : p.getString("longnumber") + ("gl_cashflowitem".equals(entityName) ? "@" : "_")) + o.getString("number"));
                            }
                            if (master == null || master instanceof Number && ((Number) master).longValue() == 0L) {
                                o.set("id", o.getLong("id") == 0L ? ID.genLongId() : o.getLong("id"));
                                o.set("masterid", o.getLong("id"));
                            }
                        }
                    }
                    SaveServiceHelper.save(objs);
                };
            case "delete":
                return objs -> {
                    for (DynamicObject o : objs) {
                        ORM.storeDelete(entityName, o.getPkValue());
                        ORM.storeDeleteTable(entityName, o.getPkValue());
                    }
                };
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
            case "cancel":
            case "anticancel":
            case "post":
            case "antipost":
                return SaveServiceHelper::save;
            case "enable":
            case "disable":
                return objs -> { // base data: its enable field becomes "1" or "0"
                    for (DynamicObject o : objs) {
                        o.set("enable", "enable".equals(key) ? "1" : "0");
                    }
                    SaveServiceHelper.save(objs);
                };
            case "statusconvert":
                return objs -> { // a status change its metadata names: its field takes its value
                    for (DynamicObject o : objs) {
                        o.set(String.valueOf(meta.get("field")), meta.get("value"));
                    }
                    SaveServiceHelper.save(objs);
                };
            default:
                return null;
        }
    }

    /** Stand-in only: new instances of the plug-ins wired to the operation (registered or named in its metadata). */
    public static List<AbstractOperationServicePlugIn> plugIns(String entityName, String operationKey) {
        List<AbstractOperationServicePlugIn> out = new ArrayList<>();
        for (Class<? extends AbstractOperationServicePlugIn> c : PLUGINS.getOrDefault(entityName + "|" + operationKey, new ArrayList<>())) {
            out.add(instantiate(c.getName()));
        }
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        Object names = meta == null ? null : meta.get("plugins");
        if (names instanceof Collection) {
            for (Object n : (Collection<?>) names) {
                Object cls = n instanceof Map ? ((Map<?, ?>) n).get("className") : n;
                if (cls != null) {
                    out.add(instantiate(cls.toString()));
                }
                Object rule = n instanceof Map ? ((Map<?, ?>) n).get("bizRule") : null; // a biz-rule action's rule
                if (rule != null && out.get(out.size() - 1) instanceof AbstractOpBizRuleAction) {
                    ((AbstractOpBizRuleAction) out.get(out.size() - 1)).setBizRule(JSON.parseObject(JSON.toJSONString(rule), OpBizRule.class));
                }
            }
        }
        return out;
    }

    private static AbstractOperationServicePlugIn instantiate(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + className, e);
        }
    }
}
