/*
 * Wraps one voucher entry DynamicObject and copies its sequence, account, main cash-flow item,
 * currency, assistant group, local and original debit/credit amounts, expiry date, cash-flow items
 * and amounts, and description flex id into plain fields once, at construction. Validators then
 * read these cached fields instead of repeating path lookups. Most setters change only the cached
 * field, while setDebitOriAmt, setCreditOriAmt and setBizDate also write to the wrapped object.
 * getDebit, getCredit, getAmount, getEntryDC and getBizDate read the wrapped object on every call,
 * so they see writes made through set or setBigDecimal.
 */
package kd.fi.gl.voucher.validate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.wrap.DynWrapper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 用于代替凭证分录的 DynamicObject
 */
public class VchEntryWrapper extends EntryWrapper implements IVoucherEntry {

    public VchEntryWrapper(DynamicObject entryDyn) {
        super(entryDyn);
        // Must run after the super constructor, because every getter it calls reads the wrapped
        // entry object.
        initValue();
    }

    private void initValue() {
        seq = getInt("seq");
        // Account and main cash-flow item loading sit in their own methods so setDynamicObject can
        // rerun the account part alone when that property is replaced.
        initAccValue();
        initCfMainItemValue();
        currency = getDynWrapper("currency");
        // The id is read by path separately from the currency wrapper; setCurrency and
        // setCurrencyId change them independently, so keep them in step by hand.
        currencyId = getLong("currency.id");

        initFlexValue();

        debitLocAmt = getBigDecimal("debitlocal");
        creditLocAmt = getBigDecimal("creditlocal");
        debitOriAmt = getBigDecimal("debitori");
        creditOriAmt = getBigDecimal("creditori");

        expireDate = getDate("expiredate");
        // Same "maincfitem" property already cached as cfMainItem through CfMainItemWrapper; the
        // two fields are separate, and a setter on one leaves the other unchanged.
        mainCfItem = getDynWrapper("maincfitem");
        suppCfItem = getDynWrapper("suppcfitem");
        mainCfAmt = getBigDecimal("maincfamount");
        suppCfAmt = getBigDecimal("suppcfamount");

        descFlexesId = getLong("descflexes.id");
    }

    private void initCfMainItemValue(){
        // Runs before the plain wrappers in initValue, so the id and number come from the same
        // property read at the same moment.
        this.cfMainItem = CfMainItemWrapper.create(getDynamicObject("maincfitem"), false);
        cfMainItemId = getLong("maincfitem.id");
        cfMainItemNum = getString("maincfitem.number");
    }

    private void initAccValue(){
        // accId and accNum are read from the entry by path, not from the created wrapper.
        account = AccountWrapper.create(getDynamicObject("account"), false);
        accId = getLong("account.id");
        accNum = getString("account.number");
    }

    private void initFlexValue(){
        flexObj = getDynWrapper("assgrp");
    }

    private int seq;

    public int getSeq(){
        return seq;
    }

    public void setSeq(int seq){
        this.seq = seq;
    }

    private AccountWrapper account;

    public AccountWrapper getAccount() {
        return account;
    }

    public void setAccount(AccountWrapper account) {
        this.account = account;
    }

    private CfMainItemWrapper cfMainItem;

    public CfMainItemWrapper getCfMainItem() {
        return cfMainItem;
    }

    public void setCfMainItem(CfMainItemWrapper cfMainItem) {
        this.cfMainItem = cfMainItem;
    }

    private long accId;

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    private long cfMainItemId;

    public long getCfMainItemId() {
        return cfMainItemId;
    }

    public void setCfMainItemId(long cfMainItemId) {
        this.cfMainItemId = cfMainItemId;
    }

    private String accNum;

    public String getAccNum(){
        return accNum;
    }

    private String cfMainItemNum;

    public String getCfMainItemNum() {
        return cfMainItemNum;
    }

    public void setCfMainItemNum(String cfMainItemNum) {
        this.cfMainItemNum = cfMainItemNum;
    }

    private DynWrapper currency;

    public DynWrapper getCurrency() {
        return currency;
    }

