// Stand-in for the platform type kd.fi.bd.model.Context: not the real platform, only what the general ledger calls.
package kd.fi.bd.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bd.model.schema.property.Prop;

/** A named-value store that code passes along as shared context. */
public class Context implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values;

    public Context() {
        this.values = new LinkedHashMap<>();
    }

    public Context(Map<String, Object> source) {
        this.values = source == null ? new LinkedHashMap<>() : new LinkedHashMap<>(source);
    }

    public Context registerContext(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Context registerContext(Prop key, Object value) {
        return registerContext(key.toString(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T query(String key) {
        return (T) values.get(key);
    }

    public <T> T query(Prop key) {
        return query(key.toString());
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Context copy() {
        return new Context(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
