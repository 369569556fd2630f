// Stand-in for the platform type kd.bos.extplugin.PluginProxy: not the real platform, only what the general ledger calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Extension-point plug-ins: those a run registers for the point, else the default plug-in (if any). */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final T defaultPlugin;
    private final Class<T> type;
    private final String point;

    private PluginProxy(T defaultPlugin, Class<T> type, String point) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.point = point;
    }

    public static void register(String point, Object plugin) {
        REGISTERED.computeIfAbsent(point, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clear(String point) {
        REGISTERED.remove(point);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>(null, type, point);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point) {
        return new PluginProxy<>(defaultPlugin, type, point);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, point);
    }

    public List<T> getPlugins() {
        List<T> result = new ArrayList<>();
        for (Object p : REGISTERED.getOrDefault(point, new ArrayList<>())) {
            if (type.isInstance(p)) {
                result.add(type.cast(p));
            }
        }
        if (result.isEmpty() && defaultPlugin != null) {
            result.add(defaultPlugin);
        }
        return result;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : getPlugins()) {
            results.add(call.apply(p));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : getPlugins()) {
            R r = call.apply(p);
            if (r != null) {
                results.add(r);
            }
        }
        return results;
    }
}
