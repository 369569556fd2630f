/*
 * Holds one reciprocal ledger item that is waiting to be written off. It carries the identifiers
 * of its organisation, account, assist group, currencies and voucher, and both foreign and local
 * amounts together with their open balances. getBaseKey, getBaseFieldKey and groupByKey build
 * string keys and cache them in fields, so other records with matching keys can be grouped with
 * this one. compareTo decides whether two records may be written off against each other, and
 * compareToByInt gives them a sort score. The subtract and add balance methods move the open
 * balances in the direction that entryType or localEntryType derives from the sign of the original
 * amount.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 核销对象
 */
public class ReciprocalRecord implements Serializable, Cloneable {

    /**
     * assgrpVals is transient, so a deserialized copy has it null and getAssgrpValStr then yields
     * the JSON of an empty map.
     */
    private static final long serialVersionUID = -8208623489881848017L;
    /**
     * 主键
     */
    private Long id;

    /**
     * 户号
     */
    private Long masterId;

    /**
     * 组织
     */
    private Long org;

    /**
     * 核算账簿
     */
    private Long bookType;

    /**
     * 会计期间
     */
    private Long period;

    /**
     * 会计科目的会计账表
     */
    private Long accountTable;

    /**
     * 会计科目
     */
    private Long account;

    /**
     * 会计科目主键
     */
    private Long accountPkId;

    /**
     * 辅助核算组
     */
    private Long assgrp;

    /**
     * 辅助核算组编码和值
     */
    private transient Map<String, Object> assgrpVals;

    /**
     * 原币币别ID
     */
    private Long currency;

    /**
     * 原币发生额
     */
    private BigDecimal amountFor;

    /**
     * 原币余额（待核销）
     */
    private BigDecimal amountBalFor;

    /**
     * 本位币币别ID
     */
    private Long localCurrency;

    /**
     * 本位币发生额
     */
    private BigDecimal amount;

    /**
     * 本位币余额（待核销）
     */
    private BigDecimal amountBal;

    /**
     * 业务日期
     */
    private Date bizDate;

    /**
     * 到期日
     */
    private Date expireDate;

    /**
     * 业务单号
     */
    private String bizNum;

    /**
     * 摘要
     */
    private String description;

    /**
     * 凭证主键
     */
    private Long voucherId;

    /**
     * 凭证分录id
     */
    private Long vchEntryId;

    /**
     * 记录状态
     */
    private String status;

    /**
     * 往来类型
     */
    private String sourceType;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 核销方向
     */
    private String entryType = null;

    /**
     * 核销方案基本值key
     */
    private String baseFieldKey;

    /**
     * 核销方案基本值key（不包含业务单号）
     */
    private String baseKey;

    /**
     * 分组key
     */
    private String groupByKey;

    /**
     * 当前使用的核销折算单位的名称
     */
    private String curUnitName;

    private static final int NUMBER_OF_COMPARE = 3;

    /**
     * 创建人ID
     */
    private Long creatorId;

    /**
     * 核销人ID
     */
    private Long writeOffPerson;

    /**
     * 凭证分录借贷标识
     */
    private String entryDc;

    /**
     * 生效日期
     */
    private Date effectiveDate;

    /**
     * 失效日期
     */
    private Date uneffectiveDate;

    /**
     * 记账日期
     */
    private Date bookeddate;

    /**
     * 往来核算主档记录id
     */
    private Long recordid;

    /**
     * 原币核销时间
     */
    private Date forWriteOffDate;

    /**
     * 本币核销时间
     */
    private Date localWriteOffDate;

    /**
     * 往来公共辅助资料
     */
    private Map<String, Long> rcpComAssist;

    /**
     * 本币待核销余额
     */
    private BigDecimal leavingAmount;

    /**
     * 原币待核销余额
     */
    private BigDecimal leavingAmountFor;

    @SdkDeprecated
    public Long getId() {
        return id;
    }

    @SdkDeprecated
    public void setId(Long lId) {
        this.id = lId;
    }

    @SdkDeprecated
    public Long getMasterId() {
        return masterId;
    }

    @SdkDeprecated
    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    @SdkDeprecated
    public Long getOrg() {
        return org;
    }

