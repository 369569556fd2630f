/*
 * Builds the aging schedule rows. init reads the filter into shared fields: query params, account
 * master ids, day-range maps and the dimension map. buildReciprocalScheme turns these into
 * write-off schemes, and queryReciprocalBal runs the simulated write-off and keeps the chosen
 * dimension values. query then adds flex dimension columns, each row's age in days and one amount
 * column per range, and groups the rows. getColumns reads the same range maps, so its columns
 * match the ranges of the latest query.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;

/**
 * Aging schedule: the open reciprocal balances that the write-off schemes leave at the booked
 * date, by dimension and currency, spread over the not-due and overdue day ranges of the filter.
 */
public class AgingScheduleRightPlugin extends AbstractReportListDataPlugin {

    /**
     * Prefixes of the range column keys, such as overdue0 and undue1, and of the two totals.
     */
    protected static final String OVERDUE = "overdue";
    protected static final String UNDUE = "undue";

    protected MulOrgQPRpt qParam;
    /**
     * Range key to (item1, item2). For overdue ranges these are the first and last day past due,
     * where a last day of 0 leaves the range open. Insertion order fixes the column order.
     */
    protected final Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap<>(8);
    /**
     * Not-due ranges use ages of 0 or less: item1 is the end nearer zero, item2 the farther end,
     * and 0 again leaves the range open.
     */
    protected final Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap<>(8);
    /**
     * Replaced on each init from the filter's chosen dimension values.
     */
    protected Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
    /**
     * Cleared on each init; stays empty when the selected node id matches no account.
     */
    protected final List<Long> accountMasterIds = new ArrayList<>(8);
    private boolean accountNodeSelected;

