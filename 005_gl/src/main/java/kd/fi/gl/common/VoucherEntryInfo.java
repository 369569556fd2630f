/*
 * Wraps one voucher entry row held in a DynamicObject and exposes typed getters and setters over
 * its named fields. Apart from the cached account number, the template sequence and the expand
 * map, every value lives in that shared DynamicObject. The amount helpers choose the debit or the
 * credit field from the row's direction flag, where "1" or an unset flag means debit.
 * loadAmountInfo fills the row from an AmountInfo in a fixed order and derives the price when
 * needed. Its overload then replaces the local rate with a calculated one.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证分录临时对象
 */
public class VoucherEntryInfo implements IVoucherEntry {

    /**
     * Template position of this row. It is kept on the wrapper only and is never written to the
     * DynamicObject.
     */
    private int templateSeq;

    /**
     * Appended to common-assist field names so the id column is addressed.
     */
    private static final String SUFFIX_ID = "_id";

    /**
     * Optional attribute map that stays null until setExpand is called. getAttr and setAttr treat
     * a null map as empty and not writable.
     */
    private Map<Object, Object> expand;

    private DynamicObject dynObj;

    private String accNumber;

    /**
     * Starts from a fresh DynamicObject of the given type, so every field begins at that type's
     * default.
     */
    protected static VoucherEntryInfo newEntryInfo(DynamicObjectType dt) {
        return new VoucherEntryInfo(new DynamicObject(dt));
    }

    protected VoucherEntryInfo(DynamicObject dynObj) {
        this.dynObj = dynObj;
    }

    public DynamicObject getDynObj() {
        return this.dynObj;
    }

    public Map<Object, Object> getExpand() {
        return expand;
    }

    public void setExpand(Map<Object, Object> expand) {
        this.expand = expand;
    }

    /**
     * Returns null both when no map is set and when the key is absent.
     */
    public Object getAttr(Object key) {
        if (expand == null) {
            return null;
        }
        return expand.get(key);
    }

    /**
     * Drops the value without error when no map is set, so setExpand must come first for
     * attributes to be kept.
     */
    public void setAttr(Object key, Object value) {
        if (expand != null) {
            expand.put(key, value);
        }
    }

    @SdkDeprecated
    public void setAccount(Long id) {
        dynObj.set("account_id", id);
    }

    @SdkDeprecated
    public Long getAccount() {
        return dynObj.getLong("account_id");
    }

    /**
     * A non-empty explicitly set number wins. Otherwise the number is read from the referenced
     * account object on each call, without caching. The result is "" when the account is not a
     * DynamicObject.
     */
    public String getAccNumber() {
        if (StringUtils.isEmpty(accNumber)) {
            Object acctDyn = dynObj.get("account");
            if (acctDyn instanceof DynamicObject) {
                return ((DynamicObject) acctDyn).getString("number");
            }
            return "";
        }
        return accNumber;
    }


    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    @SdkDeprecated
    public void setCurency(Long id) {
        dynObj.set("currency_id", id);
    }

    public Long getCurency() {
        return dynObj.getLong("currency_id");
    }

    @SdkDeprecated
    public void setUnit(Long id) {
        dynObj.set("measureunit_id", id);
    }

    public Long getUnit() {
        return dynObj.getLong("measureunit_id");
    }

    public String getDesc() {
        return dynObj.getString("edescription");
    }

    @SdkDeprecated
    public void setDesc(String desc) {
        dynObj.set("edescription", desc);
    }

    public void setSeq(int seq) {
        dynObj.set("seq", seq);
    }

    @Override
    public int getSeq() {
        return dynObj.getInt("seq");
    }

    @Override
    public long getCurrencyId() {
        return dynObj.getLong(GLField.id_("currency"));
    }

    @SdkDeprecated
    public void setOriAmt(BigDecimal dr, BigDecimal cr) {
        setAmt(dr, cr, "debitori", "creditori");
    }

    @Override
    public BigDecimal getOriAmt() {
        return getAmt("debitori", "creditori");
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
        return new Amount(getBigDecimal(field.getDebitField()), getBigDecimal(field.getCreditField()));
    }

    @Override
    public BigDecimal getBigDecimal(String prop) {
        return dynObj.getBigDecimal(prop);
    }

    @Override
    public Object get(String key) {
        return dynObj.get(key);
    }

