// Stand-in for the platform type kd.bos.cache.DistributeSessionlessCache: not the real platform, only what the general ledger calls.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A distributed cache stand-in: a plain map (values keep no expiry). */
public class DistributeSessionlessCache {
    private final Map<String, Object> map = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public String get(String type, String key) {
        Map<String, String> hash = hash(type, false);
        return hash == null ? null : hash.get(key);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> hash = hash(type, false);
        return hash == null ? new LinkedHashMap<>() : new LinkedHashMap<>(hash);
    }

    public void put(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * The timeout is ignored in this stub, so the value stays until it is removed, whereas the
     * platform's distributed cache lets the key expire after that many seconds.
     */
    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public void put(String type, String key, String value) {
        hash(type, true).put(key, value);
    }

    public void put(String type, Map<String, String> values) {
        hash(type, true).putAll(values);
    }

    /**
     * The timeout is ignored here as well: the hash under this type never expires in this stub,
     * unlike the platform's cache.
     */
    public void put(String type, Map<String, String> values, int timeoutSeconds) {
        put(type, values);
    }

    public void addList(String key, String... values) {
        list(key).addAll(Arrays.asList(values));
    }

    public void addList(String key, String value) {
        list(key).add(value);
    }

    public String[] getList(String key) {
        Object v = map.get(key);
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            synchronized (l) {
                return l.toArray(new String[0]);
            }
        }
        return new String[0];
    }

    public boolean contains(String key) {
        return map.containsKey(key);
    }

    public boolean contains(String type, String key) {
        Map<String, String> hash = hash(type, false);
        return hash != null && hash.containsKey(key);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void remove(String type, String key) {
        Map<String, String> hash = hash(type, false);
        if (hash != null) {
            hash.remove(key);
        }
    }

    public void expireAfter(String key, int seconds) {
        // no expiry in the stand-in
    }

    public long inc(String key) {
        synchronized (map) {
            Object v = map.get(key);
            long n = v == null ? 1L : Long.parseLong(String.valueOf(v)) + 1L;
            map.put(key, String.valueOf(n));
            return n;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> hash(String type, boolean create) {
        Object v = map.get(type);
        if (v instanceof Map) {
            return (Map<String, String>) v;
        }
        if (!create) {
            return null;
        }
        return (Map<String, String>) map.computeIfAbsent(type, k -> new ConcurrentHashMap<String, String>());
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        return (List<String>) map.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new ArrayList<String>()));
    }
}
