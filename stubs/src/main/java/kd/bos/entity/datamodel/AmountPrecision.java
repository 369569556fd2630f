// Stand-in for the platform type kd.bos.entity.datamodel.AmountPrecision: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;

public class AmountPrecision extends NumberPrecision {
    public AmountPrecision() {
    }

    public AmountPrecision(int precision, String sign, boolean showSign, BigDecimal result, FormatObject formatObject) {
        super(precision, sign, showSign, result, formatObject);
    }

    public String getFmtString() {
        BigDecimal v = getResult() == null ? BigDecimal.ZERO : getResult();
        FormatObject fo = getFormatObject() == null ? new FormatObject() : getFormatObject();
        fo.getCurrencyFormat().setMinimumFractionDigits(getPrecision());
        fo.getCurrencyFormat().setCurrencySymbols(isShowSign() ? getSign() : null);
        return FormatFactory.get(FormatTypes.Currency).getFormat(fo).format(v);
    }
}
