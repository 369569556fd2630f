/*
 * Wraps the OLAP balance service with the query parameters the formula code needs.
 * queryOlapBalance is the common path: it sets the flex, combined-assist and currency filters, and
 * turns leaf account ids into the numbers of those accounts and all their ancestor levels.
 * fixAcctQueryOlapBalance narrows the flex filter to the requested flexes and expands accounts to
 * their leaves, then exposes the account number as the account column. floatAcctQueryOlapBalance
 * adds the flex fields to the selector, defaults the currency, and exposes the account id as the
 * account column. enableOlapQuery decides whether these paths may be used at all.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acctv2.service.impl.BalanceQueryParam;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.interfaces.service.olap.IBalanceService;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;
import kd.fi.gl.interfaces.service.olap.OlapBalQueryParam;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 使用olap 统一查询服务的相关查询接口
 */
public class FormulaOlapTransService {

    /**
     * 查询olap 余额，按期间
     * @param selector balance查询字段 含特殊维度
     * @param orgIds 核算组织
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param beginPeriodId 起始期间id
     * @param endPeriodId 结束期间id
     * @param currencyIds 币别id
     * @param leafAccountIds 科目id
     * @param comAssistIdMap 组合辅助id集合
     * @param flexToValIdsMap 辅助核算项id + 值id
     * @return 调用olap余额查询
     */
    public static DataSet queryOlapBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
                                           long beginPeriodId, long endPeriodId, Set<Long> currencyIds,
                                           Set<Long> leafAccountIds, Map<String, Set<Long>> comAssistIdMap,
                                           Map<String, Set<Object>> flexToValIdsMap) {
        OlapBalQueryParam param = new OlapBalQueryParam();
        param.setAssistflexToValsMap(flexToValIdsMap);
        param.setComassitToValsMap(comAssistIdMap);
        param.setCurrencyIds(currencyIds);
        // Sized from the leaf id count, and both sets then grow with the ancestor levels added
        // below.
        Set<String> resAccountNum = new HashSet<>(leafAccountIds.size() * 2);
        Set<String> accountLongNum = new HashSet<>(leafAccountIds.size() * 2);
        // Looks up the long number of each given account id in bd_accountview; ids with no row add
        // nothing.
        ReClassUtils.queryDataSet("getlongnum", "bd_accountview", "longnumber",
                new QFilter("id","in",leafAccountIds).toArray(),null)
                .forEach(r -> accountLongNum.add(r.getString(0)));
        // Adds the long numbers of every higher level, split on '_', so parent accounts are
        // covered as well as the leaves.
        accountLongNum.addAll(TreeNodeUtil.getAllSuperLevelTable(accountLongNum, '_').values());
        // Each long number is cut down to its own number, so resAccountNum holds the numbers of
        // the leaves and of all their ancestors.
        for (String longNum : accountLongNum) {
            resAccountNum.add(TreeNodeUtil.getNumByLongNum(longNum, '_'));
        }
        param.setSpecialAccountNum(resAccountNum);
        // Special account numbers are always set, even when empty, but leaf ids are set only when
        // there are some.
        if (CollectionUtils.isNotEmpty(leafAccountIds)) {
            param.setLeafAccountIds(leafAccountIds);
        }
        IBalanceService balanceService = GLServiceFactory.getService(IBalanceService.class);
        return balanceService.getBalanceByOlap(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param);
    }

    /**
     * 定科目 查询olap 余额 按期间
     * @param selector balance查询字段 含特殊维度
     * @param orgIds 核算组织
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param beginPeriodId 起始期间id
     * @param endPeriodId 结束期间id
     * @param currencyIds 币别id
     * @param leafAccountIds 科目id
     * @param allFlexs 辅助核算项
     * @param comAssistIdMap 组合辅助id集合
     * @param reClassNumberIDParam 辅助核算项值及科目末级映射参数
     * @return 调用olap余额查询
     */
    public static DataSet fixAcctQueryOlapBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId,
                                                  long beginPeriodId, long endPeriodId, Set<Long> currencyIds,
                                                  Set<Long> leafAccountIds, Set<String> allFlexs,
                                                  Map<String, Set<Long>> comAssistIdMap,
                                                  ReClassNumberIDParam reClassNumberIDParam) {
        OlapBalQueryParam param = new OlapBalQueryParam();
        // Example: allFlexs {"f1","f2"} with a value map holding only f1 -> {5} gives {f1: {5},
        // f2: {}}; flexes in the map but not in allFlexs are dropped.
        if (CollectionUtils.isNotEmpty(allFlexs)) {
            Map<String, Set<Object>> flexToValIdsMap = reClassNumberIDParam.getFlexToValIdsMap();
            Map<String, Set<Object>> flexFilter = allFlexs.stream().collect(Collectors.toMap(x -> x, x -> flexToValIdsMap.getOrDefault(x, new HashSet<>())));
            param.setAssistflexToValsMap(flexFilter);
        }
        if (MapUtils.isNotEmpty(comAssistIdMap)) {
            param.setComassitToValsMap(comAssistIdMap);
        }
        param.setCurrencyIds(currencyIds);
        if (CollectionUtils.isNotEmpty(leafAccountIds)){
            Set<Long> balanceIds = new HashSet<>(64);
            // Example: with 100 -> {101,102} in the leaf map, ids {100,200} become {101,102,200};
            // ids with no entry pass through unchanged.
            Map<Long,Set<Long>> acctToLeafsMap  = reClassNumberIDParam.getAcctToAllLeafMap();
            leafAccountIds.forEach(x -> {
                if (acctToLeafsMap.containsKey(x))
                    balanceIds.addAll(acctToLeafsMap.get(x));
                else balanceIds.add(x);
            });
            param.setLeafAccountIds(balanceIds);
        }
        // The filters are read back from param, so any filter skipped above reaches the common
        // query as the param's own default.
        DataSet balData = queryOlapBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, param.getCurrencyIds(),
                param.getLeafAccountIds(), param.getComassitToValsMap(), param.getAssistflexToValsMap());
        // Both account columns are dropped and a new account column is built from accountnum, so
        // callers key the rows by account number.
        balData = balData.removeFields("account", "accountid").addField("accountnum", "account");
        return balData;
    }

    /**
     * 浮动科目 查询olap 余额 按期间
     * @param selector balance查询字段 含特殊维度
     * @param orgIds 核算组织
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param beginPeriodId 起始期间id
     * @param endPeriodId 结束期间id
     * @param param 查询参数（科目、核算维度、核算维度值、币别、组合辅助核算维度等）
     * @return 调用olap余额查询
     */
    public static DataSet floatAcctQueryOlapBalance(String selector,Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
                                            long endPeriodId, BalanceQueryParam param) {
        // The flex names are appended so that each filtered dimension comes back as a column; the
        // map itself must not be null.
        if(!param.getAssistflexToValsMap().isEmpty()){
            selector += "," + String.join(",", param.getAssistflexToValsMap().keySet());
        }
        Set<Long> currencyIds = param.getCurrencyIds();
        // A missing currency set is replaced by {0} before the query.
        if (currencyIds == null){
            currencyIds = Sets.newHashSet(0L);
        }
        DataSet balData = queryOlapBalance(selector, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, currencyIds,
                param.getAccountIds(), param.getComassitToValsMap(), param.getAssistflexToValsMap());
        // Here the account column is rebuilt from accountid, unlike the fixed-account variant,
        // which uses the number.
        balData = balData.removeFields("account", "accountnum").addField("accountid", "account");
        return balData;
    }

    /**
     * 是否开启olap查询
     * @param selector 查询字段
     * @param selectFlexDim 查询的辅助核算项
     * @param beginPeriodId 起始期间id
     * @param endPeriodId 结束期间id
     * @param isSubPL 是否结算子系统
     * @return 是否使用olap查询
     */
    public static boolean enableOlapQuery(String selector, Set<String> selectFlexDim, long beginPeriodId, long endPeriodId, boolean isSubPL){
        // A period id of 0 at either end turns OLAP off before any service is consulted.
        if (beginPeriodId == 0 || endPeriodId == 0) return false;
        boolean queryHg = selector.contains("assgrp");
        Set<String> allTxtFlexFields = FlexUtils.getAllTxtFlexFields();
        // Selecting any text flex field turns OLAP off.
        boolean selectTxtField = selectFlexDim.stream().anyMatch(allTxtFlexFields::contains);
        boolean disableOlap = OlapSyncContext.getOrCreate().isDisableOlap();
        IOlapBalSyncService syncService = GLServiceFactory.getService(IOlapBalSyncService.class);
        boolean enableOlapQuery = OlapConfigService.ENABLE_OLAP_QUERY.getBoolean();
        boolean dataSynced = syncService.isDataSynced(beginPeriodId, endPeriodId);
        // Every condition must hold: the config switch is on, no assgrp in the selector, not a
        // sub-ledger, not disabled in the current sync context, no text flex selected, and data
        // synced for the period range.
        return enableOlapQuery && !queryHg && !isSubPL && !disableOlap && !selectTxtField && dataSynced;
    }
}
