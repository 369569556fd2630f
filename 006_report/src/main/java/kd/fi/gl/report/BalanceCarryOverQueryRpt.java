/*
 * Builds a general-ledger report that lists balance rows whose dimension data no longer fits their
 * account: a required dimension is empty, a dimension is no longer on the account, or a tree-type
 * detail dimension holds a value that is no longer a leaf node. query first reads the filter into
 * the shared param and comassist fields, then loads leaf accounts into leafAccounts and
 * masterid2leafAccounts, then records the selected dimensions and which of them are tree-shaped.
 * Only after that does it hand accounts to one or both balance handlers. Each handler queries
 * gl_balance, parses each row's dimension JSON through a per-id cache, and returns
 * BalanceCarryOverContext objects keyed by balance id. generateResult turns those objects into a
 * DataSet, and its values must stay aligned with its field and type lists. Instance fields build
 * up across these steps, so initParam, initAccount and initAssist must run before any handler.
 */
package kd.fi.gl.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.util.DataSetHelper;

/**
 * 调差信息核查报表
 */
public class BalanceCarryOverQueryRpt extends AbstractReportListDataPlugin {

    /**
     * Field list for the gl_balance query. The %1$s placeholder sits after org and is filled by
     * getComassistField. With two common assists it becomes "org,comassist1
     * comassist1id,comassist2 comassist2id,booktype,…", and with none it becomes "org,booktype,…".
     * assgrp.value is aliased as value so getAssgrpValueMap can read the dimension JSON.
     */
    private static final String balanceField = "id,org,%1$s booktype,accounttable,account,assgrp,assgrp.value value,currency,measureunit,period,endqty,endfor,endlocal";
    /**
     * Account fields loaded by initAccount. The checkitementry fields feed the dimension checks,
     * masterid keys masterid2leafAccounts, longnumber drives the selected-account prefix match,
     * and dc drives the actual-direction debit/credit split.
     */
    private static final String accountField = "number,longnumber,startdate,enddate,id,masterid,dc,checkitementry.asstactitem,checkitementry.asstactitem.flexfield,checkitementry.isdetail,checkitementry.isrequire,checkitementry.enaccheck";
    /**
     * Entity read by fillAssistTypeName to map each dimension flexfield to its display name and to
     * the entity its values come from.
     */
    private static final String assistType = "bd_asstacttype";
    /**
     * Epoch-millisecond reference date that isVersion compares an account's startdate against.
     */
    private static final long INIT_VERSION_DATE = -2209017600000L;
    /**
     * Milliseconds in one day, so isVersion compares whole days rather than exact instants.
     */
    private static final long day = 86400000L;

    /**
     * 业务筛选中选择的维度
     */
    private List<String> allAssist = new ArrayList<>(4);
    /**
     * 核算维度是树形结构
     */
    private List<String> treeAssists = new ArrayList<>(4);
    /**
     * 维度->维度对应实体
     */
    private Map<String, String> flexfield2entyrId = new HashMap<>(4);
    /**
     * 维度->维度名称
     */
    private Map<String, String> flexfield2name = new HashMap<>(4);
    /**
     * 叶子级科目
     */
    private Set<DynamicObject> leafAccounts = new HashSet<>(16);

    /**
     * 叶子级科目主数据id->叶子级科目
     */
    Map<Long, DynamicObject> masterid2leafAccounts = new HashMap<>(16);

    /**
     * 待处理的含树形维度的科目
     */
    Set<DynamicObject> pendingTreeTypeAccount = new HashSet<>(16);

