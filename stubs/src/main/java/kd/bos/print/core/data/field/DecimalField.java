// Stand-in for the platform type kd.bos.print.core.data.field.DecimalField: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends Field {
    private String symbol;
    private String code;

    public DecimalField() {
    }

    public DecimalField(BigDecimal value) {
        super(value);
    }

    @Override
    public BigDecimal getValue() {
        return (BigDecimal) value;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public DecimalField copy() {
        DecimalField f = new DecimalField(getValue());
        f.setSymbol(symbol);
        f.setCode(code);
        return f;
    }
}
