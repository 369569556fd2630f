// Stand-in for the platform type kd.bos.olap.common.PropertyBag: not the real platform, only what the general ledger calls.
package kd.bos.olap.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public Map<String, String> toMap() {
        return values;
    }
}
