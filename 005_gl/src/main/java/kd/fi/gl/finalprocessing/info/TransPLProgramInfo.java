/*
 * Settings of a profit and loss transfer scheme, whose book is held in the entity's "book" field.
 * The constructor gathers the chosen values of every "comassist" multi-value field, reads the
 * common assist count and reads the balance-direction flag. getYearProfitAcct resolves the year
 * profit account lazily. It swaps in the account version valid for the current period, rejects
 * non-leaf accounts and, for quantity accounts, loads the allowed measure unit ids. The account
 * map, unit set, currency set and flex property map all build on that resolution. Most results are
 * cached in fields after the first call.
 */
package kd.fi.gl.finalprocessing.info;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.CommonAssistUtil;

public class TransPLProgramInfo extends FinalProcessingInfo {

    private static final long serialVersionUID = 8642280542685580517L;
    private static final String FieldKey_EDesc = "voucherdesc";
    private Map<String, Set<Long>> comAssistMap = new HashMap<>();
    private final int comAssistCount;

    public TransPLProgramInfo(DynamicObject dataEntity, OperateOption option){
        super(dataEntity, "book", option);
        // Collects every entity property whose name starts with "comassist", whatever suffix
        // follows.
        List<String> comAssistFieldKeys = dataEntity.getDataEntityType().getProperties().stream()
                .filter(iDataEntityProperty -> iDataEntityProperty.getName().startsWith("comassist"))
                .map(comAssist -> comAssist.getName())
                .collect(Collectors.toList());
        comAssistFieldKeys.forEach(key->{
            // Each row holds one chosen value's id. Fields with no chosen values are left out of
            // the map, so getComAssistFilters only sees fields that have values.
            Set<Long> comAssistValueIdSet = dataEntity.getDynamicObjectCollection(key).stream()
                    .map(value -> value.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(comAssistValueIdSet)) {
                comAssistMap.put(key, comAssistValueIdSet);
            }
        });
        comAssistCount = CommonAssistUtil.getComAssistValSource(getAccountBookInfo().getAccountTableId()).size();
        // Instance field initializers, including those declared below this constructor, run before
        // this body, so the false initializer does not overwrite this value.
        transPLByBalanceDirection = dataEntity.getBoolean(TRANSPL_BALANCE_DIRECTION);
    }

    /**
     * Null means not yet loaded; getNotEnableAccount fills it once.
     */
    private Set<Long> notEnableAccount = null;
    private HashMap<Long, String> flexMap = null;
    /**
     * 本年利润科目
     */
    private Long yearProfitAcct = 0L;
    private String yearProfitAcctNumber = "";
    private Set<Long> currencySet = new HashSet<>();
    //本年利润计量单位对应的基础资料id集合
    private Set<Long> plUnitIdSet = new HashSet<>();
    private boolean transPLByBalanceDirection = false;
    public static final String LOC = "loc";
    public static final String ORG = "org";
    public static final String QTY = "qty";
    public static final String TRANSPL_BALANCE_DIRECTION = "istransplbybalance";
    public static final int SPILT_SIZE = 5000;
    /**
     * Maps each transfer account id to the year profit account id; getHmPLAccount fills it.
     */
    private HashMap<Long, Long> hmPLAccount = new HashMap<>();
    private static final Log logger = LogFactory.getLog(TransPLProgramInfo.class);

    @Override
    public Date getBizDate() {
        return new Date();
    }

    public boolean isByAsstTrans() {
        return true;
    }

    /**
     * <p>key:科目，value:本年利润科目id
     * @return
     */
    public HashMap<Long, Long> getHmPLAccount() {
        // The map is built only while it is empty. With no "transacct" rows it stays empty and is
        // rebuilt on every call. Every entry maps to the same year profit account.
        if (hmPLAccount.isEmpty()) { // 初始化一次即可
            DynamicObjectCollection transPLProgramEntryCollection = this.getDataEntity()
                    .getDynamicObjectCollection("transacct");
            AccountBookInfo accountBookInfo = this.getAccountBookInfo();
            DynamicObject periodDyn = getCurPeroid();
            long orgId = accountBookInfo.getOrgId();
            for (DynamicObject acct : transPLProgramEntryCollection) {
                DynamicObject acctObj = acct.getDynamicObject("fbasedataid");
                Date startdate = acctObj.getDate("startdate");
                // fetching current version account while period end before effective date
                if (startdate.compareTo(periodDyn.getDate("enddate")) > 0) {
                    AccountVersionReplaceParam accountVersionReplaceParam = new AccountVersionReplaceParam(orgId,
                            acctObj.getLong("masterid"), 0L, 0L, acctObj.getString("number"), periodDyn,
                            accountBookInfo.getBookTypeId(), acctObj, 0L);
                    acctObj = AccountRefUtils.getCurVersionAccount(accountVersionReplaceParam);
                    if (!acctObj.getBoolean("isleaf")) {
                        throw new GLException(GLErrorCode.common,
                                String.format(
                                        ResManager.loadKDString("该组织下的科目”%s“为非明细科目，请重新选择结转科目。",
                                                "TransPLProgramInfo_2", "fi-gl-common", new Object[0]),
                                        acctObj.getString("number")));
                    }

                    // The key is the replacement version's id, not the id stored in the entry.
                    hmPLAccount.put(acctObj.getLong("id"), this.getYearProfitAcct());
                } else {
                    hmPLAccount.put(acct.getLong("fbasedataid_id"), this.getYearProfitAcct());
                }

            }
        }
        return hmPLAccount;
    }