    @SdkDeprecated
    public void setLocAmt(BigDecimal dr, BigDecimal cr) {
        setAmt(dr, cr, "debitlocal", "creditlocal");
    }

    public BigDecimal getlocAmt() {
        return getAmt("debitlocal", "creditlocal");
    }

    @Override
    public void set(String fieldKey, Object value) {
        dynObj.set(fieldKey, value);
    }

    @Override
    public void setBigDecimal(String field, BigDecimal decimal) {
        dynObj.set(field, decimal);
    }

    /**
     * Writes one side only. With entrydc "1" or unset, dr goes to drKey and cr is ignored;
     * otherwise cr goes to crKey and dr is ignored. The untouched side keeps its previous value.
     */
    private void setAmt(BigDecimal dr, BigDecimal cr, String drKey, String crKey) {
        String dc = getEntryDC() == null ? "1" : getEntryDC();
        if ("1".equals(dc)) {
            dynObj.set(drKey, dr);
        } else {
            dynObj.set(crKey, cr);
        }
    }

    /**
     * Mirrors setAmt when picking the field. For example, entrydc "-1" makes getOriAmt return
     * creditori, while "1" or an unset flag returns debitori.
     */
    BigDecimal getAmt(String drKey, String crKey) {
        String dc = getEntryDC() == null ? "1" : getEntryDC();
        BigDecimal rs;
        if ("1".equals(dc)) {
            rs = dynObj.getBigDecimal(drKey);
        } else {
            rs = dynObj.getBigDecimal(crKey);
        }
        return rs;
    }


    public BigDecimal getCreOri() {
        return dynObj.getBigDecimal("creditori");
    }

    public void setCreOri(BigDecimal value) {
        dynObj.set("creditori", value);
    }

    public BigDecimal getDebOri() {
        return dynObj.getBigDecimal("debitori");
    }

    public void setDebOri(BigDecimal value) {
        dynObj.set("debitori", value);
    }

    public BigDecimal getDebLoc() {
        return dynObj.getBigDecimal("debitlocal");
    }

    public void setDebLoc(BigDecimal value) {
        dynObj.set("debitlocal", value);
    }

    public BigDecimal getCreLoc() {
        return dynObj.getBigDecimal("creditlocal");
    }

    public void setCreLoc(BigDecimal value) {
        dynObj.set("creditlocal", value);
    }

    @SdkDeprecated
    public void setLocRate(BigDecimal value) {
        dynObj.set("localrate", value);
    }

    public BigDecimal getLocRate() {
        return dynObj.getBigDecimal("localrate");
    }

    @SdkDeprecated
    public void setQty(BigDecimal value) {
        dynObj.set("quantity", value);
    }

    public BigDecimal getQty() {
        return dynObj.getBigDecimal("quantity");
    }

    /**
     * Stores the absolute value, so a price of -12.5 is saved as 12.5. A null price is stored
     * unchanged.
     */
    public void setPrice(BigDecimal price) {
        if (price != null) {
            price = price.abs();
        }
        dynObj.set("price", price);
    }

    public BigDecimal getPrice() {
        return dynObj.getBigDecimal("price");
    }

    @SdkDeprecated
    public void setEntryDC(String dc) {
        // Any value other than "1" or "-1", null included, is ignored and the previous direction
        // stays.
        if ("1".equals(dc) || "-1".equals(dc)) {
            dynObj.set("entrydc", dc);
        }
    }

    @Override
    public String getEntryDC() {
        return dynObj.getString("entrydc");
    }

    @Override
    public Date getBizDate() {
        return dynObj.getDate("ebizdate");
    }

    @Override
    public void setBizDate(Date bizDate) {
        set("ebizdate", bizDate);
    }

    @Override
    public BigDecimal getDebitLocAmt() {
        return dynObj.getBigDecimal("debitlocal");
    }

    @Override
    public BigDecimal getDebitOriAmt() {
        return dynObj.getBigDecimal("debitori");
    }

    @Override
    public BigDecimal getCreditLocAmt() {
        return dynObj.getBigDecimal("creditlocal");
    }

    @Override
    public BigDecimal getCreditOriAmt() {
        return dynObj.getBigDecimal("creditori");
    }

    @SdkDeprecated
    public void setAssgrp(Long id) {
        dynObj.set("assgrp_id", id);
    }

    public Long getAssgrp() {
        return dynObj.getLong("assgrp_id");
    }

    @SdkDeprecated
    public void setExpireDate(Date enDate) {
        dynObj.set("expiredate", enDate);
    }

