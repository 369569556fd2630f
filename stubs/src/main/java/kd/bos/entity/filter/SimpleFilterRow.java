// Stand-in for the platform type kd.bos.entity.filter.SimpleFilterRow: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements java.io.Serializable {
    private String fieldName;
    private String compareType = "=";
    private List<Object> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "0";

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public List<Object> getValue() { return value; }
    public void setValue(List<Object> value) { this.value = value; }
    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }

    public SimpleFilterRow() {
    }
}
