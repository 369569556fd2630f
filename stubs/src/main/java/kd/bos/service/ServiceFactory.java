// Stand-in for the platform type kd.bos.service.ServiceFactory: not the real platform, only what the general ledger calls.
package kd.bos.service;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service lookup: a service a run registers, else a concrete class itself, else the implementation class named
 * after the interface with "Impl" appended (same package).
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(kd.bos.coderule.api.ICodeRuleService.class, new kd.bos.coderule.service.CodeRuleServiceImp());
    }

    public static <T> void register(Class<T> type, T impl) {
        SERVICES.put(type, impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s != null) {
            return (T) s;
        }
        try {
            Class<?> impl = type;
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                impl = Class.forName(type.getName() + "Impl");
            }
            T created = (T) impl.getDeclaredConstructor().newInstance();
            SERVICES.putIfAbsent(type, created);
            return (T) SERVICES.get(type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service registered for " + type.getName(), e);
        }
    }
}
