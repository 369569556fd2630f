// Stand-in for the platform type kd.bos.coderule.api.CodeRuleEntryInfo: not the real platform, only what the general ledger calls.
package kd.bos.coderule.api;

public class CodeRuleEntryInfo implements java.io.Serializable {
    private String attributeType;
    private String valueAtribute;
    private String format;
    private int length;
    private int seq;
    private boolean isSortItem;
    private String splitSign;

    public String getAttributeType() { return attributeType; }
    public void setAttributeType(String attributeType) { this.attributeType = attributeType; }
    public String getValueAtribute() { return valueAtribute; }
    public void setValueAtribute(String valueAtribute) { this.valueAtribute = valueAtribute; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public boolean isIsSortItem() { return isSortItem; }
    public void setIsSortItem(boolean isSortItem) { this.isSortItem = isSortItem; }

    public boolean getIsSortItem() { return isSortItem; }

    /** The rule row's separator (splitsignentry), put before this row's part of the number. */
    public String getSplitSign() { return splitSign; }
    public void setSplitSign(String splitSign) { this.splitSign = splitSign; }
}