    /**
     * Cache of parsed dimension JSON keyed by assgrp id, filled by getAssgrpValueMap and shared by
     * both handlers. Every balance with the same assgrp gets the same map object, so callers only
     * read it.
     */
    private Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);

    /**
     * Filter values gathered by initParam and read later by the handlers, getBalanceFilter and
     * createBalanceCarryOver.
     */
    private BalanceCarryOverParam param = new BalanceCarryOverParam();

    /**
     * Common assists of the selected org and book type, set in initParam. Its size fixes how many
     * comassistNid columns appear in the balance query, in each context and in the result DataSet.
     */
    private List<CommonAssist> comassist = new ArrayList<>(2);

    /**
     * Runs the init steps in a fixed order, then picks handlers by the chosen business types. With
     * the tree type chosen, tree-dimension accounts go to handleTreeTypeAccBalance. The other
     * accounts go to the second handler only if must-input or delete is also chosen. Without the
     * tree type, only versioned accounts go to handleAddMustInputAndDeleteAssTypeAccBalance. If no
     * type is chosen, finalContext stays empty and generateResult returns a DataSet with all
     * columns and no rows.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object customParams) {
        // 结果集
        Map<Long, BalanceCarryOverContext> finalContext = new HashMap<>(16);
        // 1.获取前端传递过来的参数
        FilterInfo filterInfo = queryParam.getFilter();
        // 2.初始化params
        initParam(filterInfo);
        // 3.查询所有对应的科目
        initAccount(filterInfo);
        // 4.解析核算维度
        initAssist(filterInfo);
        // 5.处理树形基础资料新增下级
        if (param.isHasTreeBaseAddLeafType()) {
            // 不含树形维度、需校验必录或删除维度且启用日期不是初始版本日期的叶子级科目
            List<Long> otherTypeHasVersionAccounts = new ArrayList<>(16);
            // Each leaf account is scanned once. The inner loop stops at the first tree dimension,
            // so containAssist is only reliable for accounts without one.
            for (DynamicObject account : leafAccounts) {
                boolean hasTreeAssist = false;
                boolean containAssist = false;
                // A null entry collection leaves both flags false, so such an account can still
                // qualify below when no dimension was selected.
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                if (assistEntries != null) {
                    for (DynamicObject assistRow : assistEntries) {
                        DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                        // 判断当前科目维度列表中是否有树维度
                        if (treeAssists.contains(assist.getString("flexfield"))) {
                            // 含树形维度的科目统一处理
                            pendingTreeTypeAccount.add(account);
                            // Tree-dimension accounts are handled regardless of their start date;
                            // only the non-tree accounts below must pass isVersion.
                            hasTreeAssist = true;
                            containAssist = true;
                            break;
                        }
                        // Records that the account carries at least one dimension chosen in the
                        // filter, which gates the non-tree accounts in the condition below.
                        if (allAssist.contains(assist.getString("flexfield"))) {
                            containAssist = true;
                        }
                    }
                }
                // Accounts with a tree dimension are left entirely to handleTreeTypeAccBalance,
                // which also collects their must-input and delete errors. Only the other accounts
                // are checked here, and only when one of their dimensions was selected. With no
                // dimensions selected, every such versioned account is added.
                if (!hasTreeAssist && (param.isHasAddMustInputAssType() || param.isHasDeleteAssType())
                    && (allAssist.isEmpty() || containAssist)
                    && isVersion(account.getDate("startdate").getTime())) {
                    // The master id is collected because gl_balance.account is matched against
                    // master ids in getBalanceFilter and looked up in masterid2leafAccounts.
                    otherTypeHasVersionAccounts.add(account.getLong("masterid"));
                }
            }
            // 处理树形维度
            finalContext = handleTreeTypeAccBalance();
            // Skips the second balance query when no non-tree account qualified.
            if (otherTypeHasVersionAccounts.size() > 0) {
                // 处理新增必录维度和删除维度
                finalContext.putAll(handleAddMustInputAndDeleteAssTypeAccBalance(otherTypeHasVersionAccounts));
            }
        } else if (param.isHasAddMustInputAssType() || param.isHasDeleteAssType()) {
            // 否则，只需处理启用日期不是初始版本日期的科目
            List<Long> versionAccountMasterids = new ArrayList<>(leafAccounts.size());
            // An account whose startdate falls within a day of the initial version date is skipped
            // whatever its dimensions, because isVersion returns false for it.
            for (DynamicObject account : leafAccounts) {
                if (!isVersion(account.getDate("startdate").getTime())) {
                    continue;
                }
                // With no dimension chosen in the filter, every versioned leaf account is checked.
                if (allAssist.isEmpty()) {
                    // 未选择核算维度，则不需要校验核算维度情况
                    versionAccountMasterids.add(account.getLong("masterid"));
                    continue;
                }
                // 选择核算维度，则校验科目是否含有所选的核算维度
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                // An account carrying two selected dimensions has its master id added twice. The
                // list only feeds an "in" filter, so the duplicate does not add balance rows.
                for (DynamicObject assistRow : assistEntries) {
                    DynamicObject assist = assistRow.getDynamicObject("asstactitem");
                    // 判断当前科目维度列表中是否有勾选维度
                    if (allAssist.contains(assist.getString("flexfield"))) {
                        versionAccountMasterids.add(account.getLong("masterid"));
                    }
                }
            }
            // 处理新增必录维度和删除维度
            finalContext = handleAddMustInputAndDeleteAssTypeAccBalance(versionAccountMasterids);
        }
        // Every context reaching generateResult carries a non-null AssistDifferentMsgContext,
        // because both handlers only keep contexts that hold at least one recorded error.
        return generateResult(finalContext);
    }

    /**
     * 判断科目版本的启用日期是否不是初始版本日期
     */
    private boolean isVersion(long time) {
        // Integer division truncates toward zero, so a startdate less than one full day before or
        // after INIT_VERSION_DATE gives 0 and counts as the initial version. For example,
        // INIT_VERSION_DATE + 3600000 gives 3600000 / 86400000 = 0, so the result is false, while
        // INIT_VERSION_DATE + 86400000 gives 1, so the result is true.
        return (time - INIT_VERSION_DATE) / day != 0;
    }

    /**
     * 处理新增必录维度和删除维度的错误
     *
     * @param versionAccountMasterids 待处理科目的主数据id
     */
    private Map<Long, BalanceCarryOverContext> handleAddMustInputAndDeleteAssTypeAccBalance(
        List<Long> versionAccountMasterids) {
        // Checks every non-zero balance of the given accounts and keeps only rows with a chosen
        // error kind, keyed by balance id.
        Map<Long, BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        // Balance rows are restricted to the given master ids, and each of those came from
        // masterid2leafAccounts, so the account lookup below finds an entry for every row.
        try (DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
            getBalanceField(), getBalanceFilter(versionAccountMasterids), "account")) {
            for (Row row : balance) {
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                // A null map means the row has no dimension values at all. Every required
                // dimension then counts as missing, and no dimension counts as deleted.
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue);
                // 获取当前科目
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                // 获取当前科目核算维度
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                // Each value array holds name, isrequire and isdetail in that order;
                // generateResult reads it back by index 0, 1 and 2.
                Map<String, Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for (DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    // 当前科目的核算维度名称，是否必录，是否明细
                    accountAssists.put(flexfield,
                        new Object[] {assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"), assistRow.getBoolean("isdetail")});
                    // 是必录维度，却为空，则此笔余额包含新增必录维度的错误
                    if (assistRow.getBoolean("isrequire")
                        && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        // For example, a required flexfield f1 with an assgrp value of {"f2":7}
                        // puts f1 here, because the parsed map has no f1 key.
                        addMustInputAssists.add(flexfield);
                    }
                }
                // 不在科目的维度范围中，则此笔余额包含删除维度错误
                if (assgrpValueMap != null) {
                    for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                        if (!accountAssists.containsKey(entry.getKey())) {
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // 包含新增必录维度或删除维度的错误，则添加到结果集
                if ((param.isHasAddMustInputAssType() && addMustInputAssists.size() > 0)
                    || (param.isHasDeleteAssType() && deleteAssists.size() > 0)) {
                    // Only the error kinds whose business type was chosen decide whether the row
                    // is kept. The context still receives both sets, so a row kept for a missing
                    // required dimension also reports any deleted dimension.
                    finalCotext.put(row.getLong("id"),
                        createBalanceCarryOver(row, addMustInputAssists, deleteAssists, accountAssists));
                }
            }
        }
        return finalCotext;
    }

    /**
     * 处理含树形维度科目的余额：树形基础资料新增下级，以及新增必录维度和删除维度的错误
     */
    private Map<Long, BalanceCarryOverContext> handleTreeTypeAccBalance() {
        // Builds a context for every balance of the tree-dimension accounts. It flags rows whose
        // tree detail value is a non-leaf node, then adds the remaining rows only if they carry a
        // chosen must-input or delete error.
        Map<Long, BalanceCarryOverContext> finalCotext = new HashMap<>(16);
        List<Long> pendingAccMasterIds = new ArrayList<>(pendingTreeTypeAccount.size());
        for (DynamicObject account : pendingTreeTypeAccount) {
            pendingAccMasterIds.add(account.getLong("masterid"));
        }
        // key:flexFiled+detailFlexId value:balanceId
        Map<String, List<Long>> detailValueId2Balance = new HashMap<>(16);
        // 从树形科目余额中取出所有的（flexfield,List<维度值id>）
        Map<String, List<Long>> flexfield2ValueIds = new HashMap<>(16);
        // 从树形科目余额中取出所有的（余额记录id,余额差异对象）
        Map<Long, BalanceCarryOverContext> balanceCarryOverContextMap = new HashMap<>(16);
        // Same filter and fields as the other handler, but applied to the master ids of
        // pendingTreeTypeAccount.
        try (DataSet balance = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance",
            getBalanceField(), getBalanceFilter(pendingAccMasterIds), "account")) {
            // Every row gets a context, with or without errors. The context waits in
            // balanceCarryOverContextMap until the later steps decide whether it is reported.
            for (Row row : balance) {
                // 维度错误
                Set<String> addMustInputAssists = new HashSet<>(4);
                Set<String> deleteAssists = new HashSet<>(4);
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue);
                // 获取当前科目
                DynamicObject account = masterid2leafAccounts.get(row.getLong("account"));
                // 获取当前科目核算维度
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                Map<String, Object[]> accountAssists = new HashMap<>(assistEntries.size());
                for (DynamicObject assistRow : assistEntries) {
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    // 当前科目的核算维度名称，是否必录，是否明细
                    accountAssists.put(flexfield,
                        new Object[] {assistRow.getDynamicObject("asstactitem").getString("name"),
                            assistRow.getBoolean("isrequire"), assistRow.getBoolean("isdetail")});
                    // 是树形明细维度，记录维度值
                    if (assgrpValueMap != null && treeAssists.contains(flexfield)
                        && assistRow.getBoolean("isdetail")) {
                        // Only detail entries of tree dimensions record a value; a non-detail tree
                        // dimension is not checked for non-leaf values.
                        Object value = assgrpValueMap.get(flexfield);
                        if (value != null) {
                            // The parsed JSON value may be a number or a string, so it goes
                            // through toString before parseLong.
                            long valueId = Long.parseLong(value.toString());
                            // One key per flexfield and value id gathers every balance holding
                            // that value, so a single non-leaf result can flag all of them.
                            List<Long> balanceIds = detailValueId2Balance.get(getKey(flexfield, valueId));
                            if (balanceIds == null) {
                                balanceIds = new ArrayList<>(16);
                                detailValueId2Balance.put(getKey(flexfield, valueId), balanceIds);
                            }
                            balanceIds.add(row.getLong("id"));
                            // 按维度记录维度值
                            List<Long> valueIds = flexfield2ValueIds.get(flexfield);
                            if (valueIds == null) {
                                valueIds = new ArrayList<>(16);
                                flexfield2ValueIds.put(flexfield, valueIds);
                            }
                            // The same value id can be appended once per balance; the list only
                            // feeds an "in" query, so repeats do not change the result.
                            valueIds.add(valueId);
                        }
                    }
                    // 是必录维度，却为空，则此笔余额包含新增必录维度的错误
                    if (assistRow.getBoolean("isrequire")
                        && (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null)) {
                        addMustInputAssists.add(flexfield);
                    }
                }
                // 不在科目的维度范围中，则此笔余额包含删除维度错误
                if (assgrpValueMap != null) {
                    for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                        if (!accountAssists.containsKey(entry.getKey())) {
                            deleteAssists.add(entry.getKey());
                        }
                    }
                }
                // Stored even when both error sets are empty, because the tree check below may
                // still flag this balance.
                balanceCarryOverContextMap.put(row.getLong("id"),
                    createBalanceCarryOver(row, addMustInputAssists, deleteAssists, accountAssists));
            }
        }
        // 查询树形维度中是非末级节点的所有节点id
        Map<String, List<Long>> flexfield2UnLeafValues = new HashMap<>(flexfield2ValueIds.size());
        // One lookup per tree flexfield that produced at least one detail value; flexfields
        // without values trigger no query.
        for (Map.Entry<String, List<Long>> flexfield2ValueIdsEntry : flexfield2ValueIds.entrySet()) {
            List<Long> unLeafValues = getUnleafeValue(flexfield2ValueIdsEntry.getKey(),
                flexfield2ValueIdsEntry.getValue());
            // Flexfields whose values are all leaf nodes are dropped, so the loop below only
            // visits balances that need the tree flag.
            if (unLeafValues.size() > 0) {
                flexfield2UnLeafValues.put(flexfield2ValueIdsEntry.getKey(), unLeafValues);
            }
        }
        // 树形明细维度值为非末级节点的余额，记录树形基础资料新增下级的错误
        for (Map.Entry<String, List<Long>> entry : flexfield2UnLeafValues.entrySet()) {
            String Flexfield = entry.getKey();
            for (Long detailAssistId : entry.getValue()) {
                // Each returned id was among the ids sent to the query, so its key was recorded in
                // detailValueId2Balance when the id was collected.
                for (Long balanceId : detailValueId2Balance.get(getKey(Flexfield, detailAssistId))) {
                    // A balance with two non-leaf tree dimensions is met twice. The first time,
                    // its context moves from balanceCarryOverContextMap into finalCotext. The
                    // second time, it is found in finalCotext, so both flexfields end up in one
                    // treeBaseAddLeaf set.
                    BalanceCarryOverContext fianlBalanceCarrOverContext = finalCotext.get(balanceId);
                    if (fianlBalanceCarrOverContext == null) {
                        fianlBalanceCarrOverContext = balanceCarryOverContextMap.remove(balanceId);
                    }
                    AssistDifferentMsgContext assistDiff = fianlBalanceCarrOverContext.getAssistDifferentMsg();
                    // createBalanceCarryOver leaves this null when the balance had no must-input
                    // or delete error, so it is created here.
                    if (assistDiff == null) {
                        assistDiff = new AssistDifferentMsgContext();
                    }
                    Set<String> treeBaseAddLeaf = assistDiff.getTreeBaseAddLeaf();
                    if (treeBaseAddLeaf == null) {
                        treeBaseAddLeaf = new HashSet<>(4);
                    }
                    treeBaseAddLeaf.add(Flexfield);
                    assistDiff.setTreeBaseAddLeaf(treeBaseAddLeaf);
                    fianlBalanceCarrOverContext.setAssistDifferentMsg(assistDiff);
                    finalCotext.put(balanceId, fianlBalanceCarrOverContext);
                }
            }
        }
        // 再处理树形科目余额的其余错误，若存在其余错误，也要添加到结果集
        if (param.isHasAddMustInputAssType() || param.isHasDeleteAssType()) {
            for (Map.Entry<Long, BalanceCarryOverContext> entry : balanceCarryOverContextMap.entrySet()) {
                BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
                if (param.isHasAddMustInputAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getAddMustInputAssists() != null
                        && assistDiff.getAddMustInputAssists().size() > 0) {
                        // When a balance has both error kinds, the second compute finds the entry
                        // the first one put and keeps it unchanged.
                        finalCotext.compute(entry.getKey(), (k, v) -> {
                            if (v == null) {
                                return balanceCarryOverContext;
                            }
                            return v;
                        });
                    }
                }
                if (param.isHasDeleteAssType()) {
                    AssistDifferentMsgContext assistDiff = balanceCarryOverContext.getAssistDifferentMsg();
                    if (assistDiff != null && assistDiff.getDeleteAssists() != null
                        && assistDiff.getDeleteAssists().size() > 0) {
                        finalCotext.compute(entry.getKey(), (k, v) -> {
                            if (v == null) {
                                return balanceCarryOverContext;
                            }
                            return v;
                        });
                    }
                }
            }
        }
        // Keys are balance ids; the caller may merge in results of non-tree accounts with putAll.
        return finalCotext;
    }

    /**
     * 构建结果集对象
     *
     * @param row                 余额数据集
     * @param addMustInputAssists 缺失的必录维度
     * @param deleteAssists       多余的维度
     * @param accountAssists      科目维度信息
     */
    private BalanceCarryOverContext createBalanceCarryOver(Row row, Set<String> addMustInputAssists,
        Set<String> deleteAssists, Map<String, Object[]> accountAssists) {
        // Copies the row's identifiers and amounts into a new context and splits the ending
        // balances into debit and credit. It attaches dimension errors only when at least one set
        // is non-empty.
        BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
        balanceCarryOver.setBalanceId(row.getLong("id"));
        balanceCarryOver.setOrgId(row.getLong("org"));
        balanceCarryOver.setBookTypeId(row.getLong("booktype"));
        balanceCarryOver.setAccountTableId(row.getLong("accounttable"));
        balanceCarryOver.setAccountMasterId(row.getLong("account"));
        // Reads the account number from the leaf account, which getBalanceFilter guarantees is
        // present for this row.
        balanceCarryOver.setAccountNumber(masterid2leafAccounts.get(row.getLong("account")).getString("number"));
        balanceCarryOver.setAssgrpId(row.getLong("assgrp"));
        balanceCarryOver.setPeriodId(row.getLong("period"));
        balanceCarryOver.setCurrencyId(row.getLong("currency"));
        balanceCarryOver.setCurAccountAssist(accountAssists);
        balanceCarryOver.setLocalCurrencyId(param.getCurrencyLocal());
        balanceCarryOver.setSearchPeriodId(param.getPeriod());
        balanceCarryOver.setMeasureunit(row.getLong("measureunit"));
        balanceCarryOver.setEndqty(row.getBigDecimal("endqty"));
        BigDecimal endfor = row.getBigDecimal("endfor");
        BigDecimal endlocal = row.getBigDecimal("endlocal");
        // The actual-direction setting from initParam decides whether the account's dc or the sign
        // of endfor picks the side.
        if (param.isShowByActDC()) {
            // 按实际方向显示
            String dc = masterid2leafAccounts.get(row.getLong("account")).getString("dc");
            // A dc of "1" puts both ending balances on the debit side as they are. Any other dc
            // negates them onto the credit side; for example, endfor -50 becomes creditFor 50.
            if ("1".equals(dc)) {
                // 借方
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            } else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        } else {
            // 不按实际方向，按余额正负区分借贷
            if (endfor.compareTo(BigDecimal.ZERO) > 0) {
                balanceCarryOver.setDebitFor(endfor);
                balanceCarryOver.setCreditFor(BigDecimal.ZERO);
                balanceCarryOver.setDebitLocal(endlocal);
                balanceCarryOver.setCreditLocal(BigDecimal.ZERO);
            } else {
                balanceCarryOver.setDebitFor(BigDecimal.ZERO);
                balanceCarryOver.setCreditFor(endfor.negate());
                balanceCarryOver.setDebitLocal(BigDecimal.ZERO);
                balanceCarryOver.setCreditLocal(endlocal.negate());
            }
        }
        // With both sets empty, no AssistDifferentMsgContext is set; the tree handler creates one
        // later if it flags the balance.
        if (addMustInputAssists.size() > 0 || deleteAssists.size() > 0) {
            AssistDifferentMsgContext assistDif = new AssistDifferentMsgContext();
            assistDif.setAddMustInputAssists(addMustInputAssists);
            assistDif.setDeleteAssists(deleteAssists);
            balanceCarryOver.setAssistDifferentMsg(assistDif);
        }
        // Adds ids in order 1..n, matching the comassistNid aliases built by getComassistField and
        // the columns appended in generateResult.
        for (int i = 1; i <= comassist.size(); i++) {
            balanceCarryOver.addComassistId(row.getLong("comassist" + i + "id"));
        }
        return balanceCarryOver;
    }

    private void setAmount() {}

    /**
     * 取余额记录的条件
     *
     * @param pendingAccMasterIds 科目主数据id
     */
    private QFilter[] getBalanceFilter(List<Long> pendingAccMasterIds) {
        // Builds the gl_balance conditions shared by both handlers: the chosen org, book type and
        // account table, the given account master ids, the period range, non-zero ending amounts,
        // and the common-assist filters from param.
        List<QFilter> balanceFilters = new ArrayList<>(10);
        // 组织,帐簿,科目表，科目，期间
        balanceFilters.add(new QFilter("org", "=", param.getOrg()));
        balanceFilters.add(new QFilter("booktype", "=", param.getBookType()));
        balanceFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        // gl_balance.account holds the account master id, which is why callers pass master ids
        // rather than account ids.
        balanceFilters.add(new QFilter("account", "in", pendingAccMasterIds));
        // 余额期间<=传入的期间
        balanceFilters.add(new QFilter("period", "<=", param.getPeriod()));
        // Pairs the period <= bound with an endperiod bound taken from PeriodUtil for ">" the
        // chosen period and org.
        balanceFilters.add(new QFilter("endperiod", "in",
            PeriodUtil.getAvailableEndPeriodIds(">", param.getPeriod(), new Long[] {param.getOrg()})));
        // 期末本币余额不等于0 或 期末原币余额不等于0，添加到余额结果中
        balanceFilters
            .add(new QFilter("endfor", "!=", BigDecimal.ZERO).or("endlocal", "!=", BigDecimal.ZERO));
        // 辅助核算
        balanceFilters.addAll(param.getComAssistFiltersForBal());
        // The common-assist filters from param are included, so only balances matching the chosen
        // common assists are read.
        return balanceFilters.toArray(new QFilter[0]);
    }

    /**
     * Returns the subset of the given value ids that are non-leaf nodes in the flexfield's value
     * entity. flexfield2entyrId has an entry for every tree flexfield, since initAssist only marks
     * flexfields with a mapped entity.
     */
    private List<Long> getUnleafeValue(String flexfield, List<Long> leafeValues) {
        List<Long> unLeafValues = new ArrayList<>(leafeValues.size());
        String entryId = flexfield2entyrId.get(flexfield);
        QFilter leavF = new QFilter("isleaf", "=", false);
        if (entryId.startsWith("bos_org+")) {
            // "bos_org+" has eight characters, so for example "bos_org+15" yields view 15, which
            // then filters the org structure.
            String view = entryId.substring(8);
            unLeafValues = queryOrgParentData(Long.parseLong(view), leafeValues);
        } else if ("bos_adminorg".equals(entryId)) {
            // Administrative orgs are checked in the org structure under view 1.
            unLeafValues = queryOrgParentData(1L, leafeValues);
        } else {
            // Every other tree entity, including bd_admindivision, is queried directly by id with
            // isleaf = false.
            QFilter idF = new QFilter("id", "in", leafeValues);
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entryId, "id",
                new QFilter[] {idF, leavF}, null)) {
                for (Row row : ds) {
                    unLeafValues.add(row.getLong("id"));
                }
            }
        }
        return unLeafValues;
    }

    /**
     * Reads bos_org_structure rows in the given view whose org is among leafValues and is not a
     * leaf, and returns those org ids.
     */
    private List<Long> queryOrgParentData(Long viewId, List<Long> leafValues) {
        List<Long> unLeafValues = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure", "org",
            new QFilter[] {new QFilter("view", "=", viewId), parentFilter, new QFilter("org", "in", leafValues)}, null)) {
            for (Row row : ds) {
                unLeafValues.add(row.getLong("org"));
            }
        }
        return unLeafValues;
    }

    /**
     * Returns the parsed assgrp JSON, caching it per assgrp id. A blank value returns null and is
     * not cached, so it is re-checked on every call.
     */
    private Map<String, Object> getAssgrpValueMap(long assgrpId, String assgrpValue) {
        Map<String, Object> assgrpValueMap = assgrpId2Value.get(assgrpId);
        if (assgrpValueMap != null) {
            return assgrpValueMap;
        }
        if (assgrpValue == null || assgrpValue.trim().equals("")) {
            return null;
        }
        try {
            // A value such as {"f1":123} becomes a map from flexfield to value id. A parse error
            // is raised as a KDBizException carrying the assgrp id and the raw text.
            assgrpValueMap = (Map<String, Object>)JSONUtils.cast(assgrpValue, Map.class);
        } catch (IOException e) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("维度解析异常：assgrp:%1$sassval:%2$s。",
                "BalanceCarryOverQueryRpt_14", "fi-gl-report"), assgrpId, assgrpValue));
        }
        // The map is cached by assgrp id, so later rows with the same assgrp skip parsing.
        assgrpId2Value.put(assgrpId, assgrpValueMap);
        return assgrpValueMap;
    }

    /**
     * Fills param from the filter: business-type flags, org, book type, period, account table,
     * base currency and the actual-direction setting. It also loads the common assists that size
     * every comassist column.
     */
    private void initParam(FilterInfo filterInfo) {
        FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
        Object bizType = bizTypeInfo.getValue();
        // The business-type value is a comma list. For example, "1,3" turns on must-input checking
        // and the tree-leaf check, but not delete checking.
        List<String> bizTypes = getBizType(bizType.toString());
        // 业务类型
        for (String type : bizTypes) {
            if ("1".equals(type)) {
                param.setHasAddMustInputAssType(true);
            }
            if ("2".equals(type)) {
                param.setHasDeleteAssType(true);
            }
            if ("3".equals(type)) {
                param.setHasTreeBaseAddLeafType(true);
            }
        }
        // 前端获取的参数
        DynamicObject org = (DynamicObject)filterInfo.getFilterItem("org").getValue();
        DynamicObject bookType = (DynamicObject)filterInfo.getFilterItem("booktype").getValue();
        DynamicObject startPeriod = (DynamicObject)filterInfo.getFilterItem("startperiod").getValue();
        DynamicObject accountTable = (DynamicObject)filterInfo.getFilterItem("accounttable").getValue();
        // The startperiod item supplies the period that bounds both the balance query and the
        // account validity range.
        param.setOrg(org.getLong("id"));
        param.setBookType(bookType.getLong("id"));
        param.setPeriod(startPeriod.getLong("id"));
        param.setAccountTable(accountTable.getLong("id"));
        // 本位币
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
        param.setCurrencyLocal(bookInfo.getBaseCurrencyId());
        // 余额表是否按实际方向显示
        param.setShowByActDC(ReportUtils.getShowByActDCSysParam(org.getLong("id")));
        // 前端所有筛选条件
        param.setFilterInfo(filterInfo);
        Optional<ComAssistTable> assistTable =
            ComAssistTable.get(param.getOrg(), param.getBookType());
        // When the org and book type have no common-assist table, an empty list is used, so no
        // comassist fields or columns are added.
        comassist = assistTable.map(ComAssistTable::getCommonAssists).orElse(new ArrayList<>(2));
    }

    /**
     * Plain split on commas, with no trimming.
     */
    private List<String> getBizType(String biztype) {
        String[] typeArray = biztype.split(",");
        List<String> bizTypes = Arrays.asList(typeArray);
        return bizTypes;
    }

    /**
     * Loads the account-table leaf accounts valid on the period's end date. If accounts are chosen
     * in the filter, it keeps only those under them, filling both leafAccounts and
     * masterid2leafAccounts.
     */
    private void initAccount(FilterInfo filterInfo) {
        FilterItemInfo accountInfo = filterInfo.getFilterItem("account");
        FilterItemInfo orgInfo = filterInfo.getFilterItem("org");
        FilterItemInfo periodInfo = filterInfo.getFilterItem("startperiod");
        FilterItemInfo accountTableInfo = filterInfo.getFilterItem("accounttable");
        DynamicObjectCollection accountInfos = (DynamicObjectCollection)accountInfo.getValue();
        DynamicObject org = (DynamicObject)orgInfo.getValue();
        long orgId = org.getLong("id");
        DynamicObject period = (DynamicObject)periodInfo.getValue();
        DynamicObject accountTable = (DynamicObject)accountTableInfo.getValue();
        QFilter accountF = AccountUtils.getAccountDataFilter(orgId, accountTable.getLong("id"));
        // Together these keep the account version whose range covers the period end date:
        // startdate <= enddate < the account's enddate.
        QFilter startF = new QFilter("startdate", "<=", period.getDate("enddate"));
        QFilter endF = new QFilter("enddate", ">", period.getDate("enddate"));
        QFilter leafF = new QFilter("isleaf", "=", true);
        QFilter accountTableF = new QFilter("accounttable", "=", accountTable.getLong("id"));
        Map<Object, DynamicObject> accountDyns = BusinessDataServiceHelper.loadFromCache("bd_accountview",
            accountField, new QFilter[] {accountF, accountTableF, startF, endF, leafF});
        // With no accounts selected, every loaded leaf account is included.
        if (CollectionUtils.isEmpty(accountInfos)) {
            // 全部科目
            for (Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                leafAccounts.add(account);
                masterid2leafAccounts.put(account.getLong("masterid"), account);
            }
        } else {
            Set<String> accountLongNumbers = new HashSet<>(16);
            for (DynamicObject account : accountInfos) {
                accountLongNumbers.add(account.getString("longnumber"));
            }
            // 获取所选科目下的末级科目
            for (Map.Entry<Object, DynamicObject> entry : accountDyns.entrySet()) {
                DynamicObject account = entry.getValue();
                String longNumber = account.getString("longnumber");
                for (String parentLongNumber : accountLongNumbers) {
                    // Prefix match on longnumber. A selected parent such as "1001" keeps every
                    // loaded leaf whose longnumber starts with it, and a selected leaf matches
                    // itself.
                    if (longNumber.startsWith(parentLongNumber)) {
                        leafAccounts.add(account);
                        masterid2leafAccounts.put(account.getLong("masterid"), account);
                    }
                }
            }
        }
    }

    /**
     * Records every flex filter field in allAssist and marks as tree those whose value entity is
     * an org, admin org, admin division, or any entity with parent and isleaf fields where isleaf
     * has a column alias.
     */
    private void initAssist(FilterInfo filter) {
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        // Must run first, because the loop below reads flexfield2entyrId, which this call fills.
        fillAssistTypeName();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            allAssist.add(propName);
            String entityId = flexfield2entyrId.get(propName);
            // A dimension with no mapped entity still counts as selected in allAssist but is never
            // treated as tree.
            if (entityId == null) {
                continue;
            }
            // Org and administrative division entities are treated as tree-shaped without a
            // metadata check.
            if (entityId.startsWith("bos_org+")
                || "bos_adminorg".equals(entityId)
                || "bd_admindivision".equals(entityId)) {
                treeAssists.add(propName);
                continue;
            }
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            Map<String, IDataEntityProperty> fields = ((MainEntityType)dataEntityType).getFields();
            IDataEntityProperty parent = fields.get("parent");
            IDataEntityProperty isleaf = fields.get("isleaf");
            // A parent field plus an isleaf field with a non-blank alias marks the entity as a
            // tree.
            if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
                treeAssists.add(propName);
            }
        }
    }

    /**
     * Reads every dimension type without a filter, mapping each flexfield to its name and, for
     * value types 1 and 2, to the entity holding its values.
     */
    private void fillAssistTypeName() {
        try (DataSet ds = QueryServiceHelper.queryDataSet("", assistType,
            "name,valuesource,valuetype,flexfield,orgfunc", null, null)) {
            for (Row row : ds) {
                flexfield2name.put(row.getString("flexfield"), row.getString("name"));
                String valType = row.getString("valuetype");
                switch (valType) {
                    case "1":
                        String valueSource = row.getString("valuesource");
                        if ("bos_org".equals(valueSource)) {
                            // The org function defaults to 15 when orgfunc is 0. The entity id
                            // becomes "bos_org+" plus the function, which getUnleafeValue later
                            // splits apart again.
                            String func = "15";
                            StringBuilder baseType = new StringBuilder(valueSource);
                            long orgfunc = row.getLong("orgfunc");
                            if (orgfunc != 0) {
                                func = String.valueOf(orgfunc);
                            }
                            baseType.append("+").append(func);
                            valueSource = baseType.toString();
                        }
                        flexfield2entyrId.put(row.getString("flexfield"), valueSource);
                        break;
                    case "2":
                        // Value type 2 dimensions take their values from bos_assistantdata_detail.
                        flexfield2entyrId.put(row.getString("flexfield"), "bos_assistantdata_detail");
                        break;
                }
            }
        }
    }

    /**
     * Turns each context into one row of 18 fixed columns plus one column per common assist, then
     * sorts by account number.
     */
    DataSet generateResult(Map<Long, BalanceCarryOverContext> finalContext) {
        int size = comassist.size();
        // 初始化字段
        List<String> field = new ArrayList<>(16);
        // The order of field, dataTypes and each row's values must match position by position;
        // inserting a column means changing all three.
        field.add("id");
        field.add("orgid");
        field.add("booktypeid");
        // accountnumber carries the account id (LongType, taken from masterid2leafAccounts), while
        // accountnum further down carries the number string the result is sorted on.
        field.add("accountnumber");
        field.add("curassgrp");
        field.add("flexfield");
        field.add("debitlocal");
        field.add("creditlocal");
        field.add("debitfor");
        field.add("creditfor");
        field.add("differentmsg");
        field.add("currencyid");
        field.add("currencylocalid");
        field.add("assistdifferentmsg");
        field.add("periodid");
        field.add("accountnum");
        field.add("measureunit");
        field.add("endqty");
        // 初始化字段类型
        List<DataType> dataTypes = new ArrayList<>(16);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.BigDecimalType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.StringType);
        dataTypes.add(DataType.LongType);
        dataTypes.add(DataType.BigDecimalType);

        // Uses the same count as createBalanceCarryOver, so each row's comassist ids fill exactly
        // these columns.
        for (int i = 1; i <= size; i++) {
            field.add("comassist" + i + "id");
            dataTypes.add(DataType.LongType);
        }
        // 初始化数据
        List<List<Object>> values = new ArrayList<>(16);
        for (Map.Entry<Long, BalanceCarryOverContext> entry : finalContext.entrySet()) {
            BalanceCarryOverContext balanceCarryOverContext = entry.getValue();
            List<Object> row = new ArrayList<>(10);
            row.add(balanceCarryOverContext.getBalanceId());
            row.add(balanceCarryOverContext.getOrgId());
            row.add(balanceCarryOverContext.getBookTypeId());
            // Maps the stored master id back to the loaded leaf account to get its id.
            row.add(masterid2leafAccounts.get(balanceCarryOverContext.getAccountMasterId()).getLong("id"));
            Map<String, Object[]> cruaccoiuntAss = balanceCarryOverContext.getCurAccountAssist();
            StringBuilder curAssStr = new StringBuilder(3);
            // Each dimension renders as name（必录/非必录，明细/非明细）；. For example, two dimensions A and B
            // give "A（必录，明细）；B（非必录，非明细）；" before the trim below.
            for (Map.Entry<String, Object[]> assEntry : cruaccoiuntAss.entrySet()) {
                curAssStr.append(ResManager.loadKDString("%1$s（%2$s，%3$s）；",
                        "BalanceCarryOverQueryRpt_6", "fi-gl-report",
                    assEntry.getValue()[0],
                    (Boolean)assEntry.getValue()[1] ? ResManager.loadKDString("必录",
                        "BalanceCarryOverQueryRpt_2", "fi-gl-report")
                        : ResManager.loadKDString("非必录", "BalanceCarryOverQueryRpt_3", "fi-gl-report"),
                    (Boolean)assEntry.getValue()[2]
                        ? ResManager.loadKDString("明细", "BalanceCarryOverQueryRpt_4", "fi-gl-report")
                        : ResManager.loadKDString("非明细", "BalanceCarryOverQueryRpt_5", "fi-gl-report")));
            }
            if (curAssStr.length() > 0) {
                // Removes the one-character trailing full-width semicolon left by the last
                // dimension.
                curAssStr.delete(curAssStr.length() - 1, curAssStr.length());
            }
            row.add(curAssStr.toString());
            row.add(balanceCarryOverContext.getAssgrpId());
            row.add(balanceCarryOverContext.getDebitLocal());
            row.add(balanceCarryOverContext.getCreditLocal());
            row.add(balanceCarryOverContext.getDebitFor());
            row.add(balanceCarryOverContext.getCreditFor());
            // Read without a null check; every context reaching here has one, as both handlers
            // only keep contexts with a recorded error.
            AssistDifferentMsgContext assistDifferentMsgContext = balanceCarryOverContext.getAssistDifferentMsg();
            StringBuilder msg = new StringBuilder();
            // 当前余额必录缺失维度
            Set<String> addMustInput = assistDifferentMsgContext.getAddMustInputAssists();
            if (addMustInput != null && addMustInput.size() > 0) {
                String assistNamesStr = addMustInput.stream().map(assist -> flexfield2name.get(assist))
                    .collect(Collectors.joining(","));
                // The separator is added only before the second and later parts, so messages join
                // as missing; deleted; tree-leaf, in that order.
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("无必录核算维度：%s", "BalanceCarryOverQueryRpt_10", "fi-gl-report", assistNamesStr));
            }
            Set<String> deleteAssist = assistDifferentMsgContext.getDeleteAssists();
            if (deleteAssist != null && deleteAssist.size() > 0) {
                String assistNamesStr = deleteAssist.stream().map(assist -> flexfield2name.get(assist))
                    .collect(Collectors.joining(","));
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("核算维度“%s”被删除。", "BalanceCarryOverQueryRpt_11",
                    "fi-gl-report", assistNamesStr));
            }
            Set<String> treeBastAddLeaf = assistDifferentMsgContext.getTreeBaseAddLeaf();
            if (treeBastAddLeaf != null && treeBastAddLeaf.size() > 0) {
                String assistNamesStr = treeBastAddLeaf.stream().map(assist -> flexfield2name.get(assist))
                    .collect(Collectors.joining(","));
                if (msg.length() > 0) {
                    msg.append(MultiLangPunc.semicolon());
                }
                msg.append(ResManager.loadKDString("树形“基础资料”新增下级：%s", "BalanceCarryOverQueryRpt_12",
                    "fi-gl-report", assistNamesStr));
            }
            row.add(msg.toString());
            row.add(balanceCarryOverContext.getCurrencyId());
            row.add(balanceCarryOverContext.getLocalCurrencyId());
            // The whole error context is also stored as JSON in the assistdifferentmsg column. A
            // serialization failure is raised as a KDBizException.
            String assistDifferentMsg = "";
            try {
                assistDifferentMsg = JSONUtils.toString(balanceCarryOverContext.getAssistDifferentMsg());
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度差异信息解析异常：%s。", "BalanceCarryOverQueryRpt_13",
                    "fi-gl-report"), balanceCarryOverContext.toString()));
            }
            row.add(assistDifferentMsg);
            row.add(balanceCarryOverContext.getPeriodId());
            row.add(balanceCarryOverContext.getAccountNumber());
            row.add(balanceCarryOverContext.getMeasureunit());
            row.add(balanceCarryOverContext.getEndqty());
            // The ids come in the order createBalanceCarryOver added them, matching comassist1id,
            // comassist2id and so on.
            for (Long comassisid : balanceCarryOverContext.getComassistIds()) {
                row.add(comassisid);
            }
            values.add(row);
        }
        // 生成数据集
        return DataSetHelper.createDatSet(this.getClass(), field, dataTypes, values)
            .orderBy(new String[] {"accountnum"});
    }

    /**
     * Collects the leaf columns, including those inside groups, and passes them with the account
     * table's common-assist table to ComAssistTableService.modifyReportColumn. It returns the list
     * it was given, not the flattened one.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = getAllReportColumns(columns);
        ComAssistTableService.modifyReportColumn(ComAssistTable.get(param.getAccountTable()), list);
        return columns;
    }

    /**
     * Recursively flattens column groups, so nested ReportColumns at any depth are included. Other
     * column kinds are skipped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn)column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup)column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }

    /**
     * key是flexFiled+detailFlexId
     */
    private String getKey(String flexfield, long value) {
        // Plain concatenation of flexfield and id. For example, flexfield f1 with value 42 gives
        // "f142".
        StringBuilder sb = new StringBuilder(28);
        sb.append(flexfield).append(value);
        return sb.toString();
    }

    /**
     * Inserts the common-assist aliases into balanceField, for example "comassist1 comassist1id,"
     * for one common assist.
     */
    private String getBalanceField() {
        return String.format(balanceField, getComassistField());
    }

    /**
     * Builds one "comassistN comassistNid," entry per common assist, N starting at 1. The trailing
     * comma joins onto booktype in balanceField, and with no common assists the result is empty.
     */
    private String getComassistField() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= comassist.size(); i++) {
            sb.append("comassist").append(i).append(" comassist").append(i).append("id,");
        }
        return sb.toString();
    }
}