    /**
     * <p>本年利润科目的分组id
     *
     * @return
     */
    public Long getAssgrpId() {
        return getDataEntity().getLong("assgrp_id");
    }

    public Long getYearProfitAcct() {
        // Resolution runs while the id is not positive. If it throws, the id stays 0 and the next
        // call retries.
        if(this.yearProfitAcct <= 0L) {
            DynamicObject yearProfitAccount = getDataEntity().getDynamicObject("yearprofitacct");
            AccountBookInfo accountBookInfo = getAccountBookInfo();
            long orgId = accountBookInfo.getOrgId();
            DynamicObject periodDyn = getCurPeroid();
            logger.info("curPeriodEndDate: {}",periodDyn.getDate("enddate"));

            // 本年利润科目做兼容升级处理
            AccountVersionReplaceParam accountVersionReplaceParam = new AccountVersionReplaceParam(orgId,
                    yearProfitAccount.getLong("masterid"), 0L, 0L, yearProfitAccount.getString("number"), periodDyn,
                    accountBookInfo.getBookTypeId(), yearProfitAccount, 0L);
            // Unlike getHmPLAccount, this method replaces the version on every resolution,
            // whatever the account's start date.
            yearProfitAccount = AccountRefUtils.getCurVersionAccount(accountVersionReplaceParam);

            if (!yearProfitAccount.getBoolean("isleaf")) {
                throw new GLException(GLErrorCode.common,
                        String.format(ResManager.loadKDString("该组织下的科目“%s”为非明细科目，请重新选择“本年利润”科目。",
                                "TransPLProgramInfo_0", "fi-gl-common", new Object[0]),
                                yearProfitAccount.getString("number")));
            }

            // The id and number are stored before the unit query, so the early-exit check in
            // getPLUnitSet and isContainPLUnit passes from here on.
            yearProfitAcct = yearProfitAccount.getLong("id");
            yearProfitAcctNumber = yearProfitAccount.getString("number");
            boolean isqty = yearProfitAccount.getBoolean("isqty");
            long unitGroupId = yearProfitAccount.getLong("measureunitgroup_id");
            long unitId = yearProfitAccount.getLong("measureunit_id");
            logger.info("yearProfitAcct: {}",yearProfitAcct);
            if (isqty) {
                List<QFilter> qFilters = new ArrayList<>();
                // The unit id filter is added only when a unit group is set. Group 10 with unit 0
                // selects every unit of group 10. Group 10 with unit 5 selects unit 5 only if it
                // belongs to group 10. No group means no filter, so every row of bd_measureunits
                // is read.
                if (unitGroupId != 0L) {
                    QFilter fgroupId = new QFilter("group","=",unitGroupId);
                    qFilters.add(fgroupId);
                    if (unitId != 0L) {
                        QFilter fId = new QFilter("id","=",unitId);
                        qFilters.add(fId);
                    }
                }
                DataSet unitSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_measureunits", "id", qFilters.toArray(new QFilter[0]), null);
                for (Row row : unitSet) {
                    plUnitIdSet.add(row.getLong("id"));
                }
                if (DebugTrace.enable()) {
                    logger.info("plUnitIdSet: {}",plUnitIdSet);
                }
            }
        }
        return this.yearProfitAcct;
    }

    /**
     * 本年利润科对象是数量时，本年利润计量单位对应的基础资料id集合
     */
    public Set<Long> getPLUnitSet() {
        // Triggers resolution first, so the unit set is filled before it is returned.
        if(this.yearProfitAcct <= 0L) {
            getYearProfitAcct();
        }
        return plUnitIdSet;
    }

    public boolean isContainPLUnit(long unitId) {
        if(this.yearProfitAcct <= 0L) {
            getYearProfitAcct();
        }

        return plUnitIdSet.contains(unitId);
    }

