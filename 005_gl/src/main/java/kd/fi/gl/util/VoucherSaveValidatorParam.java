/*
 * Gathers the values a voucher save check needs into one mutable object. The constructor copies
 * ids, currency scale, dates and source-type flags from the voucher entity and its book. The
 * remaining flags, cash amounts and totals start false or zero, for the check to fill in as it
 * works through the entries. Getters return stored values and arrays directly and setters
 * overwrite them, so any step of the check can read or change what an earlier step recorded.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.basedata.CurrencyConstant;

/**
 * 保存校验的参数Param
 *
 */
public class VoucherSaveValidatorParam {

    /**
     * 凭证实体
     */
    private ExtendedDataEntity dataEntity;

    /**
     * 凭证id
     */
    private long id;

    /**
     * 核算组织id
     */
    private long orgId;

    /**
     * 账簿id
     */
    private long bookId;

    /**
     * 核算期间id
     */
    private long periodId;

    /**
     * 本位币id
     */
    private long baseCurId;

    /**
     * 本位币精度
     */
    private int baseCurrencyScale;

    /**
     * 业务日期
     */
    private Date bizDate;

    /**
     * 记账日期
     */
    private Date bookedDate;

    /**
     * 是否期末结转
     */
    private boolean isFinalProcess;

    /**
     * 来源类型是否为"4"
     */
    private boolean isDap;

    /**
     * 是否冲销凭证
     */
    private boolean isReverse;

    /**
     * 来源类型是否为"a"
     */
    private boolean isSynVoucher;

    /**
     * 是否预算账簿
     */
    private boolean isBudget;

    /**
     * 四个校验变量
     */
    private boolean isHashCash = false; // 是否含有现金流
    private boolean existJournalAccount = false; // 是否含有日记账科目
    private boolean isHasPL = false;	// 是否包含损益类科目
    private boolean isNotC_NotPL = false;	// 是否非现金、非损益类科目

    /**
     * 三个现金流量相关变量
     */
    private boolean isHashMainCf = false;
    private boolean isHasSuppCf = false;
    private boolean plMainCf = false;

    /**
     * cashAmt holds three amounts and total holds two, each starting at zero, and the class gives
     * no meaning to their positions. getCashAmt and getTotal return the arrays themselves, so a
     * write to an element is seen by every later reader.
     */
    private BigDecimal[] cashAmt = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
    /**
     * Both cash totals start at zero rather than null, so they can be added to before any setter
     * has run.
     */
    private BigDecimal cashtotalamt = BigDecimal.ZERO;
    private BigDecimal cashtotalused = BigDecimal.ZERO;

    /**
     * 校验变量数组
     */
    private BigDecimal[] total = { BigDecimal.ZERO, BigDecimal.ZERO};

    /**
     * 凭证描述
     */
    private String vdesc = null;

    /**
     * localSet starts false and changes only through setLocalSet; the constructor never sets it.
     */
    private boolean localSet = false;

    /**
     * Leaves every id at 0, the dates, entity and description null, and the flags false, for
     * callers that fill the fields through setters.
     */
    public VoucherSaveValidatorParam() {
        super();
    }