    public Date getExpireDate() {
        return dynObj.getDate("expiredate");
    }

    public int getTemplateSeq() {
        return this.templateSeq;
    }

    public void setTemplateSeq(int templateSeq) {
        this.templateSeq = templateSeq;
    }

    /**
     * The setters run before the price step because that step reads quantity and currency back
     * from the row. A price is set only when the quantity is nonzero.
     */
    public void loadAmountInfo(AmountInfo amountInfo) {
        setAssgrp(amountInfo.getAssgrpId());
        setAccount(amountInfo.getAccountId());
        setCurency(amountInfo.getCrrencyId());
        setLocRate(amountInfo.getRate());
        setQty(amountInfo.getQty());
        setUnit(amountInfo.getMeasureUnitID());
        Map<Integer, Long> comAssistIdMap = amountInfo.getComAssistIdMap();
        comAssistIdMap.forEach(this::setComAssist);
        if (getQty().compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal price = amountInfo.getPrice();
            // A zero price from AmountInfo is replaced by original amount divided by quantity, at
            // the currency's price scale and rounded half up. For example, amount 100, quantity 3
            // and scale 2 give 33.33.
            if (price.compareTo(BigDecimal.ZERO) == 0) {
                price = amountInfo.getOriAmount().divide(getQty(), GLUtil.getCurrencyPriceScale(getCurency()), RoundingMode.HALF_UP);
            }
            setPrice(price);
        }
        // Uses the direction carried by AmountInfo, not the row's entrydc. "1" fills both debit
        // fields and anything else fills both credit fields; the opposite side is not cleared.
        if ("1".equals(amountInfo.getDc())) {
            setDebOri(amountInfo.getOriAmount());
            setDebLoc(amountInfo.getLocAmount());
        } else {
            setCreOri(amountInfo.getOriAmount());
            setCreLoc(amountInfo.getLocAmount());
        }
    }

    /**
     * The one-argument load must run first because it sets localrate from AmountInfo. The rate
     * calculated from the original and local amounts at ratePrecision then overwrites it.
     */
    public void loadAmountInfo(AmountInfo amountInfo, IRateCalculator rateCalculator, int ratePrecision) {
        loadAmountInfo(amountInfo);
        setLocRate(rateCalculator.calRate(amountInfo.getOriAmount(), amountInfo.getLocAmount(), ratePrecision));
    }

    @Override
    public String toString() {
        // The local and original amounts shown are picked by entrydc, so only one side of each
        // appears.
        return String.format("VoucherEntryInfo at row number %s {acct:%s, assgrp:%s, amt in local:%s, amt in originAmt:%s, DC for %s, currency in %s, qty in %s, measure unit in %s, price in %s, expire date at %s}", getSeq(), getAccount(), getAssgrp(), this.getlocAmt(), this.getOriAmt(), getEntryDC(), getCurency(), getQty(), getUnit(), getPrice(), getExpireDate());
    }

    public void setOrg(Long org) {
        dynObj.set("eorg", org);
    }

    public void setPeriod(Long period) {
        dynObj.set("eperiod", period);
    }

    @Override
    public long getId() {
        // Always throws; getEntryId gives the row key.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getEntryId() {
        // Unboxes the primary key, so the object must carry a Long key.
        return (long) dynObj.getPkValue();
    }

    /**
     * The copy wraps the same DynamicObject and the same expand map, so field and attribute
     * changes through either wrapper show in both. Only accNumber and templateSeq are held
     * separately.
     */
    public VoucherEntryInfo copy() {
        VoucherEntryInfo voucherEntryInfo = new VoucherEntryInfo(this.dynObj);
        voucherEntryInfo.setAccNumber(this.accNumber);
        voucherEntryInfo.setTemplateSeq(this.templateSeq);
        voucherEntryInfo.setExpand(this.expand);
        return voucherEntryInfo;
    }

    public void setComAssist(int comAssistIndex, Long comAssist) {
        // The field name for the given index comes from CommonAssistUtil, with "_id" added to
        // reach the id column. getComAssist reads through the same name.
        dynObj.set(CommonAssistUtil.getComassistField(comAssistIndex) + SUFFIX_ID, comAssist);
    }

    public Long getComAssist(int comAssistIndex) {
        return dynObj.getLong(CommonAssistUtil.getComassistField(comAssistIndex) + SUFFIX_ID);
    }

}
