/*
 * Exposes the header fields and the rows of the "entries" entry entity in a voucher edit form's
 * data model through typed getters, and implements IVoucherModel so voucher logic can read a
 * voucher while it is being edited. The only state is the IDataModel passed to the constructor.
 * Header fields are read with getValue(key) and row fields with getValue(key, index), both fetched
 * live on each call, so they reflect any edits already applied to the model. Many BigDecimal
 * getters turn an empty field into zero, while the id and flag getters cast and unbox directly. A
 * few methods combine fields to derive a value, such as an entry's debit or credit direction, its
 * amount on that side, the date used for exchange rates and the rate precision, and the setters
 * write back into the same model.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.IVoucherModel;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds nothing besides the wrapped model and caches nothing, so two calls to the same getter can
 * return different values if the model changed between them.
 */
@SdkDeprecated
public class VoucherEditValueGetter implements IVoucherModel {

    /**
     * Shared by every getter and setter; subclasses can read it directly because it is protected.
     */
    protected final IDataModel voucherEditModel;

    /**
     * Rejects a null model at construction, so the getters never run against a missing model.
     */
    protected VoucherEditValueGetter(IDataModel voucherEditModel) {
        Objects.requireNonNull(voucherEditModel);
        this.voucherEditModel = voucherEditModel;
    }

    /**
     * The id, org, book type and period getters cast to Long and unbox to long. The field must
     * hold a value, because an empty one raises NullPointerException instead of returning zero.
     */
    public long getId() {
        return (Long)voucherEditModel.getValue("id");
    }

    public long getOrgId() {
        return (Long) voucherEditModel.getValue(Voucher.id_("org"));
    }

    public long getBookTypeId() {
        return (Long) voucherEditModel.getValue(Voucher.id_("booktype"));
    }

    public Date getBookedDate() {
        return getBookDate();
    }

    protected long getPeriodId() {
        return (Long) voucherEditModel.getValue(Voucher.id_("period"));
    }

    protected DynamicObject getPeriodDynObj() {
        return (DynamicObject) voucherEditModel.getValue("period");
    }

