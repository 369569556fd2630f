// Stand-in for the platform type kd.bos.entity.datamodel.TableValueSetter: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public TableValueSetter(String... fieldNames) {
        for (String f : fieldNames) {
            fields.put(f, new ArrayList<>());
        }
    }

    /** The field names, in the order they were added. */
    public List<String> getFields() {
        return new ArrayList<>(fields.keySet());
    }

    public void addField(String name, Object... values) {
        List<Object> col = fields.computeIfAbsent(name, k -> new ArrayList<>());
        for (Object v : values) {
            col.add(v);
        }
    }

    /** A row of values for the first fields, in order; the other fields' values are added with addField. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> col : fields.values()) {
            if (i >= values.length) {
                break;
            }
            col.add(values[i++]);
        }
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : fields.values()) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    public Object get(String name, int row) {
        List<Object> col = fields.get(name);
        return col == null || row >= col.size() ? null : col.get(row);
    }

    public void set(String name, Object value, int row) {
        List<Object> col = fields.computeIfAbsent(name, k -> new ArrayList<>());
        while (col.size() <= row) {
            col.add(null);
        }
        col.set(row, value);
    }

    public void clear() {
        fields.values().forEach(List::clear);
    }
}
