// Stand-in for the platform type kd.bos.util.ConfigurationUtil: not the real platform, only what the general ledger calls.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Configuration read from system properties; a run may change values with setProperty, which notifies observers. */
public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static String getString(String key, String def) {
        return System.getProperty(key, def);
    }

    public static int getInteger(String key, int def) {
        String v = System.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLong(String key, long def) {
        String v = System.getProperty(key);
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        String v = System.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void observeInteger(String key, int def, Consumer<Integer> consumer) {
        consumer.accept(getInteger(key, def));
        observeChange(key, (k, v) -> {
            int n = def;
            try {
                n = v == null ? def : Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                n = def;
            }
            consumer.accept(n);
        });
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        for (ConfigurationChangeListener l : LISTENERS.getOrDefault(key, java.util.Collections.emptyList())) {
            l.onChange(key, value);
        }
    }
}
