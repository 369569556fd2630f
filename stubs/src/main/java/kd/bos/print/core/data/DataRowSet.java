// Stand-in for the platform type kd.bos.print.core.data.DataRowSet: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

/** One printed row: fields by key. */
public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public void add(String key, Field field) {
        fields.put(key, field);
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public CollectionField getCollectionField(String key) {
        Field f = fields.get(key);
        return f instanceof CollectionField ? (CollectionField) f : null;
    }

    public boolean containerKey(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public DataRowSet deepCopy() {
        DataRowSet copy = new DataRowSet();
        fields.forEach((k, f) -> copy.put(k, f == null ? null : f.copy()));
        return copy;
    }
}