    @SdkDeprecated
    public void setOrg(Long lOrg) {
        this.org = lOrg;
    }

    @SdkDeprecated
    public Long getBookType() {
        return bookType;
    }

    @SdkDeprecated
    public void setBookType(Long lBookType) {
        this.bookType = lBookType;
    }

    @SdkDeprecated
    public Long getPeriod() {
        return period;
    }

    @SdkDeprecated
    public void setPeriod(Long lPeriod) {
        this.period = lPeriod;
    }

    @SdkDeprecated
    public Long getAccountTable() {
        return accountTable;
    }

    @SdkDeprecated
    public void setAccountTable(Long lAccountTable) {
        this.accountTable = lAccountTable;
    }

    @SdkDeprecated
    public Long getAccount() {
        return account;
    }

    @SdkDeprecated
    public void setAccount(Long lAccount) {
        this.account = lAccount;
    }

    @SdkDeprecated
    public Long getAccountPkId() {
        return accountPkId;
    }

    @SdkDeprecated
    public void setAccountPkId(Long lAccountPkId) {
        this.accountPkId = lAccountPkId;
    }

    @SdkDeprecated
    public Long getAssgrp() {
        return assgrp;
    }

    @SdkDeprecated
    public void setAssgrp(Long lAssgrp) {
        this.assgrp = lAssgrp;
    }

    /**
     * Returns the stored map itself, so changes made by the caller show up in this record.
     */
    @SdkDeprecated
    public Map<String, Object> getAssgrpVals() {
        return assgrpVals;
    }

    /**
     * Serialises the assist group values with fastjson; a null map is rendered as an empty JSON
     * object instead of the text null.
     */
    @SdkDeprecated
    public String getAssgrpValStr() {
        if (Objects.isNull(assgrpVals)) {
            return JSON.toJSONString(new HashMap<>(0));
        }
        return JSON.toJSONString(assgrpVals);
    }

    /**
     * Always returns a new empty list, whatever the record holds.
     */
    public List<WriteOffField> getAssgrpItem() {
        return new ArrayList<>(0);
    }

    @SdkDeprecated
    public void setAssgrpVals(Map<String, Object> lAssgrpVals) {
        this.assgrpVals = lAssgrpVals;
    }

    @SdkDeprecated
    public Long getCurrency() {
        return currency;
    }

    @SdkDeprecated
    public void setCurrency(Long lCurrency) {
        this.currency = lCurrency;
    }

    @SdkDeprecated
    public BigDecimal getAmountFor() {
        return amountFor;
    }

    @SdkDeprecated
    public void setAmountFor(BigDecimal lAmountFor) {
        this.amountFor = lAmountFor;
    }

    @SdkDeprecated
    public BigDecimal getAmountBalFor() {
        return amountBalFor;
    }

    @SdkDeprecated
    public void setAmountBalFor(BigDecimal lAmountBalFor) {
        this.amountBalFor = lAmountBalFor;
    }

    @SdkDeprecated
    public Long getLocalCurrency() {
        return localCurrency;
    }

    @SdkDeprecated
    public void setLocalCurrency(Long lLocalCurrency) {
        this.localCurrency = lLocalCurrency;
    }

    @SdkDeprecated
    public BigDecimal getAmount() {
        return amount;
    }

    @SdkDeprecated
    public void setAmount(BigDecimal lAmount) {
        this.amount = lAmount;
    }

    @SdkDeprecated
    public BigDecimal getAmountBal() {
        return amountBal;
    }

    @SdkDeprecated
    public void setAmountBal(BigDecimal lAmountBal) {
        this.amountBal = lAmountBal;
    }

    @SdkDeprecated
    public Date getBizDate() {
        return bizDate;
    }

    @SdkDeprecated
    public void setBizDate(final Date bizDate) {
        this.bizDate = bizDate;
    }

    @SdkDeprecated
    public Date getExpireDate() {
        return expireDate;
    }

    @SdkDeprecated
    public void setExpireDate(Date dExpireDate) {
        this.expireDate = dExpireDate;
    }

    @SdkDeprecated
    public String getBizNum() {
        return bizNum;
    }

    @SdkDeprecated
    public void setBizNum(String sBizNum) {
        this.bizNum = sBizNum;
    }

