/*
 * Adapts a voucher entry DynamicObject to IVoucherEntry; the same object goes to the EntryWrapper
 * base and is kept here, so writes show in the voucher that holds the row. Each getter and setter
 * maps to a named row property after the prefix is stripped. Amount getters go through
 * getBigDecimal, which turns missing values into zero. The AmountField methods pair the debit and
 * credit property names that the field supplies.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证分录数据包的 IVoucherEntry 视图: every read and write goes straight to the entry row of the
 * voucher (gl_voucher.entries). Property keys may be given with or without the "entries." prefix.
 */
public class DynamicEntryWrap extends EntryWrapper implements IVoucherEntry {

    private static final String ENTRY_PREFIX = "entries.";

    private final DynamicObject entry;

    public DynamicEntryWrap(DynamicObject entry) {
        super(entry);
        this.entry = entry;
    }

    public DynamicObject getEntry() {
        return entry;
    }

    /**
     * Removes only a leading prefix: "entries.debitlocal" and "debitlocal" both give "debitlocal",
     * and a name with the prefix elsewhere is left unchanged.
     */
    private static String field(String prop) {
        return prop.startsWith(ENTRY_PREFIX) ? prop.substring(ENTRY_PREFIX.length()) : prop;
    }

    /**
     * The id of the voucher the row belongs to; 0 for a row not attached to a voucher.
     */
    @Override
    public long getId() {
        Object parent = entry.getParent();
        // The parent of an attached row is the voucher object, which carries the voucher id.
        return parent instanceof DynamicObject ? ((DynamicObject) parent).getLong("id") : 0L;
    }

    @Override
    public long getEntryId() {
        return entry.getLong("id");
    }

    @Override
    public int getSeq() {
        return entry.getInt("seq");
    }

    @Override
    public long getCurrencyId() {
        // The property may hold a loaded base-data object or a raw id. An object gives its id,
        // anything else is parsed from its text ("1" gives 1), and null gives 0. Non-numeric text
        // throws NumberFormatException.
        Object currency = entry.get("currency");
        if (currency instanceof DynamicObject) {
            return ((DynamicObject) currency).getLong("id");
        }
        return currency == null ? 0L : Long.parseLong(currency.toString());
    }

    @Override
    public String getEntryDC() {
        return entry.getString("entrydc");
    }

    @Override
    public Date getBizDate() {
        return entry.getDate("ebizdate");
    }

    @Override
    public void setBizDate(Date bizDate) {
        entry.set("ebizdate", bizDate);
    }

    @Override
    public BigDecimal getDebitLocAmt() {
        return getBigDecimal("debitlocal");
    }

    @Override
    public BigDecimal getDebitOriAmt() {
        return getBigDecimal("debitori");
    }

    @Override
    public BigDecimal getCreditLocAmt() {
        return getBigDecimal("creditlocal");
    }

    @Override
    public BigDecimal getCreditOriAmt() {
        return getBigDecimal("creditori");
    }

    @Override
    public BigDecimal getDebit(AmountField field) {
        return getBigDecimal(field.getDebitField());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditField());
    }

    @Override
    public Amount getAmount(AmountField field) {
        // Both sides pass through getBigDecimal, so the Amount never receives null.
        return new Amount(getDebit(field), getCredit(field));
    }

    /**
     * A missing amount reads as zero.
     */
    @Override
    public BigDecimal getBigDecimal(String prop) {
        BigDecimal value = entry.getBigDecimal(field(prop));
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public Object get(String prop) {
        return entry.get(field(prop));
    }

    @Override
    public void set(String prop, Object value) {
        entry.set(field(prop), value);
    }

    @Override
    public void setBigDecimal(String prop, BigDecimal decimal) {
        // Setters store the value as given after stripping the prefix, with no zero substitution;
        // a null decimal is stored as null and reads back as zero.
        entry.set(field(prop), decimal);
    }
}
