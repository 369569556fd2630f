// Stand-in for the platform type kd.bos.coderule.api.ConditionEntryInfo: not the real platform, only what the general ledger calls.
package kd.bos.coderule.api;

public class ConditionEntryInfo implements java.io.Serializable {
    private String propertyKey;
    private String compareType;
    private String propertyValue;

    public String getPropertyKey() { return propertyKey; }
    public void setPropertyKey(String propertyKey) { this.propertyKey = propertyKey; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getPropertyValue() { return propertyValue; }
    public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
}
