// Stand-in for the platform type kd.bos.entity.list.SummaryResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import java.math.BigDecimal;
import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult implements java.io.Serializable {
    private String fieldName;
    private BigDecimal result = BigDecimal.ZERO;
    private int summaryType;
    private NumberPrecision numberPrecision;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public BigDecimal getResult() { return result; }
    public void setResult(BigDecimal result) { this.result = result; }
    public int getSummaryType() { return summaryType; }
    public void setSummaryType(int summaryType) { this.summaryType = summaryType; }
    public NumberPrecision getNumberPrecision() { return numberPrecision; }
    public void setNumberPrecision(NumberPrecision numberPrecision) { this.numberPrecision = numberPrecision; }

    public SummaryResult() {
    }

    public SummaryResult(String fieldName, BigDecimal result, int summaryType) {
        this.fieldName = fieldName;
        this.result = result;
        this.summaryType = summaryType;
    }

    public void addResult(BigDecimal value) {
        if (value != null) {
            result = result == null ? value : result.add(value);
        }
    }
}
