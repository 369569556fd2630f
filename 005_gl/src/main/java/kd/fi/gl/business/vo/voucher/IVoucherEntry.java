/*
 * Reads and writes one voucher entry row, both through typed amount accessors and through raw
 * property keys.
 */
package kd.fi.gl.business.vo.voucher;

import java.math.BigDecimal;
import java.util.Date;

public interface IVoucherEntry {
    long getId();

    long getEntryId();

    int getSeq();

    long getCurrencyId();

    String getEntryDC();

    Date getBizDate();

    void setBizDate(Date bizDate);

    BigDecimal getDebitLocAmt();

    BigDecimal getDebitOriAmt();

    BigDecimal getCreditLocAmt();

    BigDecimal getCreditOriAmt();

    /**
     * An entry DC of "1", in any case, selects the debit side. Any other value, null included,
     * selects credit, so DC "1" with debit 100 and credit 0 yields 100.
     */
    default BigDecimal getLocAmt() {
        return "1".equalsIgnoreCase(this.getEntryDC()) ? this.getDebitLocAmt() : this.getCreditLocAmt();
    }

    default BigDecimal getOriAmt() {
        return "1".equalsIgnoreCase(this.getEntryDC()) ? this.getDebitOriAmt() : this.getCreditOriAmt();
    }

    BigDecimal getDebit(AmountField field);

    BigDecimal getCredit(AmountField field);

    Amount getAmount(AmountField field);

    BigDecimal getBigDecimal(String prop);

    Object get(String prop);

    void set(String prop, Object value);

    void setBigDecimal(String field, BigDecimal decimal);

}
