/*
 * Builds account lookups for GL reports on top of an IReportAccountService. The QueryParamRpt
 * overloads read the long numbers of the accounts chosen in the report's account filter and, for
 * assist-item queries, the property names of its flex filter items. They then pass all entity
 * orgs, the account table and the period bounds to the service. The Ids variants select one column
 * and turn the DataSet into a Set<Long> through ReportAccountServiceImpl.getLongs. Current queries
 * take a QFilter and only the end period, while history queries take a SqlBuilder, a start and an
 * end period, and select "a.fid id".
 */
package kd.fi.gl.business.service.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.interfaces.service.rpt.IReportAccountService;
import kd.fi.gl.report.QueryParamRpt;

public class RptAccountServiceHelper {

    /**
     * Looked up once at class initialization and shared by all static methods.
     */
    private static final IReportAccountService svc = GLServiceFactory.getService(IReportAccountService.class);

    /**
     * Public filter that matches rows whose isleaf flag is true.
     */
    public static final QFilter LEAF_FILTER = new QFilter("isleaf", "=", true);

    public static DataSet queryAccountData(List<Long> org, long acctTable, long endPeriod, String selectFields,
                                      Set<String> acctLongNumRange, QFilter extFilter) {
        return svc.queryAccountData(org, acctTable, endPeriod, selectFields, acctLongNumRange, extFilter);
    }

    public static DataSet queryHistoryAccountData(List<Long> org, long acctTable, long beginPeriod, long endPeriod,
                                             String selectFields, Set<String> acctLongNumRange, SqlBuilder extFilter) {
        return svc.queryHistoryAccount(org, acctTable, beginPeriod, endPeriod, selectFields, acctLongNumRange, extFilter);
    }

    public static Set<Long> queryHistoryAccountIdsByAssistItems(List<Long> org, long acctTable, long beginPeriod, long endPeriod,
                                                          Set<String> acctLongNumRange, List<String> flexFields, SqlBuilder extFilter) {
        // The select list uses a SQL alias, so the account key comes back under the column name
        // id, which is the column getLongs reads.
        DataSet acctDs = svc.queryHistoryAccountByAssistItems(org, acctTable, beginPeriod, endPeriod, "a.fid id",
                acctLongNumRange, flexFields, extFilter);
        return ReportAccountServiceImpl.getLongs(acctDs, "id");
    }

