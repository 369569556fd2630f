/*
 * Computes tax report amounts per tax project from ledger balances, income statement rows or cash
 * flow items. getTaxReportAmountByRule reads each request bean and picks the books and period type
 * to use from the organization's structure and accounting system. getProjectAmount then finds
 * every period containing the requested date and appends one result map per period built by
 * setInfo. Cash flow requests read item amounts through CashflowServiceImpl, and other types go
 * through TaxReportFormHelper.collectBal at the base currency precision of the first leaf
 * organization's book. getTaxReportAmount is a separate path that handles only the income form.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;

public class TaxReportServiceImpl implements TaxReportService {
    /**
     * Only the gl_income form id is handled; any other form id, or null, yields an empty map.
     */
    @Override
    public Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId,
        long periodId, long[] taxProjectIds, String taxTypeFormId) {
        Map<Long, List<BigDecimal>> resultList = new HashMap<>();
        if ("gl_income".equals(taxTypeFormId)) {
            resultList =
                this.getIncomeProjectAmount(orgId, orgViewId, bookTypeId, accTableId, periodId, taxProjectIds);
        }
        return resultList;
    }

    /**
     * A bean must hold org, periodDate and orgView or it is skipped without output, and bookType,
     * accTable and periodType default to 0 when absent. One bean can add zero, one or many
     * entries, one per book and matching period, so result positions do not line up with input
     * beans. A periodDate not in yyyy-MM-dd form throws ParseException out of the whole call.
     */
    @Override
    public List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans,
        String taxTypeFormId) throws ParseException {
        long orgId = 0;
        List<Map<String, Object>> resultList = new ArrayList<>(taxReportBeans.size());
        if (!CollectionUtils.isEmpty(taxReportBeans)) {
            String type = "";
            // An unrecognized form id leaves type empty, and an empty type still takes the
            // non-cash-flow path in getProjectAmount.
            switch (taxTypeFormId) {
                case "gl_balancesheet":
                    type = "balancesheet";
                    break;
                case "gl_showincome":
                    type = "income";
                    break;
                case "gl_cashflowstat":
                    type = "cashflowstat";
                    break;
                default:
                    break;
            }
            for (Map<String, Object> bean : taxReportBeans) {
                if (bean.containsKey("org") && bean.containsKey("periodDate") && bean.containsKey("orgView")) {
                    orgId = getValue(bean, "org");
                    long bookType = getValue(bean, "bookType");
                    Date periodDate = new SimpleDateFormat("yyyy-MM-dd").parse((String)bean.get("periodDate"));
                    long orgView = getValue(bean, "orgView");
                    long accTable = getValue(bean, "accTable");
                    long periodType = getValue(bean, "periodType");
                    Map<Long, String> taxProjects = (Map<Long, String>)bean.get("taxProjects");
                    Set<Long> orgParent = new HashSet<>();
                    orgParent.add(orgId);
                    // For a parent org the bean is used only when bookType, accTable and
                    // periodType are all positive. If any of them is missing the bean adds
                    // nothing, because no single book supplies those values.
                    Set<Long> childOrgSet = AccSysUtil.getChildOrgId("10", orgView, orgParent, true);
                    if (childOrgSet.size() > 1) {
                        // 组织有下级组织时，按组织视图及指定的账簿类型、科目表、期间类型查询
                        if (bookType > 0 && accTable > 0 && periodType > 0) {
                            getProjectAmount(resultList, orgId, orgView, bookType, getBookTypeNum(bookType), accTable,
                                periodType, periodDate, taxTypeFormId, type, taxProjects);
                        }
                    } else {
                        // A positive bookType takes the account table and period type from that
                        // one book, and adds nothing if the org has no such book. Otherwise every
                        // book of the org is queried in turn.
                        if (bookType > 0) {
                            // 直接查询
                            AccountBookInfo acc = AccSysUtil.getBookFromAccSys(orgId, bookType);
                            if (acc != null) {
                                getProjectAmount(resultList, orgId, orgView, bookType, acc.getBookTypeNum(),
                                    acc.getAccountTableId(), acc.getPeriodTypeId(), periodDate, taxTypeFormId, type,
                                    taxProjects);
                            }
                        } else {
                            // 组织+组织视图的方式查询
                            List<AccountBookInfo> accInfo = AccSysUtil.getAllBookInfoFromAccSys(orgId);
                            for (AccountBookInfo acc : accInfo) {
                                getProjectAmount(resultList, orgId, orgView, acc.getBookTypeId(), acc.getBookTypeNum(),
                                    acc.getAccountTableId(), acc.getPeriodTypeId(), periodDate, taxTypeFormId, type,
                                    taxProjects);
                            }
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Each period that GLUtil.getPeriodByDate returns for the date and period type gets its own
     * amount map and its own entry in resultList. A null result adds nothing.
     */
    private void getProjectAmount(List<Map<String, Object>> resultList, long orgId, long orgViewId, long bookTypeId,
        String bookTypeNum, long accountTableId, long periodTypeId, Date periodDate, String taxTypeFormId, String type,
        Map<Long, String> taxProjects) {
        DynamicObjectCollection periods = GLUtil.getPeriodByDate(periodDate, "id", periodTypeId);
        if (periods == null) {
            return;
        }
        for (DynamicObject period : periods) {
            Long periodId = period.getLong("id");
            Map<Long, List<BigDecimal>> resultMap;
            if (type.equals("cashflowstat")) {
                resultMap = getCashFlowData(orgId, bookTypeId, periodId);
            } else {
                resultMap = getProjectAmountByType(orgId, orgViewId, bookTypeId, accountTableId, periodTypeId, periodId,
                    taxTypeFormId, taxProjects, type);
            }
            resultList.add(setInfo(orgId, orgViewId, bookTypeId, bookTypeNum, periodId, resultMap));
        }
    }

    /**
     * Returns the book type number, or an empty string when no book type has that id.
     */
    private String getBookTypeNum(long bookTypeId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "number", new QFilter[] {
            new QFilter("id", "=", bookTypeId)});
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        return "";
    }

    /**
     * Reads cash flow amounts for one org, book type and period, grouped by item and limited to
     * the master ids of items visible to the org. Each row becomes itemId -> [amount, yearamount],
     * so index 0 is the period amount and index 1 the year amount. A later row for the same item
     * replaces an earlier one.
     */
    private Map<Long, List<BigDecimal>> getCashFlowData(Long org, Long bookType, Long period) {
        CashflowServiceImpl cashflowService = new CashflowServiceImpl();
        Map<Long, List<BigDecimal>> result = new HashMap<>(16);
        CashflowQueryParam param = new CashflowQueryParam();
        param.setOrgId(org);
        param.setBookTypeId(bookType);
        param.setPeriodId(period);
        param.addSelector("org");
        param.addSelector("amount");
        param.addSelector("yearamount");
        param.addGroupBy("cfitem");
        Set<Long> masterIsassist = getCashMasteridToIsassist(org);
        param.setCfitemIds(ArrayUtils.toPrimitive(masterIsassist.toArray(new Long[masterIsassist.size()])));
        Map<Long, List<Map<String, Long>>> cfitemAssgrp = new HashMap<>();
        masterIsassist.forEach(e -> {
            cfitemAssgrp.put(e, null);
        });
        List<Map<String, Object>> cashFlowAmountData = cashflowService.getCashFlowAmountData(param);
        if (!CollectionUtils.isEmpty(cashFlowAmountData)) {
            for (Map<String, Object> map : cashFlowAmountData) {
                List<BigDecimal> itemAmount = new ArrayList<>(2);
                itemAmount.add((BigDecimal)map.get("amount"));
                itemAmount.add((BigDecimal)map.get("yearamount"));
                Long itemId = (Long)map.get("cfitem");
                result.put(itemId, itemAmount);
            }
        }
        return result;
    }

    /**
     * Only masterid goes into the set; a null or empty query result gives an empty set.
     */
    private Set<Long> getCashMasteridToIsassist(Long orgId) {
        Set<Long> masterIsassist = new HashSet<>(16);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
        DynamicObjectCollection cashflowitems = QueryServiceHelper.query("gl_cashflowitem", "masterid,isassist", new QFilter[] {baseDataFilter});
        if(cashflowitems == null || cashflowitems.size() == 0){
            return masterIsassist;
        }
        for (DynamicObject dyn : cashflowitems) {
            masterIsassist.add(dyn.getLong("masterid"));
        }
        return masterIsassist;
    }

    /**
     * Maps each income project id to its row amounts. Detail rows come from collectBal, and any
     * row numbered in getIncomeIndexAmount is replaced at the same position. Projects are then
     * matched to rows by their position in the getIncomeEdit list. For example, with three detail
     * rows and an index map holding only key 2, allAmountList becomes detail 0, the index amount
     * for row 2, then detail 2.
     */
    private Map<Long, List<BigDecimal>> getIncomeProjectAmount(long orgId, long orgViewId, long bookTypeId,
        long accTableId, long periodId, long[] taxProjectIds) {
        Map<Long, List<BigDecimal>> resultMap = new HashMap<>();
        Set<Long> childOrgSet = new HashSet<>();
        Set<Long> bookTypes = new HashSet<>();
        bookTypes.add(bookTypeId);
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, "gl_showincome", bookTypes, childOrgSet);
        long deafaultOrgId = 0;
        if (!childOrgSet.isEmpty()) {
            deafaultOrgId = childOrgSet.iterator().next();
        }
        // The book is looked up on the first leaf organization, or on id 0 when there are none; a
        // missing book falls back to precision 2, as in getProjectAmountByType.
        int amtprecision = 2;
        // Stays 0 when no book is found, and collectBal then receives period type 0.
        long periodTypeId = 0L;
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        if (bookInfo != null) {
            long basecurrencyId = bookInfo.getBaseCurrencyId();
            periodTypeId = bookInfo.getPeriodTypeId();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "=", basecurrencyId));
            // Only the first currency row is read, and try-with-resources closes the DataSet.
            try (DataSet periodSet = queryDataSet("bd_currency", "amtprecision", filters)) {
                amtprecision = periodSet.iterator().next().getInteger("amtprecision");
            }
        }
        // 查询所有行明细的金额
        List<List<BigDecimal>> detailAmountList = TaxReportFormHelper
            .collectBal(Collections.singletonList(orgId), childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId,
                periodId, "income", 2, amtprecision);
        // With no detail amounts no project can be matched, so the map is returned empty.
        if (detailAmountList == null || detailAmountList.isEmpty()) {
            return resultMap;
        }
        DynamicObjectCollection collection = TaxReportFormHelper
            .getIncomeEdit(childOrgSet, accTableId, "income", new QFilter("booktype", "=", bookTypeId).toArray());
        List<Long> projectList = new ArrayList<>();
        if (collection != null && collection.size() > 0) {
            for (DynamicObject row : collection) {
                projectList.add(row.getLong("project"));
            }
        }
        List<List<BigDecimal>> allAmountList = new ArrayList<>();
        // 行号（从1开始）对应的金额替换明细金额
        Map<Integer, List<BigDecimal>> rowToAmountMap = TaxReportFormHelper.getIncomeIndexAmount(detailAmountList);
        List<Integer> indexList = new ArrayList<>(rowToAmountMap.size());
        for (Map.Entry<Integer, List<BigDecimal>> entry : rowToAmountMap.entrySet()) {
            int position = entry.getKey();
            indexList.add(position);
        }
        for (int i = 0; i < detailAmountList.size(); i++) {
            if (indexList.contains(i + 1)) {
                allAmountList.add(rowToAmountMap.get(i + 1));
            } else {
                allAmountList.add(detailAmountList.get(i));
            }
        }
        // With requested ids, only ids present in the project list are returned, each taking the
        // amount row at its first position. Without ids, every project is returned, and an id
        // listed twice keeps the amounts of its last position.
        if (taxProjectIds != null && taxProjectIds.length > 0) {
            List<Long> taxProjectList = new ArrayList<>(taxProjectIds.length);
            for (long id : taxProjectIds) {
                taxProjectList.add(id);
            }
            for (Long id : taxProjectList) {
                if (projectList.contains(id)) {
                    int rowIndex = projectList.indexOf(id);
                    resultMap.put(id, allAmountList.get(rowIndex));
                }
            }
        } else {
            for (int i = 0; i < projectList.size(); i++) {
                Long id = projectList.get(i);
                resultMap.put(id, allAmountList.get(i));
            }
        }
        return resultMap;
    }

    /**
     * The caller owns the returned DataSet and must close it. The class name is passed as the
     * first argument and no ordering is given.
     */
    private DataSet queryDataSet(String entityName, String sel, List<QFilter> filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, sel,
            filters.toArray(new QFilter[0]), null);
    }

    /**
     * Resolves precision as getIncomeProjectAmount does, defaulting to 2 when no book is found. It
     * returns collectBal's per-project map for the given type and tax projects directly, without
     * the income row replacement.
     */
    private Map<Long, List<BigDecimal>> getProjectAmountByType(Long orgId, long orgViewId, long bookTypeId,
        long accTableId, long periodType, long periodId, String taxTypeFormId, Map<Long, String> taxProjects,
        String type) {
        Set<Long> childOrgSet = new HashSet<>(16);
        Set<Long> bookTypes = new HashSet<>(16);
        bookTypes.add(bookTypeId);
        TaxReportFormHelper.getBookTypeAndChildLeafOrg(orgId, orgViewId, taxTypeFormId, bookTypes, childOrgSet);
        long deafaultOrgId = 0;
        if (!childOrgSet.isEmpty()) {
            deafaultOrgId = childOrgSet.iterator().next();
        }
        // 本位币金额精度默认为2
        int amtprecision = 2;
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(deafaultOrgId, bookTypeId);
        if (bookInfo != null) {
            long basecurrencyId = bookInfo.getBaseCurrencyId();
            List<QFilter> filters = new ArrayList<>(1);
            filters.add(new QFilter("id", "=", basecurrencyId));
            try (DataSet periodSet = queryDataSet("bd_currency", "amtprecision", filters)) {
                amtprecision = periodSet.iterator().next().getInteger("amtprecision");
            }
        }
        return TaxReportFormHelper
            .collectBal(Collections.singletonList(orgId), childOrgSet, orgViewId, bookTypeId, accTableId, periodType,
                periodId, type, null, amtprecision, true, taxProjects);
    }

    /**
     * Packs one result entry from its arguments. bookTypeName is added only when the book type
     * record exists, so readers must allow that key to be absent.
     */
    private Map<String, Object> setInfo(long orgId, long orgViewId, long bookTypeId, String bookTypeNumber, long period,
        Map<Long, List<BigDecimal>> amountMap) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("org", orgId);
        map.put("bookType", bookTypeId);
        map.put("bookTypeNumber", bookTypeNumber);
        map.put("orgView", orgViewId);
        map.put("period", period);
        map.put("projectAmount", amountMap);
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountbookstype", "name", new QFilter("id", "=", bookTypeId).toArray());
        if (dyn != null) {
            map.put("bookTypeName", dyn.getString("name"));
        }
        return map;
    }

    /**
     * Reads the value through its string form, so Long, Integer and digit strings all parse and a
     * non-numeric value throws NumberFormatException. An absent key gives 0, which the callers'
     * positive checks treat as not set.
     */
    private long getValue(Map<String, Object> map, String key) {
        if (map.containsKey(key)) {
            return Long.parseLong(map.get(key).toString());
        }
        return 0L;
    }
}
