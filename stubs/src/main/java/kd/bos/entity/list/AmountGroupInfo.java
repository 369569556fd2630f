// Stand-in for the platform type kd.bos.entity.list.AmountGroupInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

public class AmountGroupInfo implements java.io.Serializable {
    private Object groupValue;
    private String value;
    private String abbreviation;

    public Object getGroupValue() { return groupValue; }
    public void setGroupValue(Object groupValue) { this.groupValue = groupValue; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getAbbreviation() { return abbreviation; }
    public void setAbbreviation(String abbreviation) { this.abbreviation = abbreviation; }

    public AmountGroupInfo() {
    }

    public AmountGroupInfo(Object groupValue) {
        this.groupValue = groupValue;
    }
}
