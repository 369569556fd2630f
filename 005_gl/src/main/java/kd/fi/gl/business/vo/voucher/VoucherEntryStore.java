/*
 * Implements a voucher entry row as a single Context keyed by VoucherSchema property names. Each
 * typed setter registers its value under a key, and the matching getter queries that same key and
 * casts the result. The annotations map the class and its getters onto T_GL_VOUCHERENTRY columns.
 * The generic get, set and getBigDecimal methods reach the same Context, so a value written
 * through set under a schema key shows up in the typed getter for that key.
 */
package kd.fi.gl.business.vo.voucher;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.fi.bd.model.Context;
import kd.fi.gl.model.schema.VoucherSchema;

@DataEntityTypeAttribute(tableName = "T_GL_VOUCHERENTRY", dbRouteKey = "gl")
public class VoucherEntryStore implements IVoucherEntry, Serializable, Cloneable {

    private static final long serialVersionUID = -1;

    private static final VoucherSchema VOUCHER_SCHEMA = VoucherSchema.instance;

    /**
     * The object's only state: every accessor below goes through it, and clone replaces it.
     */
    private Context store = new Context();

    @Override
    @SimplePropertyAttribute(alias = "FId", dbType = Types.BIGINT)
    public long getId() {
        // The cast expects a Long, which setId supplies through autoboxing. A value of another
        // type stored through set under the same key would fail the cast.
        return (Long) store.query(VOUCHER_SCHEMA.id.toString());
    }

    public void setId(long id) {
        this.store.registerContext(VOUCHER_SCHEMA.id.toString(), id);
    }

    @SimplePropertyAttribute(alias = "FEntryId", isPrimaryKey = true, dbType = Types.BIGINT)
    @Override
    public long getEntryId() {
        return (Long) store.query(VOUCHER_SCHEMA.entryId.toString());
    }

    public void setEntryId(long entryId) {
        this.store.registerContext(VOUCHER_SCHEMA.entryId.toString(), entryId);
    }

    @Override
    public int getSeq() {
        return (Integer) store.query(VOUCHER_SCHEMA.entrySeq.toString());
    }

    public void setSeq(int seq) {
        this.store.registerContext(VOUCHER_SCHEMA.entrySeq.toString(), seq);
    }

    @SimplePropertyAttribute(alias = "FCurrencyId", dbType = Types.BIGINT)
    @Override
    public long getCurrencyId() {
        // The currency id lives under the toStringWithID form of the currency key, not under
        // toString, so setCurrencyId and getCurrencyId must keep using the same form.
        return (Long) store.query(VOUCHER_SCHEMA.currency.toStringWithID());
    }

    public void setCurrencyId(long currencyId) {
        this.store.registerContext(VOUCHER_SCHEMA.currency.toStringWithID(), currencyId);
    }

    @SimplePropertyAttribute(alias = "FORIGINALDEBIT", dbType = Types.DECIMAL)
    @Override
    public BigDecimal getDebitOriAmt() {
        return (BigDecimal) store.query(VOUCHER_SCHEMA.debitOri.toString());
    }

    public void setDebitOriAmt(BigDecimal amt) {
        store.registerContext(VOUCHER_SCHEMA.debitOri.toString(), amt);
    }

    @SimplePropertyAttribute(alias = "FORIGINALCREDIT", dbType = Types.DECIMAL)
    @Override
    public BigDecimal getCreditOriAmt() {
        return (BigDecimal) store.query(VOUCHER_SCHEMA.creditOri.toString());
    }

    public void setCreditOriAmt(BigDecimal amt) {
        store.registerContext(VOUCHER_SCHEMA.creditOri.toString(), amt);
    }

    @SimplePropertyAttribute(alias = "FLOCALDEBIT", dbType = Types.DECIMAL)
    @Override
    public BigDecimal getDebitLocAmt() {
        return (BigDecimal) store.query(VOUCHER_SCHEMA.debitLocal.toString());
    }

    public void setDebitLocAmt(BigDecimal amt) {
        store.registerContext(VOUCHER_SCHEMA.debitLocal.toString(), amt);
    }

    @SimplePropertyAttribute(alias = "FLOCALCREDIT", dbType = Types.DECIMAL)
    @Override
    public BigDecimal getCreditLocAmt() {
        return (BigDecimal) store.query(VOUCHER_SCHEMA.creditLocal.toString());
    }

    public void setCreditLocAmt(BigDecimal amt) {
        store.registerContext(VOUCHER_SCHEMA.creditLocal.toString(), amt);
    }

    @SimplePropertyAttribute(alias = "FENTRYDC", dbType = Types.NVARCHAR)
    @Override
    public String getEntryDC() {
        return (String) store.query(VOUCHER_SCHEMA.dc.toString());
    }

    public void setEntryDC(String dc) {
        store.registerContext(VOUCHER_SCHEMA.dc.toString(), dc);
    }

    @SimplePropertyAttribute(alias = "FEBIZDATE", dbType = Types.DATE)
    @Override
    public Date getBizDate() {
        return (Date) store.query(VOUCHER_SCHEMA.entryBizDate.toString());
    }

    @Override
    public void setBizDate(Date bizDate) {
        store.registerContext(VOUCHER_SCHEMA.entryBizDate.toString(), bizDate);
    }

    @Override
    public BigDecimal getDebit(AmountField field) {
        // Reads whatever key the AmountField renders for its debit prop. The read goes through
        // getBigDecimal, so an unset amount comes back as zero instead of null.
        return getBigDecimal(field.getDebitField());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditField());
    }

    @Override
    public Amount getAmount(AmountField field) {
        // Both sides are set to zero when missing before they are passed to Amount, so neither
        // argument is ever null.
        return new Amount(getBigDecimal(field.getDebitField()), getBigDecimal(field.getCreditField()));
    }


    @Override
    public BigDecimal getBigDecimal(String prop) {
        // Assigns and tests for null in one step. A missing key or a stored null both yield
        // BigDecimal.ZERO, while a value that is not a BigDecimal fails the cast.
        BigDecimal val;
        if ((val = (BigDecimal) store.query(prop)) == null)
            val = BigDecimal.ZERO;
        return val;
    }

    @Override
    public Object get(String key) {
        return store.query(key);
    }

    /**
     * Writes under any key without a type check; set and setBigDecimal register values the same
     * way.
     */
    @Override
    public void set(String key, Object value) {
        store.registerContext(key, value);
    }

    @Override
    public void setBigDecimal(String field, BigDecimal decimal) {
        store.registerContext(field, decimal);
    }


    @Override
    public VoucherEntryStore clone() {
        try {
            // Object.clone copies only the store reference, so without the next line the clone and
            // the original would share one Context.
            VoucherEntryStore object = (VoucherEntryStore) super.clone();
            object.store = this.store.copy();
            return object;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
