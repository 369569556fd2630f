// Stand-in for the platform type kd.bos.entity.datamodel.NumberPrecision: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import kd.bos.entity.format.FormatObject;

public class NumberPrecision implements java.io.Serializable {
    private int precision;
    private String sign;
    private boolean showSign;
    private BigDecimal result;
    private FormatObject formatObject;

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public boolean isShowSign() { return showSign; }
    public void setShowSign(boolean showSign) { this.showSign = showSign; }
    public BigDecimal getResult() { return result; }
    public void setResult(BigDecimal result) { this.result = result; }
    public FormatObject getFormatObject() { return formatObject; }
    public void setFormatObject(FormatObject formatObject) { this.formatObject = formatObject; }

    public NumberPrecision() {
    }

    public NumberPrecision(int precision, String sign, boolean showSign, BigDecimal result) {
        this(precision, sign, showSign, result, null);
    }

    public NumberPrecision(int precision, String sign, boolean showSign, BigDecimal result, FormatObject formatObject) {
        this.precision = precision;
        this.sign = sign;
        this.showSign = showSign;
        this.result = result;
        this.formatObject = formatObject;
    }

    /** The number at its precision (120.5 at 2: "120.50"), as an export writes an amount. */
    @Override
    public String toString() {
        return result == null ? "" : result.setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
