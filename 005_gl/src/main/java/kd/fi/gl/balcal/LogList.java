/*
 * Merges balance changes per key through the key's equals and hashCode. It keeps keys in
 * first-insert order because it uses a LinkedHashMap.
 */
package kd.fi.gl.balcal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects balance changes by key: a second change for the same key is merged into the first.
 */
public class LogList<K extends Key> {

    private final Map<K, Log> data = new LinkedHashMap<>(64);

    public void add(K key, Log log) {
        Log old = data.get(key);
        if (old == null) {
            // The first Log for a key is stored as the same object. Later merges call add on it,
            // so the caller's object changes.
            data.put(key, log);
        } else {
            old.add(log);
        }
    }

    public void add(LogList<K> other) {
        if (other == null) {
            // A null list is ignored.
            return;
        }
        for (Map.Entry<K, Log> entry : other.data.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
    }

    public Map<K, Log> getData() {
        // Returns the live map, so changes made through it change this list.
        return data;
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void clear() {
        data.clear();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
