// Stand-in for the platform type kd.bos.servicehelper.DispatchServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.exception.BosErrorCode;

/**
 * A dispatched service call finds the service implementation by class name: a service a run registers under
 * "cloud.app.Service", else kd.&lt;cloud&gt;.&lt;app&gt;.service.&lt;Service&gt;Impl (or .mservice / .servicehelper),
 * then calls the public method of that name whose parameters accept the arguments.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloudId, String appId, String serviceName, Object impl) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = findService(cloudId, appId, serviceName);
        return (T) invoke(service, methodName, params == null ? new Object[0] : params);
    }

    public static <T> T invokeService(String factoryName, String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService(factoryName, appId, serviceName, methodName, params);
    }

    public static Object findService(String cloudId, String appId, String serviceName) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object s = SERVICES.get(key);
        if (s != null) {
            return s;
        }
        List<String> names = new ArrayList<>();
        String simple = Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        for (String sub : new String[] {"service", "mservice", "servicehelper", "service.impl", "mservice.impl", "service.dtxservice"}) {
            names.add("kd." + cloudId + "." + appId + "." + sub + "." + simple + "Impl");
            names.add("kd." + cloudId + "." + appId + "." + sub + "." + simple);
        }
        for (String name : names) {
            try {
                Class<?> c = Class.forName(name);
                if (c.isInterface()) {
                    continue;
                }
                Object created = c.getDeclaredConstructor().newInstance();
                SERVICES.putIfAbsent(key, created);
                return SERVICES.get(key);
            } catch (ClassNotFoundException e) {
                // try the next name
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.systemError, "cannot create service " + name);
            }
        }
        throw new KDException(BosErrorCode.systemError, "service not found: " + key);
    }

    static Object invoke(Object service, String methodName, Object[] args) {
        for (Method m : service.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || !accepts(m, args)) {
                continue;
            }
            try {
                Object[] callArgs = args;
                if (m.isVarArgs() && !(args.length == m.getParameterCount()
                        && (args[args.length - 1] == null || m.getParameterTypes()[args.length - 1].isInstance(args[args.length - 1])))) {
                    int fixed = m.getParameterCount() - 1;
                    callArgs = new Object[m.getParameterCount()];
                    System.arraycopy(args, 0, callArgs, 0, fixed);
                    Class<?> ct = m.getParameterTypes()[fixed].getComponentType();
                    Object rest = java.lang.reflect.Array.newInstance(ct, args.length - fixed);
                    for (int i = fixed; i < args.length; i++) {
                        java.lang.reflect.Array.set(rest, i - fixed, args[i]);
                    }
                    callArgs[fixed] = rest;
                }
                return m.invoke(service, callArgs);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new KDException(t, BosErrorCode.systemError, t.getMessage());
            } catch (IllegalAccessException e) {
                throw new KDException(e, BosErrorCode.systemError, e.getMessage());
            }
        }
        throw new KDException(BosErrorCode.systemError, "method not found: " + service.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        if (m.isVarArgs()) {
            if (args.length < types.length - 1) {
                return false;
            }
        } else if (types.length != args.length) {
            return false;
        }
        int n = m.isVarArgs() ? types.length - 1 : types.length;
        for (int i = 0; i < n; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
