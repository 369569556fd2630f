// Stand-in for the platform type kd.bos.dataentity.TypesContainer: not the real platform, only what the general ledger calls.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Loads classes by name and makes (singleton) instances of them. */
public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        return TYPES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n, true, Thread.currentThread().getContextClassLoader() == null
                        ? TypesContainer.class.getClassLoader() : Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found: " + n, e);
            }
        });
    }

    public static <T> T createInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, n -> createInstance(getOrRegister(n)));
    }
}
