/*
 * Wraps one row of a voucher entry query as an IVoucherEntry, copying entry fields out of the row
 * by fixed column position once, in the constructor, and serving them through getters. Account,
 * main cash flow item wrapper and supplementary cash flow item are not read from the row; callers
 * attach them afterwards through setters, and until then their getters return null. Debit, credit
 * and amount lookups go by property name through the inherited RowWrapper accessors instead of the
 * cached fields, while the entry direction and business date are read by position on each call.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.wrap.DynWrapper;

import org.apache.commons.lang3.NotImplementedException;

public class VoucherRowWrapper extends RowWrapper implements IVoucherEntry {
    private long entryId;
    private AccountWrapper account;
    private CfMainItemWrapper cfMainItem;
    private int seq;
    private long accId;
    private long cfMainItemId;
    private long currencyId;
    private int curAmtPrecision;
    private long flexGroupId;
    private long cfFlexGroupId;
    private String direction;
    private BigDecimal debitLocAmt;
    private BigDecimal creditLocAmt;
    private BigDecimal debitOriAmt;
    private BigDecimal creditOriAmt;
    private Date expireDate;
    private long mainCfItemId;
    private long suppCfItemId;
    private DynamicObject suppCfItem;
    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;
    private long descFlexesId;
    private long descFlexGrpId;


    /**
     * super(row) has to run first, since initValue reads every field through getRow().
     */
    public VoucherRowWrapper(Row row) {
        super(row);
        initValue();
    }

    /**
     * Both cfMainItemId and mainCfItemId come from column 14, so they always hold the same value;
     * direction reads column 23, the same column getEntryDC reads.
     */
    private void initValue() {
        entryId = getRow().getLong(8);
        seq = getRow().getInteger(9);
        accId = getRow().getLong(7);
        cfMainItemId = getRow().getLong(14);
        currencyId = getRow().getLong(26);
        // Only this column gets a default: a null precision becomes 0.
        curAmtPrecision = getRow().getInteger(30) == null ? 0 : getRow().getInteger(30);
        flexGroupId = getRow().getLong(24);
        cfFlexGroupId = getRow().getLong(15);
        direction = getRow().getString(23);
        debitLocAmt = getRow().getBigDecimal(12);
        creditLocAmt = getRow().getBigDecimal(10);
        debitOriAmt = getRow().getBigDecimal(13);
        creditOriAmt = getRow().getBigDecimal(11);
        expireDate = getRow().getDate(21);
        mainCfItemId = getRow().getLong(14);
        mainCfAmt = getRow().getBigDecimal(16);
        suppCfItemId = getRow().getLong(17);
        suppCfAmt = getRow().getBigDecimal(18);
        descFlexesId = getRow().getLong(33);
        descFlexGrpId = getRow().getLong(34);
    }

    public long getEntryId() {
        return entryId;
    }

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        this.account = account;
    }

    public CfMainItemWrapper getCfMainItem() {
        return cfMainItem;
    }


    public void setCfMainItem(CfMainItemWrapper cfMainItem) {
        this.cfMainItem = cfMainItem;
    }


    public int getSeq() {
        return seq;
    }

    public long getAccId() {
        return accId;
    }

    public long getCfMainItemId() {
        return cfMainItemId;
    }

    @Override
    public long getCurrencyId() {
        return currencyId;
    }

    public int getCurAmtPrecision() {
        return curAmtPrecision;
    }

    public long getFlexGroupId() {
        return flexGroupId;
    }

    public long getCfFlexGroupId() {
        return cfFlexGroupId;
    }

    public String getDirection() {
        return direction;
    }

    public BigDecimal getDebitLocAmt() {
        return debitLocAmt;
    }

    public BigDecimal getCreditLocAmt() {
        return creditLocAmt;
    }

    public BigDecimal getDebitOriAmt() {
        return debitOriAmt;
    }

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getMainCfItemId() {
        return mainCfItemId;
    }

    public long getSuppCfItemId() {
        return suppCfItemId;
    }

    /**
     * Returns the DynamicObject held by the attached CfMainItemWrapper, or null if setCfMainItem
     * has not been called or was given null.
     */
    public DynamicObject getMainCfItem() {
        return Optional.ofNullable(cfMainItem).map(DynWrapper::getDyn).orElse(null);
    }

    public DynamicObject getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynamicObject suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }

    public long getDescFlexesId() {
        return descFlexesId;
    }

    public long getDescFlexGrpId() {
        return descFlexGrpId;
    }

    @Override
    public BigDecimal getDebit(AmountField field) {
        return getBigDecimal(field.getDebitProp().toFullName());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditProp().toFullName());
    }

    @Override
    public Amount getAmount(AmountField field) {
        // Builds an Amount from the debit and credit values looked up by name for the same field,
        // debit first.
        return new Amount(this.getBigDecimal(field.getDebitProp().toFullName()), this.getBigDecimal(field.getCreditProp().toFullName()));
    }

    public void set(String key, Object value) {
        throw new NotImplementedException();
    }

    public void setBigDecimal(String field, BigDecimal decimal) {
        throw new NotImplementedException();
    }

    @Override
    public String getEntryDC() {
        return getString(23);
    }

    @Override
    public Date getBizDate() {
        // Reads column 35 on each call rather than caching it in initValue.
        return getDate(35);
    }

    /**
     * Throws, so the business date can only come from the row.
     */
    public void setBizDate(Date date) {
        throw new UnsupportedOperationException();
    }

}
