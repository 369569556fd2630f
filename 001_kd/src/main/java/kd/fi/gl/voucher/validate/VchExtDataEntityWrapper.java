/*
 * Holds per-voucher validation state next to the extended data entity. Construction wraps the
 * voucher object in a VchDynWrapper and creates a message builder and an entry error buffer that
 * share it. Validation steps then fill and read the exposed state: entry counts, debit and credit
 * account-number sets, on- and off-balance-sheet flags, currency and precision settings, sum-key
 * calculators and local-amount aggregators. Org, book type, period, booked date and the local-set
 * flag are delegated to VchDynWrapper. Source-type checks compare getSourceType() with
 * single-character codes. Many fields stay null or at their default until a setter runs, so
 * readers depend on earlier steps having set them.
 */
package kd.fi.gl.voucher.validate;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.voucher.util.LocalAmountAggregator;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

public class VchExtDataEntityWrapper extends ExtDataEntityWrapper {

    private final VchDynWrapper vchDynWrapper;

    private final VoucherValidateMsgBuilder msgBuilder;

    private final EntryErrorBuffer entryErrorBuffer;

    private List<AmountField> localAmountFields;

    public VchExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        super(extendedDataEntity);
        // getDyn comes from the superclass, so this works only after super(extendedDataEntity) has
        // run.
        vchDynWrapper = new VchDynWrapper(getDyn());
        msgBuilder = new VoucherValidateMsgBuilder();
        // The buffer receives this same builder instance, so buffered entry errors and
        // voucher-level messages are built by one shared object.
        entryErrorBuffer = new EntryErrorBuffer(msgBuilder);
    }

    public VchDynWrapper getVchDynWrapper() {
        return vchDynWrapper;
    }

    public VoucherValidateMsgBuilder getMsgBuilder() {
        return msgBuilder;
    }

    public EntryErrorBuffer getEntryErrorBuffer() {
        return entryErrorBuffer;
    }

    public long getOrgId() {
        return getVchDynWrapper().getOrgId();
    }

    public long getBookTypeId() {
        return getVchDynWrapper().getBookTypeId();
    }

    public long getPeriodId() {
        return getVchDynWrapper().getPeriodId();
    }

    public Date getBookedDate() {
        return getVchDynWrapper().getBookedDate();
    }

    public void setLocalSet(boolean localSet) {
        getVchDynWrapper().setLocalSet(localSet);
    }

    public boolean isLocalSet() {
        return getVchDynWrapper().isLocalSet();
    }

    private boolean existsOnBalanceSheetAccount = false;
    private boolean existsOffBalanceSheetAccount = false;

    private boolean amountNonMustInput;
    private boolean multiCurrency = false;
    private boolean isBudget;
    private int oriAmtPrecision;
    /**
     * Two counters, kept in one final array so callers can update them in place through
     * getEntryCountWithDc.
     */
    private final int[] entryCountWithDc = {0, 0};
    private int entryCount = 0;
    /**
     * Both sets are final and returned directly by their getters, so callers add account numbers
     * to these live instances; the initial capacity of 8 only presizes them.
     */
    private final Set<String> debitAccNumSet = new HashSet<>(8);
    private final Set<String> creditAccNumSet = new HashSet<>(8);
    /**
     * Boxed and starting at 0L; unlike the primitive fields, the setter also accepts null.
     */
    private Long currencyIdForCheckOriAmount = 0L;
    /**
     * Stays null until setAcAccMasterIdList runs.
     */
    private List<Long> acAccMasterIdList;

    private ComAssistTable accountTable;

    private List<ISumKeyCalc<?>> sumKeyCalcs;

    private CheckableSource checkableSource;

    public int getOriAmtPrecision() {
        return oriAmtPrecision;
    }

    public void setOriAmtPrecision(int oriAmtPrecision) {
        this.oriAmtPrecision = oriAmtPrecision;
    }

    public List<ISumKeyCalc<?>> getSumKeyCalcs() {
        return sumKeyCalcs;
    }

    public void setSumKeyCalcs(List<ISumKeyCalc<?>> sumKeyCalcs) {
        this.sumKeyCalcs = sumKeyCalcs;
    }

    private VoucherEntriesSummary voucherEntriesSummary;

    public VoucherEntriesSummary getVoucherEntriesSummary() {
        return voucherEntriesSummary;
    }

    public void setVoucherEntriesSummary(VoucherEntriesSummary voucherEntriesSummary) {
        this.voucherEntriesSummary = voucherEntriesSummary;
    }

    public int[] getEntryCountWithDc() {
        // Returns the array itself, not a copy, so writes by the caller change this wrapper's
        // counts.
        return entryCountWithDc;
    }

    public boolean isExistsOnBalanceSheetAccount() {
        return existsOnBalanceSheetAccount;
    }

    public void setExistsOnBalanceSheetAccount(boolean existsOnBalanceSheetAccount) {
        this.existsOnBalanceSheetAccount = existsOnBalanceSheetAccount;
    }

    public boolean isExistsOffBalanceSheetAccount() {
        return existsOffBalanceSheetAccount;
    }

    public void setExistsOffBalanceSheetAccount(boolean existsOffBalanceSheetAccount) {
        this.existsOffBalanceSheetAccount = existsOffBalanceSheetAccount;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public Set<String> getDebitAccNumSet() {
        return debitAccNumSet;
    }

    public Set<String> getCreditAccNumSet() {
        return creditAccNumSet;
    }

    public boolean isProfitVch() {
        // Calling equals on the literal makes a null source type yield false instead of throwing.
        return "1".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isExchangeRateVch() {
        return "2".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmortVch() {
        return "5".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAutoTransVch() {
        return "6".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isReClassVch() {
        return "e".equals(getVchDynWrapper().getSourceType());
    }

    /**
     * 损益、汇兑、摊销、自动转账、重分类
     */
    public boolean isFinalProcessVch() {
        // Short-circuits on the first match and is true for the codes "1", "2", "5", "6" and "e".
        // The carry-over code "c" and the interface code "a" are not included.
        return isProfitVch()
                || isExchangeRateVch()
                || isAmortVch()
                || isAutoTransVch()
                || isReClassVch();
    }

    public boolean isCarryOverVch() {
        return "c".equals(getVchDynWrapper().getSourceType());
    }

    //凭证来源是外部接口
    public boolean isSynVoucher() {
        return "a".equals(getVchDynWrapper().getSourceType());
    }

    public boolean isAmountNonMustInput() {
        return amountNonMustInput;
    }

    public void setAmountNonMustInput(boolean amountNonMustInput) {
        this.amountNonMustInput = amountNonMustInput;
    }

    public boolean isMultiCurrency() {
        return multiCurrency;
    }

    public void setMultiCurrency(boolean multiCurrency) {
        this.multiCurrency = multiCurrency;
    }

    public Long getCurrencyIdForCheckOriAmount() {
        return currencyIdForCheckOriAmount;
    }

    public void setCurrencyIdForCheckOriAmount(Long currencyIdForCheckOriAmount) {
        this.currencyIdForCheckOriAmount = currencyIdForCheckOriAmount;
    }

    public List<Long> getAcAccMasterIdList() {
        return acAccMasterIdList;
    }

    public void setAcAccMasterIdList(List<Long> acAccMasterIdList) {
        this.acAccMasterIdList = acAccMasterIdList;
    }

    public ComAssistTable getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(ComAssistTable accountTable) {
        this.accountTable = accountTable;
    }

    /**
     * Unlike the account-number sets, this set is not final. After setEntryOidSet replaces it,
     * references fetched earlier no longer see new additions.
     */
    private Set<Object> entryOidSet = new HashSet<>();

    public Set<Object> getEntryOidSet() {
        return entryOidSet;
    }

    public void setEntryOidSet(Set<Object> entryOidSet) {
        this.entryOidSet = entryOidSet;
    }

    public boolean isBudget() {
        return isBudget;
    }

    public void setBudget(boolean budget) {
        // Primitive boolean, so it reads false until a setter runs.
        isBudget = budget;
    }

    public CheckableSource getCheckableSource() {
        return checkableSource;
    }

    public void setCheckableSource(CheckableSource checkableSource) {
        this.checkableSource = checkableSource;
    }

    public List<AmountField> getLocalAmountFields() {
        // Null until setLocalAmountFields runs; callers must set it before iterating.
        return localAmountFields;
    }

    public void setLocalAmountFields(List<AmountField> localAmountFields) {
        this.localAmountFields = localAmountFields;
    }

    /**
     * Null until setLocalAmtAggregators runs; the getter returns the caller-supplied list without
     * copying it.
     */
    private List<LocalAmountAggregator> localAmtAggregators;

    public List<LocalAmountAggregator> getLocalAmtAggregators() {
        return localAmtAggregators;
    }

    public void setLocalAmtAggregators(List<LocalAmountAggregator> localAmtAggregators) {
        this.localAmtAggregators = localAmtAggregators;
    }
}
