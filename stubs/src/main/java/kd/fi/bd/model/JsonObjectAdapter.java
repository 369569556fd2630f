// Stand-in for the platform type kd.fi.bd.model.JsonObjectAdapter: not the real platform, only what the general ledger calls.
package kd.fi.bd.model;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bd.model.schema.property.Prop;

/** A fastjson object with context-like put/get. */
public class JsonObjectAdapter {
    private final JSONObject source;

    public JsonObjectAdapter(JSONObject source) {
        this.source = source == null ? new JSONObject() : source;
    }

    public static JsonObjectAdapter getEmpty() {
        return new JsonObjectAdapter(new JSONObject());
    }

    public static JsonObjectAdapter fromJson(String json) {
        return new JsonObjectAdapter(json == null || json.isEmpty() ? new JSONObject() : JSON.parseObject(json));
    }

    public static JsonObjectAdapter fromMap(Map<String, Object> map) {
        return new JsonObjectAdapter(map == null ? new JSONObject() : new JSONObject(map));
    }

    public static JsonObjectAdapter fromContext(Context context) {
        return fromMap(context.getValues());
    }

    public JsonObjectAdapter registerContext(String key, Object value) {
        source.put(key, value);
        return this;
    }

    public JsonObjectAdapter registerContext(Prop key, Object value) {
        return registerContext(key.toString(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T query(String key) {
        return (T) source.get(key);
    }

    public <T> T query(Prop key) {
        return query(key.toString());
    }

    public JSONObject getSource() {
        return source;
    }

    public String toJsonStr() {
        return source.toJSONString();
    }

    @Override
    public String toString() {
        return toJsonStr();
    }
}
