// Stand-in for the platform type kd.bos.entity.filter.ControlFilter: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter implements java.io.Serializable {
    private String fieldName;
    private String compareType = "=";
    private List<Object> value = new ArrayList<>();

    public ControlFilter(String fieldName, String compareType, List<Object> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        this.value = value;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public List<Object> getValue() { return value; }
    public void setValue(List<Object> value) { this.value = value; }

    public ControlFilter() {
    }
}
