/*
 * Turns one account record into typed fields that voucher validation reads. load keeps one wrapper
 * per account pk for the current thread. On a miss it fetches only SELECT_FIELDS from the business
 * data cache and passes the record to create. create wraps the record and, by default, runs
 * initValue. initValue copies the scalar flags, dates and codes into fields and derives the cash,
 * profit-and-loss and budget flags. It then turns the assist-item entry rows into the flex field
 * list and the required and detail maps, and the currency entry rows into a set of currency pks.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AccountWrapper extends ItemWrapper {
    /**
     * Comma-joined property list that load hands to the cache lookup, so the properties initValue
     * reads on a loaded account should be reachable from these names. The entries are requested by
     * their entry prefix, such as checkitementry.isrequire.
     */
    public static final String SELECT_FIELDS = String.join(",",
        "id", "isleaf", "masterid", "isassist", "bw",
        "number", "dc", "accrualdirection", "acctcurrency", "isqty", "pltype", //基本属性
        "iscash", "isbank", "iscashequivalent", "acnotice", "accheck", "startdate", "enddate", "accounttable", // 合法性
        "checkitementry.asstactitem", "checkitementry.isrequire", "checkitementry.isdetail", // 辅助核算项
        "currencyentry.currency", // 币别
        "accounttype.accounttype", "measureunitgroup", "isjournal", "ismanual"
    );
    // 基本信息
    private long masterId;
    private String number;
    private boolean leaf;
    /**
     * 是否有辅助项
     */
    private boolean assist;
    /**
     * 是否现金账户
     */
    private boolean cash;
    /**
     * 是否数量核算
     */
    private boolean qty;
    private boolean bw;
    /**
     * 是否损益科目
     */
    private boolean pl;
    /**
     * 启用辅助账
     */
    private boolean acnotice;
    /**
     * 是否启用科目检查
     */
    private boolean accheck;
    /**
     * 是否预算类
     */
    private boolean budget;
    /**
     * 引导方向
     */
    private String accrualdirection;
    /**
     * 科目本位币
     */
    private String acctcurrency;
    /**
     * 启用日期
     */
    private Date startDate;
    /**
     * 禁用日期
     */
    private Date endDate;
    /**
     * Holds the id of the account table reference, which initValue reads as accounttable.id.
     */
    private long accountTable;
    /**
     * 借贷方向
     */
    private String dc;
    /**
     * 科目类型
     */
    private String accountType;
    /**
     * 计量单位组pk
     */
    private long measureUnitGroupId;
    // 币别信息
    private final Set<Long> currencyPkList = new HashSet<>();
    // 辅助核算项信息
    private final Map<String, String> requiredFlexs = new HashMap<>();
    /**
     * Same shape as requiredFlexs: flex field code to assist item name. It holds the entries
     * flagged as detail, except those whose value source is bd_admindivision.
     */
    private final Map<String, String> detailFlexs = new HashMap<>();
    /**
     * 账户启用的辅助核算项
     **/
    private List<String> flexFieldList;
    /**
     * 日记账标识
     **/
    private boolean journal;

    /**
     * Private, so instances only come from create. The record goes to ItemWrapper, and the
     * getDate, getLong, getString and getBoolean calls in initValue read from it.
     */
    private AccountWrapper(DynamicObject dyn) {
        super(dyn);
    }

    /**
     * 主键
     *
     * @return 会计科目pk
     */
    public Long getPk() {
        // The pk is the id that ItemWrapper reads from the wrapped record.
        return getId();
    }

    /**
     * 科目编码
     *
     * @return 会计科目编码
     */
    @SdkDeprecated
    public String getNumber() {
        return number;
    }

    /**
     * 是否最底层
     *
     * @return 是 - true 否 - false
     */
    public boolean isLeaf() {
        return leaf;
    }

    /**
     * 是否有辅助项
     *
     * @return 是 - true 否 - false
     */
    public boolean isAssist() {
        return assist;
    }

    /**
     * 是否现金账户
     *
     * @return 是 - true 否 - false
     */
    @SdkDeprecated
    public boolean isCash() {
        return cash;
    }

    /**
     * 是否数量核算
     *
     * @return 是 - true 否 - false
     */
    public boolean isQty() {
        return qty;
    }

    /**
     * 是否损益科目
     *
     * @return 是 - true 否 - false
     */
    public boolean isPl() {
        return pl;
    }

    /**
     * 是否预算科目
     *
     * @return 是 - true 否 - false
     */
    public boolean isBudget() {
        return budget;
    }

    public boolean isBw() {
        return bw;
    }

    /**
     * 是否启用辅助账
     *
     * @return 是 - true 否 - false
     */
    public boolean isAcnotice() {
        return acnotice;
    }

    /**
     * 引导方向
     *
     * @return String 字符串
     */
    public String getAccrualdirection() {
        return accrualdirection;
    }

    /**
     * 科目本位币
     *
     * @return 会计科目本位币
     */
    public String getAcctcurrency() {
        return acctcurrency;
    }

    /**
     * 科目可用的币别列表
     *
     * @return 币别pk集合
     */
    public Set<Long> getCurrencyPkList() {
        // Returns the field itself, not a copy, so a caller that adds or removes pks changes this
        // wrapper. When load serves the wrapper from ThreadCache, that change also reaches later
        // callers on the same thread.
        return currencyPkList;
    }

    /**
     * 科目必录的辅助核算项
     *
     * @return 必录的辅助核算项，key 辅助核算项编码，value 辅助核算项名称
     */
    @Override
    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    private void setPl(boolean pl) {
        this.pl = pl;
    }

    private void setBw(boolean bw) {
        this.bw = bw;
    }

    /**
     * Unlike most setters here this one is public, but initValue overwrites it from the account
     * type. A value set before initValue therefore does not survive it.
     */
    public void setBudget(boolean budget) {
        this.budget = budget;
    }

    private void setAcnotice(boolean acnotice) {
        this.acnotice = acnotice;
    }

    private void setAccrualdirection(String accrualdirection) {
        this.accrualdirection = accrualdirection;
    }

    private void setNumber(String number) {
        this.number = number;
    }

    private void setLeaf(boolean isleaf) {
        this.leaf = isleaf;
    }

    private void setAssist(boolean isassist) {
        this.assist = isassist;
    }

    private void setCash(boolean iscash) {
        this.cash = iscash;
    }

    private void setQty(boolean isqty) {
        this.qty = isqty;
    }

    private void setAcctcurrency(String acctcurrency) {
        this.acctcurrency = acctcurrency;
    }

    private void addCurrencyPk(Long currencyPk) {
        this.currencyPkList.add(currencyPk);
    }

    @Override
    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }

    @Override
    public void addDetailFlex(String flexField, String flexName) {
        this.detailFlexs.put(flexField, flexName);
    }

    @Override
    public void addRequiredFlex(String flexField, String flexName) {
        this.requiredFlexs.put(flexField, flexName);
    }

    /**
     * 科目是否启用科目检查
     *
     * @return boolean
     */
    @SdkDeprecated
    public boolean isAccheck() {
        return this.accheck;
    }

    public void setAccheck(boolean accheck) {
        this.accheck = accheck;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(long accountTable) {
        this.accountTable = accountTable;
    }

    /**
     * 借贷方向
     *
     * @return 借贷方向
     */
    @SdkDeprecated
    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public long getMeasureUnitGroupId() {
        return measureUnitGroupId;
    }

    public void setMeasureUnitGroupId(long measureUnitGroupId) {
        this.measureUnitGroupId = measureUnitGroupId;
    }

    public boolean isJournal() {
        return journal;
    }

    public void setJournal(boolean journal) {
        this.journal = journal;
    }

    @Override
    public List<String> getFlexFieldList() {
        // Stays null until initValue runs, so a wrapper built with create(dyn, false) returns null
        // here.
        return flexFieldList;
    }

    public static AccountWrapper load(Long accountPk) {
        // The key is the enum constant name, an underscore and the pk; pk 42 gives
        // ACCOUNT_INFO_42. A second load of 42 on the same thread gets the same instance without
        // reading the cache again.
        return ThreadCache.get(CacheKeyPrefix.ACCOUNT_INFO.name() + "_" + accountPk,
            () -> create(BusinessDataServiceHelper.loadSingleFromCache(accountPk, "bd_accountview", SELECT_FIELDS)));
    }

    public static AccountWrapper create(DynamicObject accDyn) {
        return create(accDyn, true);
    }

    /**
     * A null record gives null. With initValue false, the wrapper only holds the record, and every
     * field keeps its default (false, 0 or null) until initValue is called.
     */
    public static AccountWrapper create(DynamicObject accDyn, boolean initValue) {
        if (accDyn == null) {
            return null;
        }
        AccountWrapper acc = new AccountWrapper(accDyn);
        if (!initValue) {
            return acc;
        }
        return acc.initValue();
    }

    /**
     * Fills every field from the wrapped record and returns this, so create can chain it. Running
     * it again replaces flexFieldList. The maps and the currency set keep earlier keys, and
     * repeated keys are overwritten or deduplicated, not added twice.
     */
    public AccountWrapper initValue() {
        setStartDate(getDate("startdate"));
        setEndDate(getDate("enddate"));
        setAccountTable(getLong("accounttable.id"));
        setNumber(getString("number"));
        setLeaf(getBoolean("isleaf"));
        setAssist(getBoolean("isassist"));
        setQty(getBoolean("isqty"));
        // The cash flag is true when any one of the three flags is set. For example, isbank true
        // with iscash and iscashequivalent false still gives cash true.
        setCash(getBoolean("isbank") || getBoolean("iscash") || getBoolean("iscashequivalent"));
        setBw(getBoolean("bw"));
        setAcnotice(getBoolean("acnotice"));
        setAccrualdirection(getString("accrualdirection"));
        setAcctcurrency(getString("acctcurrency"));
        setAccheck(getBoolean("accheck"));
        setMasterId(getLong("masterid"));
        // Unlike the other flags, profit-and-loss is decided by GLUtil from the whole record, not
        // from one property.
        setPl(GLUtil.isPLAcct(getDyn()));
        setDc(getString("dc"));
        setAccountType(getString("accounttype.accounttype"));
        // Must follow setAccountType, because the budget flag is derived from the account type
        // stored on the line above.
        setBudget(AccountType.isBudgetProp(getAccountType()));
        setMeasureUnitGroupId(getLong("measureunitgroup_id"));
        setJournal(getBoolean("isjournal"));
        // 辅助核算项信息
        DynamicObjectCollection asstColl = getDynamicObjectCollection("checkitementry");
        // Sized to the entry count and filled in entry order, one code per row. A flex field
        // listed twice appears twice here, but only once in each map, where the later row's name
        // wins.
        flexFieldList = new ArrayList<>(asstColl.size());
        for (DynamicObject obj : asstColl) {
            String flexField = obj.getString("asstactitem.flexfield");
            flexFieldList.add(flexField);
            // A row can be both required and detail, in which case it goes into both maps.
            if (obj.getBoolean("isrequire")) {
                addRequiredFlex(flexField, obj.getString("asstactitem.name"));
            }
            // A row marked detail is still left out of detailFlexs when its item's value source id
            // is bd_admindivision. Such an item can still be required and still appears in
            // flexFieldList.
            if (obj.getBoolean("isdetail") && !"bd_admindivision".equals(obj.getString("asstactitem.valuesource.id"))) {
                addDetailFlex(flexField, obj.getString("asstactitem.name"));
            }
        }
        // 科目可用币别信息
        DynamicObjectCollection cyColl = getDynamicObjectCollection("currencyentry");
        // Each currency entry adds its currency id to the set, so repeated currencies collapse
        // into one pk and the set has no order.
        for (DynamicObject obj : cyColl) {
            addCurrencyPk(obj.getLong("currency.id"));
        }
        return this;
    }
}
