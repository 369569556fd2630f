/*
 * Adds access to the entry rows on top of the voucher header view: each row accessor takes the
 * entry row index. It also has getValue and setValue by property name, and one setValue overload
 * takes a row index.
 */
package kd.fi.gl.business.vo.voucher;

import java.math.BigDecimal;
import java.util.Date;

public interface IVoucherModel extends IVoucher {

    long getCurrencyId(int row);

    String getEntryDC(int row);

    Date getBizDate(int row);

    Date getExRateDate(int row);

    BigDecimal getDebitLocAmt(int row);

    BigDecimal getCreditLocAmt(int row);

    BigDecimal getDebitOriAmt(int row);

    BigDecimal getCreditOriAmt(int row);

    BigDecimal getLocAmt(int row);

    BigDecimal getOriAmt(int row);

    Object getEntryValue(String prop, int row);

    BigDecimal getEntryBigDecimalValue(String prop, int row);

    Object getValue(String prop);

    void setValue(String prop, Object val);

    void setValue(String prop, Object val, int index);

}