    public void setCurrency(DynWrapper currency) {
        this.currency = currency;
    }

    private long currencyId;

    @Override
    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    private DynWrapper flexObj;

    public DynWrapper getFlexObj() {
        return flexObj;
    }

    private BigDecimal debitLocAmt;

    public BigDecimal getDebitLocAmt() {
        return debitLocAmt;
    }

    private BigDecimal creditLocAmt;

    public BigDecimal getCreditLocAmt() {
        return creditLocAmt;
    }

    private BigDecimal debitOriAmt;

    public BigDecimal getDebitOriAmt() {
        return debitOriAmt;
    }

    public void setDebitOriAmt(BigDecimal debitOriAmt) {
        this.debitOriAmt = debitOriAmt;
        // Writes both the cache and the "debitori" property, so getDebitOriAmt and
        // getDebit/getAmount for the original-amount field report the same value afterwards.
        this.set("debitori", debitOriAmt);
    }

    private BigDecimal creditOriAmt;

    public BigDecimal getCreditOriAmt() {
        return creditOriAmt;
    }

    public void setCreditOriAmt(BigDecimal creditOriAmt) {
        this.creditOriAmt = creditOriAmt;
        // Same write-through as setDebitOriAmt, for the "creditori" property.
        this.set("creditori", creditOriAmt);
    }

    private Date expireDate;

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    private DynWrapper mainCfItem;

    public DynWrapper getMainCfItem() {
        return mainCfItem;
    }

    public void setMainCfItem(DynWrapper mainCfItem) {
        this.mainCfItem = mainCfItem;
    }

    private DynWrapper suppCfItem;

    public DynWrapper getSuppCfItem() {
        return suppCfItem;
    }

    public void setSuppCfItem(DynWrapper suppCfItem) {
        this.suppCfItem = suppCfItem;
    }

    private BigDecimal mainCfAmt;
    private BigDecimal suppCfAmt;

    public BigDecimal getMainCfAmt() {
        return mainCfAmt;
    }

    public void setMainCfAmt(BigDecimal mainCfAmt) {
        this.mainCfAmt = mainCfAmt;
    }

    public BigDecimal getSuppCfAmt() {
        return suppCfAmt;
    }

    private long descFlexesId;

    public long getDescFlexesId() {
        return descFlexesId;
    }

    public void setDescFlexesId(long descFlexesId) {
        this.descFlexesId = descFlexesId;
    }

    @Override
    public BigDecimal getDebit(AmountField field) {
        // Reads the property named by the AmountField at call time, not a cached field, so it
        // reflects any later set or setBigDecimal on that property.
        return getBigDecimal(field.getDebitField());
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return getBigDecimal(field.getCreditField());
    }

    @Override
    public Amount getAmount(AmountField field) {
        // Both sides are read fresh from the wrapped object on each call.
        return new Amount(getBigDecimal(field.getDebitField()), getBigDecimal(field.getCreditField()));
    }

    public void setBigDecimal(String field, BigDecimal decimal) {
        // Writes only the wrapped object; cached values such as debitLocAmt keep their
        // construction-time value, while getDebit/getCredit/getAmount see the new number.
        super.set(field, decimal);
    }

    @Override
    public String getEntryDC() {
        return getString("entrydc");
    }

    @Override
    public Date getBizDate() {
        return getDate("ebizdate");
    }

    public void setBizDate(Date bizDate) {
        // No cached field backs the business date; getBizDate reads "ebizdate" back from the
        // object.
        this.set("ebizdate", bizDate);
    }

    @Override
    public void setDynamicObject(String key, DynamicObject value) {
        // The super call must come first, so the init methods below read the new value. For
        // example, setDynamicObject("account", acc) replaces the property, then initAccValue
        // rebuilds account, accId and accNum. Keys such as "maincfitem" or "currency" leave their
        // cached fields unrefreshed.
        super.setDynamicObject(key, value);

        switch (key){
            case "account":
                initAccValue();
                break;
            case "assgrp":
                initFlexValue();
                break;
            default:
                break;
        }
    }
}
