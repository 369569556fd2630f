/*
 * Holds the shared state for one voucher validation run, on top of the base Context: the
 * operation's VoucherOption, caches of accounts, cash-flow items and per-organization settings,
 * snapshots of voucher rows read from the database, and sets of ids that validators collect.
 * Validators reach this state through plain getters and setters, and each caller must fill a field
 * before reading it. batchInitSynVch fills in the source type of every downstream sync target with
 * one query. close ends the run, and when the current-account flag is set it publishes the
 * collected account ids to the thread cache.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.flex.AccountFlexValueValidateService;
import kd.fi.gl.validate.flex.CashFlowItemFlexValueValidateService;
import kd.fi.gl.validate.flex.DescFlexValueValidateService;
import kd.fi.gl.voucher.map.IVoucherMapping;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.relation.SyncVoucherSource;
import kd.fi.gl.voucher.validate.util.AccountTypeGetter;

public class VoucherContext extends Context {

    // 由操作参数生成的凭证选项
    private VoucherOption voucherOption;

    /**
     * Set by the caller; no method here reads it.
     */
    private SimpleDateFormat simpleDateFormat;

    // 会计科目
    private IdDynCacheWrapper<AccountWrapper> accCache;

    // 现金流量项目
    private IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache;

    // 现金流量校验，key=核算主体id，value=现金流量校验到流量对应到期间，'startPeriodId,endPeriodId'
    private MapCache<Long, String> cashFlowValidateConfigCache;

    // 自动核对检测，key=核算主体id，value=是否开启自动核对
    private MapCache<Long, Boolean> autoCheckConfigCache;

    //原币金额，key=核算主体id，value=是否校验原币金额
    private MapCache<Long, Boolean> oriAmountValidateConfigCache;

    //表外科目，key=核算主体id，value=是否表外科目
    private MapCache<Long, Boolean> offSheetAccountValidateConfigCache;

    //表外科目，key=核算主体id，value=表外科目金额为空不报错的上下文
    private MapCache<Long, Boolean> amountNonMustInputConfigCache;

    //往年年度调整分录，key=核算主体id，value=数量/金额/单价是否做12项平衡检测
    private MapCache<Long, Boolean> ignoreQPAConsistencyCheckConfigCache;

    // 科目列表缓存，key=账簿id，value=对应账簿下的科目id-科目number流水
    private MapCache<String, ComAssistTable> accTableCache;

    // 辅助属性描述List缓存
    private MapCache<String, String> assistValueNameCache;

    // 已启用的期间列表，key=核算主体，value=该核算主体启用到的所有期间
    private MapCache<String, List<Long>> openedPeriodCache;

    /**
     * Id-keyed lookups of book and period objects, filled by whoever builds the context.
     */
    private IdDynCache bookDynCache;
    private IdDynCache periodDynCache;

    // 取凭证表数据，key=凭证id，value=其余凭证属性
    private Map<Long, Map<String, Object>> voucherStatusMapFromDb;

    /**
     * Keyed by voucher id like voucherStatusMapFromDb; only stored and returned here.
     */
    private Map<Long, String> reciStatusMapFromDb;

    /**
     * String-keyed objects handed between validators; the map is shared as given, not copied.
     */
    private Map<String, DynamicObject> accountVersionUpdateCache;

    private Map<String, DynamicObject> flexValueUpdateCache;

    /**
     * Flex id-value lookups, set from outside; the desc variant below is kept separately.
     */
    private FlexIdValueCache flexIdValueCache;

    private DescFlexIdValueCache descFlexIdValueCache;

    private DynamicObjectType vchDynType;

    /**
     * Voucher ids kept as strings, unlike the Long ids used by the other collections.
     */
    private List<String> vchIdListInDtx;

    // 整个账簿数据集里面所有用到的科目id
    private List<Long> allAccIds;

    // 整个账簿数据集里面所有用到的现金流量主项id
    private List<Long> allCfMainItemIds;

    private AccountFlexValueValidateService accountFlexValueValidateService;

    private CashFlowItemFlexValueValidateService cashFlowItemFlexValueValidateService;

    private AccountTypeGetter accountTypeGetter;

    // 没通过重复号校验的凭证
    private Set<Long> repeatNoVouchers;

    /**
     * Kept apart from repeatNoVouchers so the two sources of duplicate-number failures can be told
     * apart.
     */
    private Set<Long> repeatNoVouchersFromCodeRule;

    /**
     * Per-organization pair of a flag and a date, keyed by organization id.
     */
    private Map<Long, Tuple<Boolean, Date>> orgLocalSetCache;

    // 存储所有的校验的提交超类的集合
    private List<CheckableSource> checkableSources;

    /**
     * Ids stored as given by the caller; nothing here adds to this set.
     */
    private Set<Long> hasSubmitedIds;

    /**
     * Checked by close; when true, close marks the VoucherOption and publishes the currentAccount
     * set. It is set independently of whether any id was added.
     */
    private boolean existsCurrentAccount;

    /**
     * Created lazily by getCurrentAccount or addCurrentAccount, so it may stay null if neither is
     * called.
     */
    private Set<Long> currentAccount;

    /**
     * 同步到下游中的凭证的目标数据
     */
    private Map<Long, SyncVoucherSource> syncVch;

    private DescFlexValueValidateService descFlexValueValidateService;

    //摘要维度，用于缓存获取，防止二次查询
    private List<Long> allDescFlexesIds;

    //摘要维度缓存数据
    private IdDynCacheWrapper<DescFlexesWrapper> descFlexesCache;

    /**
     * Returns the stored map itself, so changes made by callers are seen by batchInitSynVch.
     */
    public Map<Long, SyncVoucherSource> getSyncVch() {
        return syncVch;
    }

    public void setSyncVch(Map<Long, SyncVoucherSource> synVch) {
        this.syncVch = synVch;
    }

    /**
     * Must run after setSyncVch, since an unset map is dereferenced at once. It reads sourcetype
     * for every source voucher in one query and writes it onto each sync target. With an empty map
     * it returns before querying.
     */
    public void batchInitSynVch() {
        if (syncVch.isEmpty()) {
            return;
        }
        // Several targets may share a source voucher, so the id list can hold duplicates; the "in"
        // filter still matches each row once.
        List<Long> collectSrcIds = this.syncVch.values().stream().map(IVoucherMapping::getSourceVoucherId)
            .collect(Collectors.toList());
        // The DataSet is opened in try-with-resources so it is closed even if filling a target
        // throws.
        try (
            DataSet query = QueryServiceHelper.queryDataSet("kd.fi.gl.voucher.validate.VoucherContext.batchInitSynVch",
                "gl_voucher", "id,sourcetype",
                new QFilter("id", "in", collectSrcIds).toArray(), null)
        ) {
            // 按源凭证id回填来源类型
            Map<Long, String> srcVch2Type = new HashMap<>();
            // Builds an id-to-sourcetype map; a source id with no row in gl_voucher simply has no
            // entry.
            for (Row row : query) {
                srcVch2Type.put(row.getLong("id"), row.getString("sourcetype"));
            }
            // Looks up by getSourceVoucher().getId() rather than the id used in the query, so each
            // target gets the type of its source object. A target whose source has no row gets
            // null. Example: targets 7 and 8 both point to source 100 with sourcetype A, so both
            // end up with A.
            this.syncVch.values()
                .forEach(
                    synSourceVoucher -> synSourceVoucher.setSourceType(srcVch2Type.get(synSourceVoucher
                        .getSourceVoucher().getId())));
        }
    }

    /**
     * The base class stores the option first. A new VoucherOption is then built from it on each
     * call, replacing any option passed earlier to setVoucherOption.
     */
    @Override
    public void setOperateOption(OperateOption operateOption) {
        super.setOperateOption(operateOption);
        this.setVoucherOption(new VoucherOption(operateOption));
    }

    /**
     * Null until setOperateOption or setVoucherOption runs; close dereferences it when the
     * current-account flag is true.
     */
    public VoucherOption getVoucherOption() {
        return voucherOption;
    }

    public void setVoucherOption(VoucherOption voucherOption) {
        this.voucherOption = voucherOption;
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public void setSimpleDateFormat(SimpleDateFormat simpleDateFormat) {
        this.simpleDateFormat = simpleDateFormat;
    }

    public IdDynCacheWrapper<AccountWrapper> getAccCache() {
        return accCache;
    }

    public void setAccCache(
        IdDynCacheWrapper<AccountWrapper> accCache) {
        this.accCache = accCache;
    }

    public IdDynCacheWrapper<CfMainItemWrapper> getCfMainItemCache() {
        return cfMainItemCache;
    }

    public void setCfMainItemCache(
        IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache) {
        this.cfMainItemCache = cfMainItemCache;
    }

    public MapCache<Long, String> getCashFlowValidateConfigCache() {
        return cashFlowValidateConfigCache;
    }

    public void setCashFlowValidateConfigCache(
        MapCache<Long, String> cashFlowValidateConfigCache) {
        this.cashFlowValidateConfigCache = cashFlowValidateConfigCache;
    }

    public MapCache<Long, Boolean> getAutoCheckConfigCache() {
        return autoCheckConfigCache;
    }

    public void setAutoCheckConfigCache(
        MapCache<Long, Boolean> autoCheckConfigCache) {
        this.autoCheckConfigCache = autoCheckConfigCache;
    }

    public MapCache<Long, Boolean> getOriAmountValidateConfigCache() {
        return oriAmountValidateConfigCache;
    }

    public void setOriAmountValidateConfigCache(MapCache<Long, Boolean> oriAmountValidateConfigCache) {
        this.oriAmountValidateConfigCache = oriAmountValidateConfigCache;
    }

    public MapCache<Long, Boolean> getOffSheetAccountValidateConfigCache() {
        return offSheetAccountValidateConfigCache;
    }

    public void setOffSheetAccountValidateConfigCache(
        MapCache<Long, Boolean> offSheetAccountValidateConfigCache) {
        this.offSheetAccountValidateConfigCache = offSheetAccountValidateConfigCache;
    }

    public MapCache<Long, Boolean> getAmountNonMustInputConfigCache() {
        return amountNonMustInputConfigCache;
    }

    public void setAmountNonMustInputConfigCache(
        MapCache<Long, Boolean> amountNonMustInputConfigCache) {
        this.amountNonMustInputConfigCache = amountNonMustInputConfigCache;
    }

    public MapCache<Long, Boolean> getIgnoreQPAConsistencyCheckConfigCache() {
        return ignoreQPAConsistencyCheckConfigCache;
    }

    public void setIgnoreQPAConsistencyCheckConfigCache(
        final MapCache<Long, Boolean> ignoreQPAConsistencyCheckConfigCache) {
        this.ignoreQPAConsistencyCheckConfigCache = ignoreQPAConsistencyCheckConfigCache;
    }

    public MapCache<String, ComAssistTable> getAccTableCache() {
        return accTableCache;
    }

    public void setAccTableCache(
        MapCache<String, ComAssistTable> accTableCache) {
        this.accTableCache = accTableCache;
    }

    public MapCache<String, List<Long>> getOpenedPeriodCache() {
        return openedPeriodCache;
    }

    public void setOpenedPeriodCache(
        MapCache<String, List<Long>> openedPeriodCache) {
        this.openedPeriodCache = openedPeriodCache;
    }

    public IdDynCache getBookDynCache() {
        return bookDynCache;
    }

    public void setBookDynCache(IdDynCache bookDynCache) {
        this.bookDynCache = bookDynCache;
    }

    public IdDynCache getPeriodDynCache() {
        return periodDynCache;
    }

    public void setPeriodDynCache(IdDynCache periodDynCache) {
        this.periodDynCache = periodDynCache;
    }

    public Map<Long, Map<String, Object>> getVoucherStatusMapFromDb() {
        return voucherStatusMapFromDb;
    }

    public void setVoucherStatusMapFromDb(
        Map<Long, Map<String, Object>> voucherStatusMapFromDb) {
        this.voucherStatusMapFromDb = voucherStatusMapFromDb;
    }

    public Map<Long, String> getReciStatusMapFromDb() {
        return reciStatusMapFromDb;
    }

    public void setReciStatusMapFromDb(Map<Long, String> reciStatusMapFromDb) {
        this.reciStatusMapFromDb = reciStatusMapFromDb;
    }

    public Map<String, DynamicObject> getAccountVersionUpdateCache() {
        return accountVersionUpdateCache;
    }

    public void setAccountVersionUpdateCache(
        Map<String, DynamicObject> accountVersionUpdateCache) {
        this.accountVersionUpdateCache = accountVersionUpdateCache;
    }

    public Map<String, DynamicObject> getFlexValueUpdateCache() {
        return flexValueUpdateCache;
    }

    public void setFlexValueUpdateCache(
        Map<String, DynamicObject> flexValueUpdateCache) {
        this.flexValueUpdateCache = flexValueUpdateCache;
    }

    public FlexIdValueCache getFlexIdValueCache() {
        return flexIdValueCache;
    }

    public void setFlexIdValueCache(
        FlexIdValueCache flexIdValueCache) {
        this.flexIdValueCache = flexIdValueCache;
    }

    public DescFlexIdValueCache getDescFlexIdValueCache() {
        return descFlexIdValueCache;
    }

    public void setDescFlexIdValueCache(
        DescFlexIdValueCache descFlexIdValueCache) {
        this.descFlexIdValueCache = descFlexIdValueCache;
    }

    public DynamicObjectType getVchDynType() {
        return vchDynType;
    }

    public void setVchDynType(DynamicObjectType vchDynType) {
        this.vchDynType = vchDynType;
    }

    public List<String> getVchIdListInDtx() {
        return vchIdListInDtx;
    }

    public void setVchIdListInDtx(List<String> vchIdListInDtx) {
        this.vchIdListInDtx = vchIdListInDtx;
    }

    public List<Long> getAllAccIds() {
        return allAccIds;
    }

    public void setAllAccIds(List<Long> allAccIds) {
        this.allAccIds = allAccIds;
    }

    public List<Long> getAllCfMainItemIds() {
        return allCfMainItemIds;
    }

    public void setAllCfMainItemIds(List<Long> allCfMainItemIds) {
        this.allCfMainItemIds = allCfMainItemIds;
    }

    public AccountFlexValueValidateService getAccountFlexValueValidateService() {
        return accountFlexValueValidateService;
    }

    /**
     * Stores the account flex service that getAccountFlexValueValidateService returns; the setter
     * name lacks the Account prefix.
     */
    public void setFlexValueValidateService(
        AccountFlexValueValidateService accountFlexValueValidateService) {
        this.accountFlexValueValidateService = accountFlexValueValidateService;
    }

    public CashFlowItemFlexValueValidateService getCashFlowItemFlexValueValidateService() {
        return cashFlowItemFlexValueValidateService;
    }

    public void setCashFlowItemFlexValueValidateService(CashFlowItemFlexValueValidateService cashFlowItemFlexValueValidateService) {
        this.cashFlowItemFlexValueValidateService = cashFlowItemFlexValueValidateService;
    }

    public AccountTypeGetter getAccountTypeGetter() {
        return accountTypeGetter;
    }

    public void setAccountTypeGetter(AccountTypeGetter accountTypeGetter) {
        this.accountTypeGetter = accountTypeGetter;
    }

    /**
     * Returns the stored set itself, so a validator can add failed voucher ids straight into it.
     */
    public Set<Long> getRepeatNoVouchers() {
        return repeatNoVouchers;
    }

    public void setRepeatNoVouchers(Set<Long> repeatNoVouchers) {
        this.repeatNoVouchers = repeatNoVouchers;
    }

    public Set<Long> getRepeatNoVouchersFromCodeRule() {
        return repeatNoVouchersFromCodeRule;
    }

    public void setRepeatNoVouchersFromCodeRule(Set<Long> repeatNoVouchersFromCodeRule) {
        this.repeatNoVouchersFromCodeRule = repeatNoVouchersFromCodeRule;
    }

    public MapCache<String, String> getAssistValueNameCache() {
        return assistValueNameCache;
    }

    /**
     * The parameter name differs from the field, but the value is stored as assistValueNameCache.
     */
    public void setAssistValueNameCache(final MapCache<String, String> assistValueDescCache) {
        this.assistValueNameCache = assistValueDescCache;
    }

    public Map<Long, Tuple<Boolean, Date>> getOrgLocalSetCache() {
        return orgLocalSetCache;
    }

    public void setOrgLocalSetCache(final Map<Long, Tuple<Boolean, Date>> orgLocalSetCache) {
        this.orgLocalSetCache = orgLocalSetCache;
    }

    public List<CheckableSource> getCheckableSources() {
        return checkableSources;
    }

    public void setCheckableSources(List<CheckableSource> checkableSources) {
        this.checkableSources = checkableSources;
    }

    public Set<Long> getHasSubmitedIds() {
        return hasSubmitedIds;
    }

    public void setHasSubmitedIds(Set<Long> hasSubmitedIds) {
        this.hasSubmitedIds = hasSubmitedIds;
    }

    public boolean isExistsCurrentAccount() {
        return existsCurrentAccount;
    }

    public void setExistsCurrentAccount(boolean existsCurrentAccount) {
        this.existsCurrentAccount = existsCurrentAccount;
    }

    /**
     * Never returns null: a first call creates an empty set. The live field is returned, so
     * additions made through it are kept and later published by close.
     */
    public Set<Long> getCurrentAccount() {
        if (Objects.isNull(this.currentAccount)) {
            this.currentAccount = new HashSet<>(4);
        }
        return currentAccount;
    }

    /**
     * Shares the lazy creation with the getter. The set drops duplicates: adding id 5 twice leaves
     * one entry.
     */
    public void addCurrentAccount(Long currentAccount) {
        if (Objects.isNull(this.currentAccount)) {
            this.currentAccount = new HashSet<>(4);
        }
        this.currentAccount.add(currentAccount);
    }

    public DescFlexValueValidateService getDescFlexValueValidateService() {
        return descFlexValueValidateService;
    }

    public void setDescFlexValueValidateService(DescFlexValueValidateService descFlexValueValidateService) {
        this.descFlexValueValidateService = descFlexValueValidateService;
    }

    public List<Long> getAllDescFlexesIds() {
        return allDescFlexesIds;
    }

    public void setAllDescFlexesIds(List<Long> allDescFlexesIds) {
        this.allDescFlexesIds = allDescFlexesIds;
    }

    public IdDynCacheWrapper<DescFlexesWrapper> getDescFlexesCache() {
        return descFlexesCache;
    }

    public void setDescFlexesCache(IdDynCacheWrapper<DescFlexesWrapper> descFlexesCache) {
        this.descFlexesCache = descFlexesCache;
    }

    /**
     * The base class cleanup runs first. Only when the flag is true is the VoucherOption marked
     * and the account set stored in ThreadCache under the key from buildAccAccountKey. The set
     * stored is the same instance, and it may be empty if the flag was set without adding ids.
     */
    @Override
    public void close() {
        super.close();
        if (this.isExistsCurrentAccount()) {
            this.getVoucherOption().markExistsCurrentAccount();
            ThreadCache.put(ThreadCacheKey.buildAccAccountKey(), this.getCurrentAccount());
        }
    }
}