    public static DataSet queryAccountDataByEOrg(QueryParamRpt param, String selectFields, QFilter extFilter) {
        // Stays empty when no account is chosen in the filter and is then passed to the service as
        // an empty range; repeated long numbers collapse in the set.
        Set<String> longNums = new HashSet<>(16);
        DynamicObjectCollection acctDyos = param.getFilterInfo().getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> longNums.add(acctDyo.getString("longnumber")));
        }
        return svc.queryAccountData(param.getAllEntityOrgs(), param.getAccountTable(), param.getEndPeriod(),
                selectFields, longNums, extFilter);
    }

    public static DataSet queryAccountByEOrgAndAssistItems(QueryParamRpt param, String selectFields, QFilter extFilter) {
        // Only the property names of the flex filter items are forwarded; their chosen values are
        // not read here.
        List<String> flexFields = param.getFilterInfo().getFlexFilterItems().stream()
                .map(FilterItemInfo::getPropName).collect(Collectors.toList());
        Set<String> longNums = new HashSet<>(16);
        DynamicObjectCollection acctDyos = param.getFilterInfo().getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> longNums.add(acctDyo.getString("longnumber")));
        }
        return svc.queryAccountByAssistItems(param.getAllEntityOrgs(), param.getAccountTable(), param.getEndPeriod(),
                selectFields, longNums, flexFields, extFilter);
    }

    public static DataSet queryHistoryAccountData(QueryParamRpt param, String selectFields, SqlBuilder extFilter) {
        Set<String> longNums = new HashSet<>(16);
        DynamicObjectCollection acctDyos = param.getFilterInfo().getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> longNums.add(acctDyo.getString("longnumber")));
        }
        // The history query covers the span from the start period to the end period, while the
        // current query uses only the end period.
        return svc.queryHistoryAccount(param.getAllEntityOrgs(), param.getAccountTable(), param.getStartPeriod(),
                param.getEndPeriod(), selectFields, longNums, extFilter);
    }

    public static Set<Long> queryAccountIds(List<Long> org, long acctTable, long endPeriod,
                                                Set<String> acctLongNumRange, QFilter extFilter) {
        DataSet acctDs = queryAccountData(org, acctTable, endPeriod, "id", acctLongNumRange, extFilter);
        return ReportAccountServiceImpl.getLongs(acctDs, "id");
    }

    public static Set<Long> queryAccountIdsByEOrg(QueryParamRpt param, QFilter extFilter) {
        DataSet acctDs = queryAccountDataByEOrg(param, "id", extFilter);
        return ReportAccountServiceImpl.getLongs(acctDs, "id");
    }

    public static Set<Long> queryAccountMIdsByEOrg(QueryParamRpt param, QFilter extFilter) {
        // Same lookup as queryAccountIdsByEOrg, but it collects masterid values, so the result
        // holds master ids instead of row ids.
        DataSet acctDs = queryAccountDataByEOrg(param, "masterid", extFilter);
        return ReportAccountServiceImpl.getLongs(acctDs, "masterid");
    }

    public static Set<Long> queryHistoryAccountIdsByEOrg(QueryParamRpt param, SqlBuilder extFilter) {
        // Uses the SqlBuilder history path, whose select list needs the a.fid id alias.
        DataSet acctDs = queryHistoryAccountData(param, "a.fid id", extFilter);
        return ReportAccountServiceImpl.getLongs(acctDs, "id");
    }

    public static Set<Long> queryAcctMIdsByEOrgAndAssistItems(QueryParamRpt param, QFilter extFilter) {
        return ReportAccountServiceImpl.getLongs(queryAccountByEOrgAndAssistItems(param, "masterid", extFilter), "masterid");
    }

    public static Set<Long> queryAcctIdsByEOrgAndAssistItems(QueryParamRpt param, QFilter extFilter) {
        return ReportAccountServiceImpl.getLongs(queryAccountByEOrgAndAssistItems(param, "id", extFilter), "id");
    }

    public static Set<Long> queryHistoryAcctIdsByEOrgAndAssistItems(QueryParamRpt param, SqlBuilder extFilter) {
        FilterInfo filterInfo = param.getFilterInfo();
        Set<String> longNums = new HashSet<>(16);
        DynamicObjectCollection acctDyos = param.getFilterInfo().getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> longNums.add(acctDyo.getString("longnumber")));
        }
        List<String> flexFields = filterInfo.getFlexFilterItems().stream()
                .map(FilterItemInfo::getPropName).collect(Collectors.toList());
        // Delegates to the list-based overload, which selects a.fid id and turns the rows into
        // ids.
        return queryHistoryAccountIdsByAssistItems(param.getAllEntityOrgs(), param.getAccountTable(),
                param.getStartPeriod(), param.getEndPeriod(), longNums, flexFields, extFilter);
    }

	/**
	 * Returns the ids of bd_accountview rows whose masterid is in accmasterIds and that start on
	 * or before the end date of endPeriod. When accmasterIds is null or empty, the master ids come
	 * from the filter's accounts and flex items at endPeriod. Because the only date condition is
	 * the start date, every row of a matching master that started by the cutoff is included.
	 */
	public static Set<Long> queryHistoryAcctIdsByEOrgAndAssistItemsForVoucher(FilterInfo filterInfo, List<Long> orgs, Long accountTableId,Long endPeriod,  Set<Long> accmasterIds) {
    	// 过滤条件中选择的科目
        Set<String> acctLongNumRange = new HashSet<>(16);
        DynamicObjectCollection acctDyos = filterInfo.getDynamicObjectCollection("account");
        if (CollectionUtils.isNotEmpty(acctDyos)) {
            acctDyos.forEach(acctDyo -> acctLongNumRange.add(acctDyo.getString("longnumber")));
        }
        // 选择核算项目
        List<String> flexFields = filterInfo.getFlexFilterItems().stream()
                .map(FilterItemInfo::getPropName).collect(Collectors.toList());
        // 未指定科目主档时按核算项目查询
        if(CollectionUtils.isEmpty(accmasterIds)){
        	// No extra filter is passed here, so the master ids are narrowed only by the orgs,
        	// account table, end period, chosen accounts and flex fields.
        	DataSet acctDs = svc.queryAccountByAssistItems(orgs, accountTableId, endPeriod, "masterid", acctLongNumRange, flexFields, null);
        	// The parameter is reassigned so that the query below uses the derived ids.
        	accmasterIds = ReportAccountServiceImpl.getLongs(acctDs,"masterid");
        }
        // 查询符合条件的科目视图数据
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable","=",accountTableId));
        filters.add(new QFilter("masterid","in",accmasterIds));
        // endPeriod is a bd_period id, and the cached period record supplies the end date used as
        // the cutoff.
        DynamicObject endperiod = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        // For example, if the end period ends on the last day of a month, a row that starts on
        // that day is kept and a row that starts on the next day is dropped.
        filters.add(new QFilter("startdate","<=",endperiod.getDate("enddate")));
        // try-with-resources closes the DataSet once the ids have been read.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("queryHistoryAccIdsByFlexFields",
                "bd_accountview", "id", filters.toArray(new QFilter[]{}), null)) {
        	Set<Long> accIds = ReportAccountServiceImpl.getLongs(dataSet,"id");
        	return accIds;
        }
    }    
}