    /**
     * Requires a voucher whose primary key is a Long and whose book and the book's base currency
     * are present. The key is cast and unboxed into id, and a missing book or currency fails at
     * its first lookup.
     */
    public VoucherSaveValidatorParam(ExtendedDataEntity dataEntity) {
        this.dataEntity = dataEntity;

        id = (Long) dataEntity.getBillPkId();

        DynamicObject voucher = dataEntity.getDataEntity();
        DynamicObject book = voucher.getDynamicObject("book");
        bookId = book.getLong("id");

        periodId = voucher.getLong("period_id");
        // The base currency id is read from the voucher's own field, while its scale comes from
        // the book's base currency, so the two values come from different objects.
        baseCurId = voucher.getLong("localcur_id");
        DynamicObject baseCurrency = book.getDynamicObject("basecurrency");
        baseCurrencyScale = baseCurrency.getInt(CurrencyConstant.Entity_AMT_Scale.key);
        bizDate = voucher.getDate("bizdate");
        bookedDate = voucher.getDate("bookeddate");

        // One source-type string drives three flags. Detecting an ending process is left to
        // VoucherSourceType, while the other two flags are exact string matches, so a null source
        // type makes both of those false.
        String sourceType = voucher.getString("sourcetype");
        isFinalProcess = VoucherSourceType.fromEndingProcess(sourceType);
        isDap = "4".equals(sourceType);
        isReverse = voucher.getBoolean("isreverse");
        isSynVoucher = "a".equals(sourceType);
        isBudget = book.getBoolean("isbudget");
        // orgId is read through the dotted path org.id rather than from a loaded org object.
        orgId = voucher.getLong("org.id");
    }


    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(ExtendedDataEntity dataEntity) {
        this.dataEntity = dataEntity;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getBaseCurId() {
        return baseCurId;
    }

    public void setBaseCurId(long baseCurId) {
        this.baseCurId = baseCurId;
    }

    public int getBaseCurrencyScale() {
        return baseCurrencyScale;
    }

    public void setBaseCurrencyScale(int baseCurrencyScale) {
        this.baseCurrencyScale = baseCurrencyScale;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public boolean isFinalProcess() {
        return isFinalProcess;
    }

    public void setFinalProcess(boolean finalProcess) {
        isFinalProcess = finalProcess;
    }

    public boolean isDap() {
        return isDap;
    }

    public void setDap(boolean dap) {
        isDap = dap;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public void setReverse(boolean reverse) {
        isReverse = reverse;
    }

    public boolean isSynVoucher() {
        return isSynVoucher;
    }

    public void setSynVoucher(boolean synVoucher) {
        isSynVoucher = synVoucher;
    }

    public boolean isBudget() {
        return isBudget;
    }

    public void setBudget(boolean budget) {
        isBudget = budget;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal[] getTotal() {
        return total;
    }

    /**
     * Replacing the array drops any values written into the old one, while holders of the old
     * reference keep seeing that old array.
     */
    public void setTotal(BigDecimal[] total) {
        this.total = total;
    }

    public String getVdesc() {
        return vdesc;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }

    public boolean isHashCash() {
        return isHashCash;
    }

    public void setHashCash(boolean isHashCash) {
        this.isHashCash = isHashCash;
    }

    public boolean isExistJournalAccount() {
        return existJournalAccount;
    }

    public void setExistJournalAccount(boolean existJournalAccount) {
        this.existJournalAccount = existJournalAccount;
    }

    public boolean isHasPL() {
        return isHasPL;
    }

    public void setHasPL(boolean isHasPL) {
        this.isHasPL = isHasPL;
    }

    public boolean isNotC_NotPL() {
        return isNotC_NotPL;
    }

    public void setNotC_NotPL(boolean isNotC_NotPL) {
        this.isNotC_NotPL = isNotC_NotPL;
    }

    public boolean isHashMainCf() {
        return isHashMainCf;
    }

    public void setHashMainCf(boolean isHashMainCf) {
        this.isHashMainCf = isHashMainCf;
    }

    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    public void setCashAmt(BigDecimal[] cashAmt) {
        this.cashAmt = cashAmt;
    }

    public BigDecimal getCashtotalamt() {
        return cashtotalamt;
    }

    public void setCashtotalamt(BigDecimal cashtotalamt) {
        this.cashtotalamt = cashtotalamt;
    }

    public BigDecimal getCashtotalused() {
        return cashtotalused;
    }

    public void setCashtotalused(BigDecimal cashtotalused) {
        this.cashtotalused = cashtotalused;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isHasSuppCf() {
        return isHasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        isHasSuppCf = hasSuppCf;
    }

    public boolean isLocalSet() {
        return localSet;
    }

    public void setLocalSet(boolean localSet) {
        this.localSet = localSet;
    }

	public Date getBookedDate() {
		return bookedDate;
	}

	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}
}
