/*
 * Holds one current-account balance row. String constants give the property keys, e.g. AMOUNTBAL =
 * "amountbal", and typed fields hold the row's values through plain getters and setters. Nothing
 * here checks, converts or links values, and every field declared in this class is a reference
 * type, so each one stays null until its setter is called. Shared members come from
 * AbstractBalData; this class adds the amounts, dates, voucher links, write-off state and people.
 */
package kd.fi.gl.accountref.constant;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <p>往来余额</p>
 */
public class AcccurrentData extends AbstractBalData {

    /** 组织 */
    public static final String ORG = "org";
    /** 期间 */
    public static final String PERIOD = "period";
    /** 科目 */
    public static final String ACCOUNT = "account";
    /** 凭证分录ID*/
    public static final String VOUCHERENTRY = "voucherentry";
    /** 凭证ID*/
    public static final String VOUCHERID = "voucherid";
    /** 核销状态*/
    public static final String STATUS = "status";
    /** 单据类型 */
    public static final String SOURCETYPE = "sourcetype";
    /** 到期日*/
    public static final String EXPIREDATE = "expiredate";
    /** 摘要*/
    public static final String DESCRIPTION = "description";
    /** 单据编码*/
    public static final String BIZNUM = "biznum";
    /** 单据日*/
    public static final String BIZ_DATE = "bizdate";
    /**
     * Property keys for the four amount values. Each string matches the name of one BigDecimal
     * field below, e.g. AMOUNTBALFOR for amountBalFor.
     */
    public static final String AMOUNTBALFOR = "amountbalfor";
    public static final String AMOUNTBAL = "amountbal";
    public static final String AMOUNTFOR = "amountfor";
    public static final String AMOUNT = "amount";
    /** 本位币*/
    public static final String LOCALCURRENCY = "localcurrency";
    /** 内码 */
    public static final String MASTERID = "masterid";
    /**生效日期*/
    public static final String EFFECTIVE_DATE = "effectivedate";
    /**失效日期*/
    public static final String UN_EFFECTIVE_DATE = "uneffectivedate";

    /**
     * Property keys for entryDc, creator, writeOffPerson and bookedDate. These fields are declared
     * last and have no Chinese label.
     */
    public static final String ENTRYDC = "entrydc";
    public static final String CREATOR = "creator";
    public static final String WRITEOFFPERSON = "writeoffperson";
    public static final String BOOKEDDATE = "bookeddate";
    /**
     * The status value that means not written off, as the status field's comment says. Status is a
     * String, so compare it with equals rather than ==.
     */
    public static final String STATUS_NOT_WRITEOFF = "0";

    /**
     * The amount fields are null until set, so any arithmetic on them needs a null check first.
     * Unlike Date, BigDecimal is immutable, so sharing an instance between rows cannot change
     * either row.
     */
    private BigDecimal amountFor;
    private BigDecimal amountBalFor;
    /**本位币*/
    private Long localCurrency;
    private BigDecimal amount;
    private BigDecimal amountBal;
    /**单据日期*/
    private Date bizDate;
    /**到期日期*/
    private Date expireDate;
    /**单据编码*/
    private String bizNum;
    /** 摘要*/
    private String description;
    /**凭证ID*/
    private Long voucherId;
    /**分录ID*/
    private Long vchEntryId;
    /**核销状态0为未核销*/
    private String status;
    /**单据类型*/
    private String sourceType;
    /**修改时间*/
    private Date modifyTime;
    /**内码*/
    private Long masterId;
    /**生效日期*/
    private Date effectivedate;
    /**失效日期*/
    private Date uneffectivedate;

    /**
     * Stored as a raw String. No value is checked or limited here.
     */
    private String entryDc;

    /**
     * A bare id, not a loaded object. The same holds for writeOffPerson below.
     */
    private Long creator;

    private Long writeOffPerson;

    /**
     * Like the other Date fields, this holds the caller's own Date object.
     */
    private Date bookedDate;


    public String getEntryDc() {
        return entryDc;
    }

    public void setEntryDc(String entryDc) {
        this.entryDc = entryDc;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getWriteOffPerson() {
        return writeOffPerson;
    }

    public void setWriteOffPerson(Long writeOffPerson) {
        this.writeOffPerson = writeOffPerson;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public BigDecimal getAmountFor() {
        return amountFor;
    }

    public void setAmountFor(BigDecimal amountFor) {
        this.amountFor = amountFor;
    }

    public BigDecimal getAmountBalFor() {
        return amountBalFor;
    }

    public void setAmountBalFor(BigDecimal amountBalFor) {
        this.amountBalFor = amountBalFor;
    }

    public Long getLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(Long localCurrency) {
        this.localCurrency = localCurrency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountBal() {
        return amountBal;
    }

    public void setAmountBal(BigDecimal amountBal) {
        this.amountBal = amountBal;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * The reference is stored without a copy. Later changes made to the caller's Date will show in
     * this row.
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getVchEntryId() {
        return vchEntryId;
    }

    public void setVchEntryId(Long vchEntryId) {
        this.vchEntryId = vchEntryId;
    }

    /**
     * "0" (STATUS_NOT_WRITEOFF) means not written off. No other status value is defined here.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /**
     * Accessor names keep the field spelling effectivedate, while the matching key constant is
     * named EFFECTIVE_DATE with the value "effectivedate".
     */
    public Date getEffectivedate() {
        return effectivedate;
    }

    public void setEffectivedate(Date effectivedate) {
        this.effectivedate = effectivedate;
    }

    /**
     * Pairs with effectivedate. Nothing here checks that this date falls after the effective date.
     */
    public Date getUneffectivedate() {
        return uneffectivedate;
    }

    public void setUneffectivedate(Date uneffectivedate) {
        this.uneffectivedate = uneffectivedate;
    }
}
