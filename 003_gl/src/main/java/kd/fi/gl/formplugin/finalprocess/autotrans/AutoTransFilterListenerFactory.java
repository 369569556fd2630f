/*
 * Holds one filter listener per field key in a concurrent map, with the account filter registered
 * when the class loads. A later registration for the same key replaces the earlier one, and null
 * listeners are ignored.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class AutoTransFilterListenerFactory {

    private static final Map<String, IEditFilterListener> FACTORY;

    static {
        FACTORY = new ConcurrentHashMap<>(4);
        register(new AutoTransAccFilter());
    }

    public static void register(IEditFilterListener filterListener) {
        if (filterListener == null) {
            return;
        }
        FACTORY.put(filterListener.filterField(), filterListener);
    }

    public static Optional<IEditFilterListener> get(String changedField) {
        return Optional.ofNullable(FACTORY.get(changedField));
    }
}
