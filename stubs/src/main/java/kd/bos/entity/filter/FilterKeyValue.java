// Stand-in for the platform type kd.bos.entity.filter.FilterKeyValue: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValue implements java.io.Serializable {
    private String key;
    private List<Object> value = new ArrayList<>();

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public List<Object> getValue() { return value; }
    public void setValue(List<Object> value) { this.value = value; }

    public FilterKeyValue() {
    }
}