    /**
     * The aging rows of the account chosen in the report's tree (its node id; all the filter's accounts without one):
     * per dimension values and currency, the open balance in each day range and in total (rowtype 1).
     */
    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        FilterInfo filterInfo = param.getFilter();
        DynamicObjectCollection accts = filterInfo.getDynamicObjectCollection("account");
        // Only an all-digit string counts as a tree node. Null or any other object keeps the
        // filter's accounts.
        accountNodeSelected = o instanceof String && ((String) o).matches("\\d+");
        if (accountNodeSelected) { // the tree's account node: the form's drill-down reads it
            DynamicObject node = QueryServiceHelper.queryOne("bd_accountview", "id,masterid,number,longnumber",
                new QFilter("id", "=", Long.valueOf((String) o)).toArray());
            // If the id matches no account, the collection stays empty and no account master id is
            // passed on.
            accts = new DynamicObjectCollection();
            if (node != null) {
                accts.add(node);
                param.getCustomParam().put("curSelectNode", node);
            }
        }
        // Must run before the balances are queried, because building the schemes reads qParam, the
        // account ids, the range maps and assistVOMap.
        init(param, accts, "gl_rpt_agingschedule");
        DataSet ds = addFlexFields(queryReciprocalBal(filterInfo));
        // Age in days from the row's business (or due) date to the aging date; 0 or less is not due.
        Date agingDate = filterInfo.getDate("expiredate");
        if (agingDate == null) {
            agingDate = new Date();
        }
        String dateField = filterInfo.getBoolean("showbyexpiredate") ? "expiredate" : "bizDate";
        ds = ds.addField(String.format("datedif(%s, to_date('%s','yyyy-MM-dd'), 'D')", dateField,
            new java.text.SimpleDateFormat("yyyy-MM-dd").format(agingDate)), "diffday");
        // Under synthetic currency the local balance is aged; otherwise the original-currency
        // balance is.
        String amountField = qParam.isSynCurrency() ? "amountbal" : "amountbalfor";
        for (Map.Entry<String, Tuple<Integer, Integer>> e : overDueRangeMap.entrySet()) {
            ds = ds.addField(rangeExpr(e.getValue(), true, amountField), e.getKey());
        }
        for (Map.Entry<String, Tuple<Integer, Integer>> e : unDueRangeMap.entrySet()) {
            ds = ds.addField(rangeExpr(e.getValue(), false, amountField), e.getKey());
        }
        // The totals split the same amount at day 0. For example, a 500 balance at diffday 12 goes
        // to the overdue total, to baltotal, and to whichever overdue range holds day 12.
        ds = ds.addField(String.format("case when diffday <= 0 then %s else 0 end", amountField), UNDUE + "total")
            .addField(String.format("case when diffday > 0 then %s else 0 end", amountField), OVERDUE + "total")
            .addField(amountField, "baltotal");
        // Grouping by the dimension fields, then the account and both currencies, gives one row
        // per dimension combination, account and currency pair.
        List<String> groups = new ArrayList<>(assistVOMap.keySet());
        groups.add("accountid");
        groups.add("currencyfor");
        groups.add("currencylocal");
        kd.bos.algo.GroupbyDataSet grouped = ds.groupBy(groups.toArray(new String[0])).sum("amountbalfor").sum("amountbal");
        for (String sum : sums()) {
            grouped = grouped.sum(sum);
        }
        // currencyid copies currencyfor for the currency column; every row gets rowtype '1'.
        return grouped.finish().addField("currencyfor", "currencyid").addField("'1'", "rowtype");
    }

    /** The range and total columns, after the dimension columns and the currencies. */
    @Override
    public List<kd.bos.entity.report.AbstractReportColumn> getColumns(List<kd.bos.entity.report.AbstractReportColumn> columns) throws Throwable {
        // sums() yields the amount columns in the same order that query sums them.
        kd.fi.gl.util.ACAccountCheckHelper.createAccountancyTypeColumns(columns, getQueryParam().getFilter());
        columns.add(kd.bos.entity.report.ReportColumn.createBaseDataColumn("currencyid", "bd_currency"));
        columns.add(kd.bos.entity.report.ReportColumn.createBaseDataColumn("currencylocal", "bd_currency"));
        for (String key : sums()) {
            kd.bos.entity.report.ReportColumn column = new kd.bos.entity.report.ReportColumn();
            column.setFieldKey(key);
            column.setFieldType(kd.bos.entity.report.ReportColumn.TYPE_AMOUNT);
            columns.add(column);
        }
        return columns;
    }

    /**
     * Overdue range keys come first, then the not-due ones, then the three totals.
     */
    private List<String> sums() {
        List<String> sums = new ArrayList<>(overDueRangeMap.keySet());
        sums.addAll(unDueRangeMap.keySet());
        sums.addAll(java.util.Arrays.asList(UNDUE + "total", OVERDUE + "total", "baltotal"));
        return sums;
    }

    /** Each chosen dimension's value (its flex field) that the data set has no column for, as the record's assist values give it ("assval": {"f0001": 901}). */
    private DataSet addFlexFields(DataSet ds) {
        // Only dimensions missing from the data set get a column; existing columns keep their
        // values.
        List<String> flexFields = new ArrayList<>(assistVOMap.keySet());
        flexFields.removeAll(java.util.Arrays.asList(ds.getRowMeta().getFieldNames()));
        List<kd.bos.algo.Field> fields = new ArrayList<>(java.util.Arrays.asList(ds.getRowMeta().getFields()));
        flexFields.forEach(f -> fields.add(new kd.bos.algo.Field(f, kd.bos.algo.DataType.LongType)));
        kd.bos.algo.DataSetBuilder builder = kd.bos.algo.Algo.create(getClass().getName())
            .createDataSetBuilder(new kd.bos.algo.RowMeta(fields.toArray(new kd.bos.algo.Field[0])));
        // The first n slots copy the row's columns by position, and the flex values follow in
        // flexFields order.
        int n = ds.getRowMeta().getFieldCount();
        for (kd.bos.algo.Row row : ds) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            String assval = row.getString("assval");
            // An absent or empty assval gives an empty object, so every added dimension is null
            // for that row. A key missing from the JSON also gives null.
            JSONObject flex = assval == null || assval.isEmpty() ? new JSONObject() : JSONObject.parseObject(assval);
            for (int i = 0; i < flexFields.size(); i++) {
                values[n + i] = flex.getLong(flexFields.get(i));
            }
            builder.append(values);
        }
        return builder.build();
    }

    /** The amount when the row's age (days past due, not due when 0 or less) lies in the range. */
    private static String rangeExpr(Tuple<Integer, Integer> range, boolean overDue, String amountField) {
        // Overdue (1, 30) becomes "diffday >= 1 and diffday <= 30", and not due (0, -29) becomes
        // "diffday <= 0 and diffday >= -29". An item2 of 0 drops the second bound, so (91, 0) is
        // "diffday >= 91" and (-60, 0) is "diffday <= -60".
        String bound = overDue ? "diffday >= " + range.item1 + (range.item2 != 0 ? " and diffday <= " + range.item2 : "")
            : "diffday <= " + range.item1 + (range.item2 != 0 ? " and diffday >= " + range.item2 : "");
        return String.format("case when %s then %s else 0 end", bound, amountField);
    }

    /**
     * Reads the query parameters, the accounts, the day ranges ("agingrange": overdue ranges under
     * "true", not-due ones under "false", each {item1, item2}) and the chosen dimension values.
     */
    protected void init(ReportQueryParam param, DynamicObjectCollection accts, String entityId) {
        FilterInfo filterInfo = param.getFilter();
        qParam = new MulOrgQPRpt(filterInfo, entityId);
        // Reset on each call, so no accounts or ranges carry over from a previous query.
        accountMasterIds.clear();
        if (accts != null) {
            for (DynamicObject acct : accts) {
                accountMasterIds.add(acct.getLong("masterid"));
            }
        }
        overDueRangeMap.clear();
        unDueRangeMap.clear();
        FilterItemInfo rangeItem = filterInfo.getFilterItem("agingrange");
        Object rangeValue = rangeItem == null ? null : rangeItem.getValue();
        // A value that is not a map leaves both maps empty. The grid fallback below does not run
        // either, because the item exists.
        if (rangeValue instanceof Map) {
            Map<?, ?> ranges = (Map<?, ?>) rangeValue;
            fillRanges((JSONArray) ranges.get("true"), overDueRangeMap, OVERDUE);
            fillRanges((JSONArray) ranges.get("false"), unDueRangeMap, UNDUE);
        }
        if (rangeItem == null) { // the schedule's aging grid: each range's last day ("OVERDUERANGE" 30, 60, 90: 1 - 30, 31 - 60, 61 - 90, 91 -)
            fillBounds(filterInfo.getFilterItem("OVERDUERANGE"), overDueRangeMap, OVERDUE, 1);
            fillBounds(filterInfo.getFilterItem("UNDUERANGE"), unDueRangeMap, UNDUE, -1);
        }
        // With no ranges given, each side gets one open range: overdue0 covers day 1 onward, and
        // undue0 covers every age of 0 or less.
        if (overDueRangeMap.isEmpty()) {
            overDueRangeMap.put(OVERDUE + 0, new Tuple<>(1, 0));
        }
        if (unDueRangeMap.isEmpty()) {
            unDueRangeMap.put(UNDUE + 0, new Tuple<>(0, 0));
        }
        // Maps each dimension prop name to its chosen ids. An item with no numeric value still
        // adds its dimension, with an empty set.
        Map<String, Set<Long>> assgrp = new LinkedHashMap<>(8);
        List<FilterItemInfo> flexItems = filterInfo.getFlexFilterItems();
        if (flexItems != null) {
            for (FilterItemInfo item : flexItems) {
                Set<Long> values = assgrp.computeIfAbsent(item.getPropName(), k -> new HashSet<>(4));
                Object value = item.getValue();
                if (value instanceof java.util.Collection) {
                    for (Object v : (java.util.Collection<?>) value) {
                        addLong(values, v);
                    }
                } else {
                    addLong(values, value);
                }
            }
        }
        AgingQueryParam agingParam = new AgingQueryParam();
        agingParam.setAssgrp(assgrp);
        assistVOMap = AgingApiUtil.getAssistVoMap(agingParam);
    }

    /**
     * A base-data object counts by its primary key; only numeric values are kept and anything else
     * is dropped.
     */
    private static void addLong(Set<Long> values, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            values.add(((Number) value).longValue());
        }
    }

    /** Ranges from their last days, the last one open: overdue (1, 30), (31, 60), (61, 0); not due (0, -29), (-30, -59), (-60, 0). */
    private static void fillBounds(FilterItemInfo item, Map<String, Tuple<Integer, Integer>> map, String prefix, int sign) {
        Object bounds = item == null ? null : item.getValue();
        if (!(bounds instanceof List) || ((List<?>) bounds).isEmpty()) {
            return;
        }
        // Overdue ranges start at day 1, not-due ones at day 0. The offset of 1 for not due makes
        // a last day of 30 end at -29, so the first span, 0 down to -29, still holds thirty days.
        int from = sign > 0 ? 1 : 0;
        List<?> list = (List<?>) bounds;
        for (int i = 0; i < list.size(); i++) {
            int last = ((Number) list.get(i)).intValue();
            int offset = sign > 0 ? 0 : 1;
            map.put(prefix + i, new Tuple<>(from, sign * (last - offset)));
            from = sign * (last + 1 - offset);
        }
        // The final range starts after the last bound and is left open.
        map.put(prefix + list.size(), new Tuple<>(from, 0));
    }

    private static void fillRanges(JSONArray list, Map<String, Tuple<Integer, Integer>> map, String prefix) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            JSONObject obj = list.getJSONObject(i);
            // Keys follow array position, such as overdue0 and overdue1, and the pairs are taken
            // exactly as given.
            map.put(prefix + i, new Tuple<>(obj.getInteger("item1"), obj.getInteger("item2")));
        }
    }

    /**
     * The write-off schemes of the filter (a default balance scheme when none is set up), with the
     * query's orgs, booked date, due-date rule, dimensions and day ranges.
     */
    protected List<ReciprocalScheme> buildReciprocalScheme(FilterInfo filterInfo) {
        List<ReciprocalScheme> schemes = new ArrayList<>(ReciprocalUtils.loadRcpSchemes(filterInfo));
        // A scheme with no account list is kept. A scheme with a list is kept only if the list
        // holds every selected master id; an empty id list therefore keeps every scheme.
        if (accountNodeSelected) { // only the schemes that hold the selected account
            schemes.removeIf(scheme -> scheme.getAccountList() != null && !scheme.getAccountList().isEmpty()
                && !scheme.getAccountList().containsAll(accountMasterIds));
        }
        // The fallback is a BALANCE scheme with id 0 for the parent org and the query's accounts.
        // Its currency list is empty for synthetic or all currencies; otherwise it holds the
        // single chosen currency.
        if (schemes.isEmpty()) {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setId(0L);
            scheme.setNumber("default");
            scheme.setOrg(qParam.getPorg());
            scheme.setAccountList(accountMasterIds);
            scheme.setCurrencyList(qParam.isSynCurrency() || qParam.isAllCurrency() ? new ArrayList<>(0)
                : java.util.Collections.singletonList(qParam.getCurrency()));
            scheme.setWriteOffMode("BALANCE");
            scheme.setWriteOffType(1);
            schemes.add(scheme);
        }
        // Falls back to the end period's end date; if both are missing, the booked date stays
        // null.
        Date bookedDate = filterInfo.getDate("bookeddate");
        if (bookedDate == null && filterInfo.getDynamicObject("endperiod") != null) {
            bookedDate = filterInfo.getDynamicObject("endperiod").getDate("enddate");
        }
        for (ReciprocalScheme scheme : schemes) {
            scheme.setBookType(qParam.getBookType());
            scheme.setAccountTableId(qParam.getAccountTable());
            scheme.setPeriodType(qParam.getPeriodType());
            scheme.setChildOrgs(new HashSet<>(qParam.getChildOrg()));
            // A selected node overrides every scheme's accounts. Other schemes keep their own list
            // unless it is null or empty.
            if (accountNodeSelected || scheme.getAccountList() == null || scheme.getAccountList().isEmpty()) {
                scheme.setAccountList(accountMasterIds);
            }
            scheme.setBookedDate(bookedDate);
            scheme.setShowByamount(filterInfo.getBoolean("showbyamount"));
            scheme.setExpiredate(filterInfo.getDate("expiredate"));
            scheme.setShowByExpireDate(filterInfo.getBoolean("showbyexpiredate"));
            // The dimension map is passed as a copy, while every scheme shares the same range map
            // instances this plug-in holds.
            scheme.setAssistVOMap(new HashMap<>(assistVOMap));
            scheme.setOverDueRangeMap(overDueRangeMap);
            scheme.setUnDueRangeMap(unDueRangeMap);
            scheme.setSynCurrency(qParam.isSynCurrency());
        }
        return schemes;
    }

    /**
     * The open balances left by the simulated write-off, kept to the chosen dimension values.
     */
    protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffDetail(buildReciprocalScheme(filterInfo));
        Set<String> dsFields = java.util.Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // Only dimensions that are columns of the write-off result are filtered; an empty filter
        // returns the data set unchanged.
        StringBuilder filter = fileterDataSet(dsFields);
        return filter.length() > 0 ? ds.filter(filter.toString()) : ds;
    }

    /**
     * Rows with a value on any chosen dimension; with values chosen, only rows matching every
     * chosen dimension.
     */
    protected StringBuilder fileterDataSet(Set<String> dsFields) {
        StringBuilder filter = new StringBuilder();
        // hasValues picks the joiner. For example, f0001 with {901} and f0002 with none give
        // "f0001 in (901) and f0002 is not null". With no values anywhere the result is "f0001 is
        // not null or f0002 is not null".
        boolean hasValues = assistVOMap.entrySet().stream().anyMatch(e -> dsFields.contains(e.getKey())
                && e.getValue().getAssValue() != null && !e.getValue().getAssValue().isEmpty());
        for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {
            String key = entry.getKey();
            if (!dsFields.contains(key)) {
                continue;
            }
            if (filter.length() > 0) {
                filter.append(hasValues ? " and " : " or ");
            }
            Set<Long> values = entry.getValue().getAssValue();
            if (values == null || values.isEmpty()) {
                filter.append(key).append(" is not null");
            } else {
                filter.append(key).append(" in (")
                    .append(values.stream().map(String::valueOf).collect(Collectors.joining(","))).append(")");
            }
        }
        return filter;
    }
}