    @SdkDeprecated
    public String getDescription() {
        return description;
    }

    @SdkDeprecated
    public void setDescription(String sDescription) {
        this.description = sDescription;
    }

    @SdkDeprecated
    public Long getVoucherId() {
        return voucherId;
    }

    @SdkDeprecated
    public void setVoucherId(Long lVoucherId) {
        this.voucherId = lVoucherId;
    }

    @SdkDeprecated
    public Long getVchEntryId() {
        return vchEntryId;
    }

    @SdkDeprecated
    public void setVchEntryId(Long lVchEntryId) {
        this.vchEntryId = lVchEntryId;
    }

    @SdkDeprecated
    public String getStatus() {
        return status;
    }

    @SdkDeprecated
    public void setStatus(String strStatus) {
        this.status = strStatus;
    }

    @SdkDeprecated
    public String getSourceType() {
        return sourceType;
    }

    @SdkDeprecated
    public void setSourceType(String strSourceType) {
        this.sourceType = strSourceType;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    @SdkDeprecated
    public void setModifyTime(Date dModifyTime) {
        this.modifyTime = dModifyTime;
    }

    public String getBaseFieldKey() {
        return baseFieldKey;
    }

    public void setBaseFieldKey(String baseFieldKey) {
        this.baseFieldKey = baseFieldKey;
    }

    public String getCurUnitName() {
        return curUnitName;
    }

    public void setCurUnitName(String curUnitName) {
        this.curUnitName = curUnitName;
    }

    @SdkDeprecated
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    @SdkDeprecated
    public void setEffectiveDate(final Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    @SdkDeprecated
    public Date getUneffectiveDate() {
        return uneffectiveDate;
    }

    @SdkDeprecated
    public void setUneffectiveDate(Date uneffectiveDate) {
        this.uneffectiveDate = uneffectiveDate;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getWriteOffPerson() {
        return writeOffPerson;
    }

    public void setWriteOffPerson(Long writeOffPerson) {
        this.writeOffPerson = writeOffPerson;
    }

    @SdkDeprecated
    public String getEntryDc() {
        return entryDc;
    }

    @SdkDeprecated
    public void setEntryDc(String entryDc) {
        this.entryDc = entryDc;
    }

    @SdkDeprecated
    public Date getBookeddate() {
        return bookeddate;
    }

    @SdkDeprecated
    public void setBookeddate(Date bookeddate) {
        this.bookeddate = bookeddate;
    }

    /**
     * Wrapping in Optional lets getBaseKey test for presence without a null check; the map is
     * absent until the first putRcpComAssist call.
     */
    public Optional<Map<String, Long>> getRcpComAssist() {
        return Optional.ofNullable(this.rcpComAssist);
    }

    /**
     * The map is created lazily as a LinkedHashMap, so its values keep insertion order, and
     * getBaseKey appends them in that order. A value put after getBaseKey has already run does not
     * change the cached base key.
     */
    public void putRcpComAssist(String key, Long value) {
        if (Objects.isNull(this.rcpComAssist)) {
            this.rcpComAssist = new LinkedHashMap<>(1);
        }
        this.rcpComAssist.put(key, value);
    }

    /**
     * Returns true when the original amount is zero or positive, false when negative; amountFor
     * must be set or the compareTo call throws NullPointerException.
     */
    public Boolean getBuyerFor() {
        if (amountFor.compareTo(BigDecimal.ZERO) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Same sign test as getBuyerFor, applied to the local amount.
     */
    public Boolean getBuyerLocal() {
        if (amount.compareTo(BigDecimal.ZERO) >= 0)
            return true;
        else
            return false;
    }

    /**
     * Tests whether this record and the given one may be written off against each other, returning
     * false at the first rule that fails. id, baseKey inputs and both balances of both records
     * must be non-null, and bizNum too when the scheme requires matching business numbers.
     */
    @SdkDeprecated
    public Boolean compareTo(ReciprocalRecord record, boolean isContainAmt, ReciprocalScheme scheme) {
        if (isContainAmt || scheme.isEquaCanVerfi()) {
            // When amounts must be equal, only the absolute foreign balances are compared, so 100
            // and -100 pass this rule while 100 and -90 fail.
            if (amountBalFor.abs().compareTo(record.amountBalFor.abs()) != 0) {
                return false;
            }
        }

        // Business numbers must match exactly unless the scheme allows different ones; bizNum is
        // dereferenced here only in that case.
        if (!scheme.isVerifiDiffBusiNo() && !bizNum.equals(record.bizNum)) {
            return false;
        }

        // A record with no foreign balance cannot pair with one whose local balance is zero, and
        // the reverse also holds. For example, a foreign balance of 0 here and a local balance of
        // 0 on the other record gives false.
        if (getAmountBalFor().compareTo(BigDecimal.ZERO) == 0
                && record.getAmountBal().compareTo(BigDecimal.ZERO) == 0
                || getAmountBal().compareTo(BigDecimal.ZERO) == 0
                && record.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }

        // A record never pairs with itself, identified by equal ids, and pairs only with records
        // whose account, assist group, currency and common assist key is the same.
        if (getId().equals(record.getId()) || !getBaseKey().equals(record.getBaseKey())) return false;

        // Rejects the pair when the helper checks on the product of one balance kind and the
        // direction of the other kind both hold. This is tested once as foreign product with local
        // direction and once as local product with foreign direction.
        if (RcpWriteOffUtils.isZeroByMultiply(getAmountBalFor(), record.getAmountBalFor()) && RcpWriteOffUtils.isSameDc(getAmountBal(), record.getAmountBal())
                || RcpWriteOffUtils.isZeroByMultiply(getAmountBal(), record.getAmountBal()) && RcpWriteOffUtils.isSameDc(getAmountBalFor(), record.getAmountBalFor())
        ) {
            return false;
        }

        // Also rejects the pair when the helper reports zero for both the foreign product and the
        // local product of the two balances.
        if (RcpWriteOffUtils.isZero(record.getAmountBalFor().multiply(getAmountBalFor()))
                && RcpWriteOffUtils.isZero(record.getAmountBal().multiply(getAmountBal()))) {
            return false;
        }

        return true;
    }

    /**
     * 计算比较打分：基础key占±5，金额或业务单号占±1
     */
    @SdkDeprecated
    public Integer compareToByInt(ReciprocalRecord record, ReciprocalScheme scheme) {
        // Base key order contributes ±5 and the later step at most ±1, so the key decides the sign
        // whenever the keys differ. For example, a greater key with a smaller amount gives 5 - 1 =
        // 4.
        Integer comparRst = 0;
        String key = getBaseKey();
        String oppKey = record.getBaseKey();
        if (key.compareTo(oppKey) > 0) comparRst += 5;
        else if (key.compareTo(oppKey) < 0) comparRst -= 5;

        // When business numbers must match, the business number breaks ties only between equal
        // absolute foreign balances. For example, equal amounts with a smaller bizNum add -1.
        if (!scheme.isVerifiDiffBusiNo()) {
            int rst = compareByAmount(record);
            if (rst == 0) {
                comparRst += compareByBiznum(record);
            } else {
                comparRst += rst;
            }
        } else {
            comparRst += compareByAmount(record);
        }
        return comparRst;
    }

    /**
     * Builds the grouping key and caches it together with the unit name it was built for. The
     * context must supply a non-null current unit name.
     */
    @SdkDeprecated
    public String groupByKey(ReciprocalContext context, boolean isContainAmt) {
        String ctxUnitName = context.getCurUnit();
        // The cached key is reused only while the context unit name equals the one stored at the
        // last build.
        if (groupByKey != null && ctxUnitName.equals(curUnitName)) {
            return groupByKey;
        }

        ReciprocalScheme scheme = context.getScheme();
        String key = getBaseFieldKey(scheme);
        // The amount suffix is appended only on the call that switches curUnitName to the context
        // unit. For example, with amountBalFor of -300.00, base field key 101-7-1-B01 becomes
        // 101-7-1-B01-300.00, because abs keeps the scale.
        if (!ctxUnitName.equals(curUnitName)) {
            curUnitName = ctxUnitName;
            if (isContainAmt || scheme.isEquaCanVerfi()) {
                key += "-" + amountBalFor.abs();
            }
        }
        groupByKey = key;
        return groupByKey;
    }

    @SdkDeprecated
    public String getBaseKey() {
        // Computed once and then cached, so account, assgrp, currency and any rcpComAssist entries
        // must be set before the first call. A null part is appended as the text null.
        if (baseKey == null) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(account).append("-").append(assgrp).append("-").append(currency);
            // Each common assist value is appended in map order; with account 101, assgrp 7,
            // currency 1 and one value 55 the key is 101-7-1-55.
            if (this.getRcpComAssist().isPresent()) {
                Map<String, Long> rcpComAssist = this.getRcpComAssist().get();
                for (Map.Entry<String, Long> entry : rcpComAssist.entrySet()) {
                    strBuilder.append("-").append(entry.getValue());
                }
            }
            baseKey = strBuilder.toString();
        }
        return baseKey;
    }

    /**
     * 获取核销基础字段key
     */
    @SdkDeprecated
    private String getBaseFieldKey(ReciprocalScheme scheme) {
        // Cached on first use and settable through setBaseFieldKey, so a later scheme with a
        // different business number rule does not rebuild it.
        if (baseFieldKey == null) {
            baseFieldKey = getBaseKey();
            // Unless the scheme allows different business numbers, the number is added to the key,
            // turning 101-7-1-55 into 101-7-1-55-B01 for bizNum B01.
            if (!scheme.isVerifiDiffBusiNo()) {
                baseFieldKey += "-" + bizNum;
            }
        }
        return baseFieldKey;
    }

    /**
     * While the entryType field is null, the direction comes from the sign of amountFor: zero or
     * positive gives 0 and negative gives 1.
     */
    @SdkDeprecated
    public String entryType() {
        if (entryType == null) {
            if (amountFor.compareTo(BigDecimal.ZERO) >= 0) {
                return "0";
            } else {
                return "1";
            }
        } else {
            return entryType;
        }
    }

    /**
     * Same rule as entryType but driven by the local amount; a non-null entryType field overrides
     * both methods alike.
     */
    @SdkDeprecated
    public String localEntryType() {
        if (entryType == null) {
            if (amount.compareTo(BigDecimal.ZERO) >= 0) {
                return "0";
            } else {
                return "1";
            }
        } else {
            return entryType;
        }
    }

    /**
     * Returns 1 when the foreign balance is negative, or when it is zero and the local balance is
     * zero or negative. For example, a foreign balance of 0 with a local balance of 5 gives 0, and
     * with a local balance of 0 it gives 1.
     */
    @SdkDeprecated
    public String recordType() {
        if (amountBalFor.compareTo(BigDecimal.ZERO) <= 0
                && (amountBalFor.compareTo(BigDecimal.ZERO) != 0 || amountBal.compareTo(BigDecimal.ZERO) <= 0)) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Shrinks the foreign balance by a positive write-off amount whichever way it points. For
     * example, amountFor -100 gives type 1, so a balance of -100 written off by 40 becomes -60.
     */
    @SdkDeprecated
    public void substractBalFor(BigDecimal writeOffAmtFor) {
        if ("0".equals(entryType())) {
            amountBalFor = amountBalFor.subtract(writeOffAmtFor);
        } else {
            amountBalFor = amountBalFor.add(writeOffAmtFor);
        }
    }

    /**
     * Local counterpart of substractBalFor, using localEntryType so the local direction follows
     * the sign of the local amount.
     */
    @SdkDeprecated
    public void substractBalLocal(BigDecimal writeOffAmt) {
        if ("0".equals(localEntryType())) {
            amountBal = amountBal.subtract(writeOffAmt);
        } else {
            amountBal = amountBal.add(writeOffAmt);
        }
    }

    /**
     * Exact inverse of substractBalFor for the same direction, so it restores a balance after a
     * write-off is undone. For example, -60 with 40 added back on type 1 returns to -100.
     */
    public void addBalFor(BigDecimal writeOffAmtFor) {
        if ("0".equals(entryType())) {
            amountBalFor = amountBalFor.add(writeOffAmtFor);
        } else {
            amountBalFor = amountBalFor.subtract(writeOffAmtFor);
        }
    }

    /**
     * Exact inverse of substractBalLocal, using the direction from the local amount.
     */
    public void addBalLocal(BigDecimal writeOffAmt) {
        if ("0".equals(localEntryType())) {
            amountBal = amountBal.add(writeOffAmt);
        } else {
            amountBal = amountBal.subtract(writeOffAmt);
        }
    }

    /**
     * Orders by absolute foreign balance only, returning -1, 0 or 1, so the sign of the balance is
     * ignored.
     */
    private int compareByAmount(ReciprocalRecord record) {
        BigDecimal amt = this.amountBalFor.abs();
        BigDecimal oppAmt = record.amountBalFor.abs();
        if (amt.compareTo(oppAmt) > 0) return 1;
        else if (amt.compareTo(oppAmt) < 0) return -1;
        else return 0;
    }

    /**
     * Lexical order of business numbers reduced to -1, 0 or 1; both numbers must be non-null.
     */
    private int compareByBiznum(ReciprocalRecord record) {
        if (this.bizNum.compareTo(record.getBizNum()) > 0) return 1;
        else if (this.bizNum.compareTo(record.getBizNum()) < 0) return -1;
        else return 0;
    }

    public Long getRecordid() {
        return recordid;
    }

    public void setRecordid(final Long recordid) {
        this.recordid = recordid;
    }

    public Date getForWriteOffDate() {
        return forWriteOffDate;
    }

    public void setForWriteOffDate(final Date forwriteoffdate) {
        this.forWriteOffDate = forwriteoffdate;
    }

    public Date getLocalWriteOffDate() {
        return localWriteOffDate;
    }

    public void setLocalWriteOffDate(Date localWriteOffDate) {
        this.localWriteOffDate = localWriteOffDate;
    }

    public BigDecimal getLeavingAmount() {
        return leavingAmount;
    }

    public void setLeavingAmount(BigDecimal leavingAmount) {
        this.leavingAmount = leavingAmount;
    }

    public BigDecimal getLeavingAmountFor() {
        return leavingAmountFor;
    }

    public void setLeavingAmountFor(BigDecimal leavingAmountFor) {
        this.leavingAmountFor = leavingAmountFor;
    }

    /**
     * A shallow copy: the clone shares the assgrpVals and rcpComAssist maps with this record and
     * starts with the same cached keys and unit name. The checked exception cannot occur because
     * the class implements Cloneable.
     */
    @Override
    protected ReciprocalRecord clone() {
        try {
            return (ReciprocalRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Includes the cached keys and unit name, so the output shows which grouping state the record
     * is in.
     */
    @Override
    public String toString() {
        return "ReciprocalRecord{" +
                "id=" + id +
                ", masterId=" + masterId +
                ", org=" + org +
                ", bookType=" + bookType +
                ", period=" + period +
                ", accountTable=" + accountTable +
                ", account=" + account +
                ", accountPkId=" + accountPkId +
                ", assgrp=" + assgrp +
                ", assgrpVals=" + assgrpVals +
                ", currency=" + currency +
                ", amountFor=" + amountFor +
                ", amountBalFor=" + amountBalFor +
                ", localCurrency=" + localCurrency +
                ", amount=" + amount +
                ", amountBal=" + amountBal +
                ", bizDate=" + bizDate +
                ", expireDate=" + expireDate +
                ", bizNum='" + bizNum + '\'' +
                ", description='" + description + '\'' +
                ", voucherId=" + voucherId +
                ", vchEntryId=" + vchEntryId +
                ", status='" + status + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", modifyTime=" + modifyTime +
                ", entryType='" + entryType + '\'' +
                ", baseFieldKey='" + baseFieldKey + '\'' +
                ", baseKey='" + baseKey + '\'' +
                ", groupByKey='" + groupByKey + '\'' +
                ", curUnitName='" + curUnitName + '\'' +
                ", creatorId=" + creatorId +
                ", writeOffPerson=" + writeOffPerson +
                ", entryDc='" + entryDc + '\'' +
                ", effectiveDate=" + effectiveDate +
                ", uneffectiveDate=" + uneffectiveDate +
                ", bookeddate=" + bookeddate +
                ", recordid=" + recordid +
                ", forWriteOffDate=" + forWriteOffDate +
                ", localWriteOffDate=" + localWriteOffDate +
                ", leavingAmount=" + leavingAmount +
                ", leavingAmountFor=" + leavingAmountFor +
                '}';
    }
}