    public Set<Long> getYearProfitAcctCurrencyIds() {
        // 本年利润币别为全部币别时，返回null
        if (currencySet != null && currencySet.isEmpty()) {
            // getYearProfitAcct runs first, so the account record loaded here is the resolved
            // version.
            DynamicObject yearCurrencys = BusinessDataServiceHelper.loadSingleFromCache(this.getYearProfitAcct(),
                    "bd_accountview");
            String acctcurrency = yearCurrencys.getString("acctcurrency");
            if ("descurrency".equals(acctcurrency)) {
                DynamicObjectCollection currencyColl = yearCurrencys.getDynamicObjectCollection("currencyentry");
                currencyColl.forEach(v -> currencySet.add(v.getDynamicObject("currency").getLong("id")));
            } else if ("allcurrency".equals(acctcurrency)) {
                return null;
            }
            logger.info("getYearProfitAcctCurrencyIds, acctcurrency: {}, currencySet: {}", acctcurrency, currencySet);
        }
        return currencySet;
    }

    public long getVoucherTypeId() {
        return getDataEntity().getDynamicObject("vouchertypeid").getLong("id");
    }

    public String getVoucherDesc() {
        String eDesc = this.getDataEntity().getString(FieldKey_EDesc);
        // A blank description falls back to the localized default text.
        return StringUtils.isNotBlank(eDesc) ? eDesc:  ResManager.loadKDString("结转损益", "TransPLProgramInfo_1", "fi-gl-common", new Object[0]);
    }

    /**
     * <p>是否按期初损益生成零损益凭证
     */
    public boolean isYearProfitByOriginal(){
        return true;
    }

    public boolean isTransByBaseCurrency() {
        return getDataEntity().getBoolean("basetrans");
    }

    public boolean isByPl() {
        return getDataEntity().getBoolean("chkbypl");
    }

    public Set<Long> getNotEnableAccount(){
        // Loaded once: ids of the accounts in the book's org whose "enable" value is "0".
        if (null == notEnableAccount) {
            Set<Long> idSet = new HashSet<>(8);
            AccountBookInfo bookInfo = this.getAccountBookInfo();
            QFilter orgqf = new QFilter("org","=",bookInfo.getOrgId());
            QFilter enableqf = new QFilter("enable","=","0");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "bd_accountview","id",
                    new QFilter[]{orgqf,enableqf},null)) {
                while (dataSet.hasNext()) {
                    idSet.add(dataSet.next().getLong("id"));
                }
            }
            notEnableAccount = idSet;
        }
        return notEnableAccount;
    }

    public String getYearProfitAcctNumber() {
        return yearProfitAcctNumber;
    }

    /**
     * <p>是否按余额方向结转损益
     * @return
     */
    public boolean isTransPLByBalanceDirection() {
        return transPLByBalanceDirection;
    }

    public HashMap<Long, String> getYearProfitAcctBasedataUsedFlexProperties(){
        // Calls getYearProfitAcct first, so the flex fields come from the resolved account
        // version.
        if(null == flexMap){
            flexMap = getBasedataUsedFlexProperties(getYearProfitAcct());
        }
        return flexMap;
    }

    /**
     * <p>本年利润科目的业务数据字段
     *
     * @param accountId
     * @return
     */
    private HashMap<Long, String> getBasedataUsedFlexProperties(Long accountId)  {
        HashMap<Long, String> dataMap = new HashMap<>();
        // A null or zero id throws instead of returning an empty map.
        if(accountId != null && accountId != 0L){
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(accountId
                    , "bd_accountview");
            DynamicObjectCollection checkitementry = dy.getDynamicObjectCollection("checkitementry");
            for(DynamicObject dynamicObject : checkitementry){
                // The key is the assist item id and the value is that item's flex field name. A
                // repeated item keeps the last row's value.
                dataMap.put(dynamicObject.getLong("asstactitem_id"),dynamicObject.getDynamicObject("asstactitem").getString("flexfield"));
            }
            return dataMap;
        } else {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("当前方案利润科目不存在，请重新设置。",
                            "TransPLProgramsGenVchOperateService_5", "fi-gl-opplugin", new Object[]{}));
        }
    }

    public Map<String, Set<Long>> getComAssistMap() {
        return comAssistMap;
    }

    public void setComAssistMap(Map<String, Set<Long>> comAssistMap) {
        this.comAssistMap = comAssistMap;
    }

    public List<QFilter> getComAssistFilters() {
        List<QFilter> comAssistFilters = new ArrayList<>(8);
        // One "in" filter is built per field. Empty sets are skipped here as well, because
        // setComAssistMap can install a map the constructor did not filter.
        for (Map.Entry<String, Set<Long>> comAssistEntry : comAssistMap.entrySet()) {
            if(CollectionUtils.isNotEmpty(comAssistEntry.getValue())) {
                comAssistFilters.add(new QFilter(comAssistEntry.getKey(), "in", comAssistEntry.getValue()));
            }
        }
        return comAssistFilters;
    }

    public int getComAssistCount() {
        return comAssistCount;
    }
}