    /**
     * Combines three header ids, so org, book type and period must all be set before this is
     * called.
     */
    public long getAccountTableId() {
        return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getBookTypeId(), getPeriodId());
    }

    public DynamicObject getBook() {
        return (DynamicObject) voucherEditModel.getValue("book");
    }

    /**
     * Unlike getExchangeRateTableID, this dereferences the book without a null check, so the
     * header must have a book.
     */
    public DynamicObject getExRateTable() {
        return getBook().getDynamicObject("exratetable");
    }

    public Date getBookDate() {
        return (Date) voucherEditModel.getValue("bookeddate");
    }

    public Date getBizDate() {
        return (Date) voucherEditModel.getValue("bizdate");
    }

    public void setBizDate(Date bizDate) {
        voucherEditModel.setValue("bizdate", bizDate);
    }

    public long getLocalCurId() {
        return getLocalCurrencyID();
    }

    public String getStatus() {
        return (String) voucherEditModel.getValue("billstatus");
    }

    protected String getCheckStatus() {
        return (String) voucherEditModel.getValue("ischeck");
    }

    protected String getVoucherBillNo() {
        return (String) voucherEditModel.getValue("billno");
    }

    /**
     * 本位币存放于表头的“localcur”，获取本位币应使用 getLocalCurrency()方法
     */
    @Deprecated
    protected DynamicObject getLoaclCurrency() {
        return getLocalCurrency();
    }

    public DynamicObject getLocalCurrency() {
        return (DynamicObject) voucherEditModel.getValue("localcur");
    }

    /**
     * Returns scale 0 when no local currency is set. Otherwise it returns the currency's
     * amtprecision, for example 2 for a currency stored with two decimals.
     */
    public int getLocalCurrencyAmountPrecision() {
        DynamicObject localCurrencyDyo = null;
        return (localCurrencyDyo = getLocalCurrency()) != null ? localCurrencyDyo.getInt("amtprecision") : 0;
    }

    /**
     * Returns 0L when localcur is empty, and getLocalCurId unboxes this result, so it also yields
     * 0 in that case.
     */
    public Long getLocalCurrencyID() {
        DynamicObject localCurrencyDyo = null;
        return (localCurrencyDyo = getLocalCurrency()) == null ? 0L : localCurrencyDyo.getLong("id");
    }

    protected long getSystemUserId() {
        return ContextUtil.getUserId();
    }

    protected String getMainStatus() {
        return (String) voucherEditModel.getValue("mainstatus");
    }

    protected String getSuppStatus() {
        return (String) voucherEditModel.getValue("suppstatus");
    }

    public String getSourceType() {
        return (String) voucherEditModel.getValue("sourcetype");
    }

    protected boolean isReverse() {
        return (Boolean) voucherEditModel.getValue("isreverse");
    }

    protected boolean isPost() {
        return (Boolean)voucherEditModel.getValue("ispost");
    }

    protected boolean hasReverse() {
        return (Boolean) voucherEditModel.getValue("hasreverse");
    }

    /**
     * The cash and pl unused and total getters map an empty field to BigDecimal.ZERO, so callers
     * can sum or compare them without null checks.
     */
    protected BigDecimal getCashUnused() {
        BigDecimal cashUnused = (BigDecimal) voucherEditModel.getValue("cashunused");
        return cashUnused==null?BigDecimal.ZERO:cashUnused;
    }

    protected BigDecimal getPlUnused() {
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("plunused");
        return plUnused==null?BigDecimal.ZERO:plUnused;
    }

    protected BigDecimal getCashTotal() {
        BigDecimal cashUnused = (BigDecimal)voucherEditModel.getValue("cashtotal");
        return cashUnused==null?BigDecimal.ZERO:cashUnused;
    }

    protected BigDecimal getPlTotal() {
        BigDecimal plUnused = (BigDecimal) voucherEditModel.getValue("pltotal");
        return plUnused==null?BigDecimal.ZERO:plUnused;
    }

    /**
     * Checks both levels: having no book, or a book without an exchange rate table, each give 0L.
     */
    public Long getExchangeRateTableID() {
        DynamicObject exchangeRateTableDyo = null;
        DynamicObject book = getBook();
        if(book == null) {
            return 0L;
        }
        return (exchangeRateTableDyo = book.getDynamicObject("exratetable")) == null ? 0L : exchangeRateTableDyo.getLong("id");
    }

    /**
     * The choice rests on a per-org, per-user setting read through VoucherEditArgHelper. When it
     * is on, the header business date drives rates; otherwise the booked date does.
     */
    public Date getExRateCtrlDate() {
        return  VoucherEditArgHelper.isBizDateCtrlRate(getOrgId(), ContextUtil.getUserId()) ? getBizDate() : getBookDate();
    }

    public int getEntriesCurrentRowIndex() {
        return voucherEditModel.getEntryCurrentRowIndex("entries");
    }

    /**
     * Row-level lookup, where index is the zero-based row of the entries entity; the row must have
     * a currency because the id is unboxed.
     */
    public long getCurrencyId(int index) {
        return (Long)voucherEditModel.getValue(Voucher.id_("currency"), index);
    }

    /**
     * Applies the same empty-to-zero rule as the local currency precision, but per row;
     * getCurrencyPricePrecision below reads priceprecision the same way.
     */
    public int getCurrencyAmountPrecision(int index) {
        DynamicObject currencyDyo = (DynamicObject) voucherEditModel.getValue("currency", index);
        return currencyDyo == null ? 0 : currencyDyo.getInt("amtprecision");
    }

    public int getCurrencyPricePrecision(int index) {
        DynamicObject currencyDyo = (DynamicObject) voucherEditModel.getValue("currency", index);
        return currencyDyo == null ? 0 : currencyDyo.getInt("priceprecision");
    }

    public DynamicObject getAccount(int entryIndex){
        return (DynamicObject) getEntryValue("account", entryIndex);
    }

    protected long getAccountId(int entryIndex){
        return (Long) getEntryValue(Voucher.id_("account"), entryIndex);
    }

    protected String getDescription(int entryIndex){
        return (String)getEntryValue("edescription", entryIndex);
    }

    protected Date getExpireDate(int entryIndex){
        return (Date) getEntryValue("expiredate", entryIndex);
    }

    /**
     * 获取分录行的本位币借方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getDebitLocal(int entryIndex){
        return getEntryBigDecimalValue("debitlocal", entryIndex);
    }


    /**
     * 获取分录行的本位币贷方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getCreditLocal(int entryIndex){
        return getEntryBigDecimalValue("creditlocal", entryIndex);
    }

    /**
     * 获取分录行的原币借方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getDebitOriAmt(int entryIndex) {
        return getEntryBigDecimalValue("debitori", entryIndex);
    }

    /**
     * 获取分录行的原币贷方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getCreditOriAmt(int entryIndex) {
        return getEntryBigDecimalValue("creditori", entryIndex);
    }

    /**
     * 获取分录行的本位币金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getLocAmt(int entryIndex) {
        return getLocalAmount(entryIndex);
    }

    /**
     * 获取分录行的原币金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getOriAmt(int entryIndex) {
        return getOriginalAmount(entryIndex);
    }

    @Override
    public String getEntryDC(int entryIndex){
        return (String)getEntryValue("entrydc", entryIndex);
    }

    public Date getBizDate(int entryIndex){
        return (Date)getEntryValue("ebizdate", entryIndex);
    }

    /**
     * Picks the date on which an entry's exchange rate applies. Example: with the setting on and
     * entry dates enabled, row 3 with its own ebizdate uses that date, row 3 without one uses the
     * header bizdate, and index -1 also uses the header bizdate.
     */
    public Date getExRateDate(int entryIndex) {
        Date date;
        // The ratebybizdate argument is read for the current org and user; when it is off, every
        // row uses the header booked date.
        if ((boolean)VoucherArgConfigServiceHelper.getArgValue(getOrgId(), ContextUtil.getUserId(), ArgKey.ratebybizdate)) {
            // A negative index means no particular row, so the row date is skipped; the header
            // date also applies when entry-level business dates are not enabled.
            if (entryIndex >= 0 && GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
                date = getBizDate(entryIndex);
                if (date == null) {
                    date = getBizDate();
                }
            } else {
                date = getBizDate();
            }
        } else {
            date = getBookedDate();
        }
        return date;
    }

    /**
     * 获取分录行的本位币借方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getDebitLocAmt(int entryIndex){
        return getDebitLocal(entryIndex);
    }

    /**
     * 获取分录行的本位币贷方金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getCreditLocAmt(int entryIndex){
        return getCreditLocal(entryIndex);
    }

    /**
     * 获取分录行的本位币金额
     * @param entryIndex - 分录序号，从0开始
     */
    public BigDecimal getLocalAmount(int entryIndex) {
        // The side is chosen by entrydc, not by the amounts: "1" picks debitlocal, and any other
        // value, including an empty one, picks creditlocal. Example: entrydc "-1" with creditlocal
        // 80 returns 80.
        return "1".equalsIgnoreCase(getEntryDC(entryIndex)) ? getDebitLocal(entryIndex) : getCreditLocal(entryIndex);
    }

    public BigDecimal getOriginalAmount(int entryIndex) {
        BigDecimal bigDecimal = (BigDecimal) getEntryValue("oriamount", entryIndex);
        //若原币金额为空，则默认为0
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    /**
     * An empty rate gives zero, not one, so a caller that multiplies by it gets zero.
     */
    public BigDecimal getExchangeRate(int entryIndex){
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("localrate", entryIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public BigDecimal getQuantity(int entryIndex){
        return getEntryBigDecimalValue("quantity", entryIndex);
    }

    public BigDecimal getPrice(int entryIndex) {
        return getEntryBigDecimalValue("price", entryIndex);
    }

    protected BigDecimal getMainCfAmount(int entryIndex){
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("maincfamount", entryIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected BigDecimal getSuppCfAmount(int entryIndex){
        BigDecimal bigDecimal = (BigDecimal)getEntryValue("suppcfamount", entryIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    protected DynamicObject getMainCfItem(int entryIndex){
        return (DynamicObject)getEntryValue("maincfitem", entryIndex);
    }

    protected DynamicObject getSuppCfItem(int entryIndex){
        return (DynamicObject)getEntryValue("suppcfitem", entryIndex);
    }

    protected DynamicObject getCurrency(int entryIndex){
        return (DynamicObject) getEntryValue("currency", entryIndex);
    }

    protected DynamicObject getMeasureUnit(int entryIndex) {
        return (DynamicObject) getEntryValue("measureunit", entryIndex);
    }

    /**
     * A row without a measure unit gets scale 0 with HALF_UP. Otherwise the scale comes from the
     * unit's precision and the rounding mode from its precisionaccount code.
     */
    public Tuple<Integer, RoundingMode> getQuantityPrecision(int entryIndex) {
        DynamicObject unit;
        return (unit = getMeasureUnit(entryIndex)) == null ? Tuple.create(0, RoundingMode.HALF_UP) : Tuple.create(unit.getInt("precision"), transPrecisionProcessing(unit.getString("precisionaccount")));
    }

    /**
     * Maps the unit's code to a JDK rounding mode: "2" truncates toward zero, "3" rounds away from
     * zero, and anything else rounds half up. Example at scale 2: 1.231 becomes 1.23 under "2",
     * 1.24 under "3" and 1.23 under the default.
     */
    private RoundingMode transPrecisionProcessing(String precisionAccount) {
        switch (precisionAccount) {
            case "2":
                return RoundingMode.DOWN;
            case "3":
                return RoundingMode.UP;
            default:
                return RoundingMode.HALF_UP;
        }
    }

    public RateType getRateType(int entryIndex){
        return RateType.getRateType((String)getEntryValue("ratetype", entryIndex));
    }

    /**
     * The lookup uses the row currency, the local currency and the book's rate table, dated by the
     * header booked date rather than by getExRateDate.
     */
    public int getExchangeRatePrecision(int entryIndex){
       return RateServiceHelper.getRatePrecision(getCurrencyId(entryIndex), getLocalCurrencyID(), getExchangeRateTableID(), getBookDate());
    }

    /**
     * 获取分录行的金额方向, 若本位币借方、本位币贷方有值，则依据两者判断方向。
     * 否则依据科目的余额方向判断；无科目时取分录的方向字段值
     */
    public String getEntryDCForLocalAmount(int entryIndex) {
        // Any nonzero value counts, including negatives: a debitlocal of -20 still returns "1",
        // because its signum is -1.
        BigDecimal localAmount = getDebitLocal(entryIndex);
        if (localAmount.signum() != 0)
            return "1";

        // Reached only when debitlocal is zero or empty, since getDebitLocal maps an empty value
        // to zero.
        localAmount = getCreditLocal(entryIndex);
        if (localAmount.signum() != 0)
            return "-1";

        // When both local amounts are zero the account decides, and a row without an account falls
        // back to its own entrydc.
        DynamicObject accountDyo = getAccount(entryIndex);
        if (accountDyo == null)
            return getEntryDC(entryIndex);

        // An accrualdirection of "debit" or "credit" wins; any other value defers to the account's
        // own dc field. Example: an account with accrualdirection "credit" and both amounts zero
        // gives "-1".
        String accrualDC = accountDyo.getString("accrualdirection");
        switch (accrualDC) {
            case "debit": return "1";
            case "credit": return "-1";
            default: return accountDyo.getString("dc");
        }
    }

    public DynamicObjectCollection getVoucherEntries() {
        return voucherEditModel.getEntryEntity("entries");
    }

    public int getEntryCount() {
        return voucherEditModel.getEntryRowCount("entries");
    }

    public DynamicObject getEntryRowEntity(int entryIndex) {
        return voucherEditModel.getEntryRowEntity("entries", entryIndex);
    }

    /**
     * An empty auxiliary group yields a new empty map. Otherwise the text in the group's value
     * field is parsed by FlexValueJson into its value map; getDescAssgrpValue below does the same
     * for descassgrp.
     */
    protected Map<String, Object> getAssgrpValue(int entryIndex){
        DynamicObject assgrpDynValue = (DynamicObject)getEntryValue("assgrp", entryIndex);
        if (assgrpDynValue == null) {
            return new HashMap<>(16);
        }
        FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
        return flexValueJson.getValueMap();
    }

    protected Map<String,Object> getDescAssgrpValue(int entryIndex){
        DynamicObject assgrpDynValue = (DynamicObject)getEntryValue("descassgrp", entryIndex);
        if (assgrpDynValue == null) {
            return new HashMap<>(16);
        }
        FlexValueJson flexValueJson = new FlexValueJson(assgrpDynValue.getString("value"));
        return flexValueJson.getValueMap();
    }

    /**
     * Shared by the amount, quantity and price getters. It casts the raw row value to BigDecimal
     * and replaces an empty value with zero.
     */
    public BigDecimal getEntryBigDecimalValue(String entryKey, int entryIndex) {
        BigDecimal bigDecimal = (BigDecimal)getEntryValue(entryKey, entryIndex);
        return bigDecimal == null ? BigDecimal.ZERO : bigDecimal;
    }

    public Object getValue(String key) {
        return this.voucherEditModel.getValue(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject)this.voucherEditModel.getValue(key);
    }

    /**
     * Every per-row getter routes through here, so overriding it in a subclass changes every row
     * read.
     */
    public Object getEntryValue(String entryKey, int entryIndex) {
        return this.voucherEditModel.getValue(entryKey, entryIndex);
    }

    /**
     * Returns false both when no book is set and when the book's isbudget flag is off.
     */
    public boolean isBudget() {
        DynamicObject book = this.getBook();
        return book != null && book.getBoolean("isbudget");
    }

    public void setValue(String key, Object value) {
        this.voucherEditModel.setValue(key, value);
    }

    /**
     * Writes one field of one row, where row is the same zero-based index the getters take.
     */
    public void setValue(String entryEntityKey, Object value, int row) {
        this.voucherEditModel.setValue(entryEntityKey, value, row);
    }

}
