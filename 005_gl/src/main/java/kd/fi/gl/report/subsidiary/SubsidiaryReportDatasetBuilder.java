package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 明细账（总账、辅助明细账）取数: the look-up maps the subsidiary ledger reports and exports share
 * (periods, org names, voucher types, books, accounts) and the opening and year-to-date balance
 * sources of one org.
 */
public class SubsidiaryReportDatasetBuilder {

    private static final String BALANCE = "gl_balance";

    private SubsidiaryReportDatasetBuilder() {
    }

    /**
     * The periods from the filter's start to its end period.
     */
    public static Map<Long, SubsidiaryPeriod> initPeriodMap(FilterInfo filterInfo) {
        return initPeriodMap(filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod"));
    }

    /**
     * The periods with ids from begin to end (period ids grow with time), by id.
     */
    public static Map<Long, SubsidiaryPeriod> initPeriodMap(Long beginPeriodId, Long endPeriodId) {
        // LinkedHashMap keeps the id order of the query, so iteration runs from the begin to the
        // end period; either end missing gives an empty map.
        Map<Long, SubsidiaryPeriod> periodMap = new LinkedHashMap<>(16);
        if (beginPeriodId == null || endPeriodId == null) {
            return periodMap;
        }
        // The begin period's type narrows the id range, so periods of other types whose ids fall
        // in the range are left out; without a loadable type no such filter is added.
        DynamicObject begin = BusinessDataServiceHelper.loadSingleFromCache(beginPeriodId, "bd_period");
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", ">=", beginPeriodId));
        filters.add(new QFilter("id", "<=", endPeriodId));
        if (begin != null && begin.getDynamicObject("periodtype") != null) {
            filters.add(new QFilter("periodtype", "=", begin.getDynamicObject("periodtype").getPkValue()));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), "bd_period",
                "id, periodyear, enddate", filters.toArray(new QFilter[0]), "id")) {
            for (Row row : ds) {
                SubsidiaryPeriod period = new SubsidiaryPeriod();
                period.setPeriod(row.getLong("id"));
                period.setPeriodyear(row.getInteger("periodyear"));
                period.setEnddate(row.getDate("enddate"));
                periodMap.put(period.getPeriod(), period);
            }
        }
        return periodMap;
    }

    /**
     * Per org, whether amounts are shown by the account direction (system parameter
     * showbyaccountdc; missing means no).
     */
    public static Map<Long, Boolean> initOrgAccountdcMap(Set<Long> orgIds) {
        Map<Long, Boolean> res = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Object value = GLUtil.getSystemParam("showbyaccountdc", orgId);
            // A missing or non-Boolean parameter value counts as false.
            res.put(orgId, Boolean.TRUE.equals(value));
        }
        return res;
    }

    public static Map<Long, String> initOrgnameMap(Set<Long> orgIds) {
        Map<Long, String> res = new HashMap<>(orgIds.size());
        // An org id with no bos_org row gets no entry, so get() on the map returns null for it.
        try (DataSet ds = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), "bos_org",
                "id, name", new QFilter[] {new QFilter("id", "in", orgIds)}, null)) {
            for (Row row : ds) {
                res.put(row.getLong("id"), row.getString("name"));
            }
        }
        return res;
    }

    /**
     * Voucher types: id to name, and id to number.
     */
    public static Tuple<Map<Long, String>, Map<Long, String>> initVoucherTypeMap() {
        Map<Long, String> names = new HashMap<>(16);
        Map<Long, String> numbers = new HashMap<>(16);
        // No filter: every voucher type is loaded.
        try (DataSet ds = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), "gl_vouchertype",
                "id, name, number", null, null)) {
            for (Row row : ds) {
                names.put(row.getLong("id"), row.getString("name"));
                numbers.put(row.getLong("id"), row.getString("number"));
            }
        }
        return Tuple.create(names, numbers);
    }

    /**
     * The books of the orgs for the filter's book type: "orgCurLocal" org to local currency,
     * "orgBookStartPeriod" org to the start period.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, Map> initOrgAccountbookMap(Set<Long> orgIds, FilterInfo filterInfo) {
        Map<Long, Long> orgCurLocal = new HashMap<>(orgIds.size());
        Map<Long, Long> orgBookStartPeriod = new HashMap<>(orgIds.size());
        // If several books come back for one org, the last one read wins in both maps.
        for (AccountBookInfo book : AccSysUtil.getBookFromAccSys(orgIds, filterInfo.getLong("booktype"))) {
            orgCurLocal.put(book.getOrgId(), book.getBaseCurrencyId());
            orgBookStartPeriod.put(book.getOrgId(), book.getStartPeriodId());
        }
        Map<String, Map> res = new HashMap<>(2);
        // Callers read the two maps back by these exact keys.
        res.put("orgCurLocal", orgCurLocal);
        res.put("orgBookStartPeriod", orgBookStartPeriod);
        return res;
    }

    /**
     * The accounts of the query by master id, in the version valid at the end of the end period.
     */
    public static Map<Long, SubsidiaryAccount> initAcctMID2IDMap(MulOrgQPRpt qpRpt) {
        Map<Long, SubsidiaryAccount> res = new HashMap<>(64);
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(qpRpt.getEndPeriod(), "bd_period");
        if (period == null) {
            return res;
        }
        for (Long orgId : qpRpt.getFilteredChildOrg()) {
            // Accounts are taken in the version valid at the end date of the end period.
            try (DataSet accSet = ReportUtils.getAccountInfos(orgId, qpRpt.getAccountTable(), period.getDate("enddate"),
                    qpRpt.getMasterIdSet() == null ? Collections.emptySet() : qpRpt.getMasterIdSet())) {
                for (Row row : accSet) {
                    SubsidiaryAccount account = toAccount(row);
                    // The first org in getFilteredChildOrg order that returns a master id decides
                    // which account version is kept; later orgs don't replace it.
                    res.putIfAbsent(account.getMasterid(), account);
                }
            }
        }
        return res;
    }

    /**
     * The accounts of the query (all versions) by account id.
     */
    public static Map<Long, SubsidiaryAccount> initAcctID2MIDMap(MulOrgQPRpt qpRpt) {
        Map<Long, SubsidiaryAccount> res = new HashMap<>(64);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // With no master ids chosen, every account of the account table is read.
        if (qpRpt.getMasterIdSet() != null && !qpRpt.getMasterIdSet().isEmpty()) {
            filters.add(new QFilter("masterid", "in", qpRpt.getMasterIdSet()));
        }
        String nameField = GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
        // The aliases match the column names toAccount reads, e.g. the account id under "account".
        String fields = String.format("masterid, id account, dc, %s name, number", nameField);
        try (DataSet ds = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), "bd_accountview",
                fields, filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                SubsidiaryAccount account = toAccount(row);
                // Keyed by version id, so every version of an account gets its own entry.
                res.put(account.getId(), account);
            }
        }
        return res;
    }

    /**
     * The row must have the columns account, masterid, name, dc and number.
     */
    private static SubsidiaryAccount toAccount(Row row) {
        SubsidiaryAccount account = new SubsidiaryAccount();
        account.setId(row.getLong("account"));
        account.setMasterid(row.getLong("masterid"));
        account.setName(row.getString("name"));
        account.setDc(row.getInteger("dc"));
        account.setNumber(row.getString("number"));
        return account;
    }

    /**
     * Opening balances of the org (rowtype "1"): the balances in effect at the filter's start period,
     * reported on the start period.
     */
    public static DataSet buildPeriodBeginBalanceSource(Long orgId, FilterInfo filterInfo, String accountNameField,
            Tuple<List<String>, List<QFilter>> balComAssist) {
        return buildBalanceSource(orgId, filterInfo, accountNameField, balComAssist, "1");
    }

    /**
     * Year-to-date amounts up to and including the start period (rowtype "2"), from the same balances
     * when they fall in the start period's year; the year row of the start period shows them.
     */
    public static DataSet buildYearBalanceSource(Long orgId, FilterInfo filterInfo, String accountNameField,
            Tuple<List<String>, List<QFilter>> balComAssist) {
        return buildBalanceSource(orgId, filterInfo, accountNameField, balComAssist, "2");
    }

    private static DataSet buildBalanceSource(Long orgId, FilterInfo filterInfo, String accountNameField,
            Tuple<List<String>, List<QFilter>> balComAssist, String rowType) {
        long startPeriodId = filterInfo.getLong("startperiod");
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("booktype", "=", filterInfo.getLong("booktype")));
        filters.add(new QFilter("accounttable", "=", filterInfo.getLong("accounttable")));
        // the balances in effect at the start period (a row of the start period itself opens with its begin amounts, an
        // earlier one with its end amounts), also in a book's first period; their year amounts only within its year
        boolean opening = "1".equals(rowType);
        filters.add(new QFilter("period", "<=", startPeriodId));
        // endperiod is exclusive: a balance row whose endperiod equals the start period no longer
        // applies to it.
        filters.add(new QFilter("endperiod", ">", startPeriodId));
        if (!opening) {
            // Integer division then multiplication rounds the start period id down to a multiple
            // of GLUtil.YEAR_PERIOD_L; only rows above that floor, in the start period's year,
            // give year amounts.
            filters.add(new QFilter("period", ">", startPeriodId / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L));
        }
        String currency = filterInfo.getString("currency");
        // basecurrency and allcurrency add no currency filter; any other value must be a numeric
        // id, or Long.valueOf throws NumberFormatException.
        if (currency != null && !"basecurrency".equals(currency) && !"allcurrency".equals(currency)) {
            filters.add(new QFilter("currency", "=", Long.valueOf(currency)));
        }
        addAccountFilter(filters, "account", filterInfo);
        Map<String, Set<Object>> flexValueMap = getFlexValueMap(filterInfo);
        addFlexFilters(filters, "assgrp", flexValueMap);
        List<String> fields = new ArrayList<>(24);
        // A constant column that marks each row as opening ("1") or year ("2").
        fields.add("'" + rowType + "' rowtype");
        fields.add("org orgid");
        fields.add("account accountid");
        // The balance account column is compared with master ids in this class, so both aliases
        // carry the same value.
        fields.add("account accountmasterid");
        fields.add("account." + accountNameField + " accountname");
        fields.add("account.number accountnumber");
        fields.add("account.dc accountdc");
        // Opening rows get the localized description, year rows a single space.
        fields.add("'" + (opening ? ResManager.loadKDString("期初余额", "ReportRowType_0", "fi-gl-common") : " ") + "' desc");
        // Every row is reported on the start period, whatever period the balance row itself has.
        fields.add(startPeriodId + " period");
        fields.add("measureunit");
        fields.add("currency currencycolumn");
        fields.add("assgrp");
        for (String amount : new String[] {"for", "local", "qty"}) {
            // For start period P: a row of an earlier period gives its end amount, a row of P
            // itself its begin amount; year rows always take the end amount.
            fields.add(opening ? "case when period < " + startPeriodId + " then end" + amount + " else begin" + amount + " end end" + amount
                    : "end" + amount);
        }
        // The year debit and credit amounts are read for both row types.
        fields.add("yeardebitfor");
        fields.add("yeardebitlocal");
        fields.add("yeardebitqty");
        fields.add("yearcreditfor");
        fields.add("yearcreditlocal");
        fields.add("yearcreditqty");
        // One column per flex field, named after the field, holding its assist value.
        flexValueMap.keySet().forEach(flex -> fields.add("assgrp_" + flex + ".assval " + flex));
        // item1 adds select fields and item2 adds filters; either may be null.
        if (balComAssist != null) {
            if (balComAssist.item1 != null) {
                fields.addAll(balComAssist.item1);
            }
            if (balComAssist.item2 != null) {
                filters.addAll(balComAssist.item2);
            }
        }
        return QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), BALANCE,
                String.join(",", fields), filters.toArray(new QFilter[0]), null);
    }

    private static final String VOUCHER = "gl_voucher";

    private static MulOrgQPRpt getQueryParam(ReportQueryParam param) {
        // Throws ClassCastException if the "queryParamRpt" entry is of another type.
        return (MulOrgQPRpt) param.getCustomParam().get("queryParamRpt");
    }

    @SuppressWarnings("unchecked")
    private static List<String> getFlexFieldNames(ReportQueryParam param) {
        List<String> names = (List<String>) param.getCustomParam().get("flexFieldNames");
        // Without names no flex columns are added.
        return names == null ? Collections.emptyList() : names;
    }

    /**
     * The vouchers of the query (audited or posted, in the period range, of the child orgs and the
     * book type).
     */
    private static List<QFilter> getVoucherFilters(MulOrgQPRpt qpRpt) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        filters.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        // A currency of 0 or less reads all currencies.
        if (qpRpt.getCurrency() > 0) {
            filters.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        return filters;
    }

    /** Each flex field's filter: its value in the assist group (the platform's "assgrp_<flex field>.assval") among the chosen ones. */
    public static void addFlexFilters(List<QFilter> filters, String assgrpPath, Map<String, Set<Object>> flexValueMap) {
        if (flexValueMap == null) {
            return;
        }
        for (Map.Entry<String, Set<Object>> entry : flexValueMap.entrySet()) {
            // A flex field with no chosen values adds no filter.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                filters.add(new QFilter(assgrpPath + "_" + entry.getKey() + ".assval", "in", entry.getValue()));
            }
        }
    }

    /** The report's flex filter items: each one's flex field and the values chosen. */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<Object>> getFlexValueMap(FilterInfo filterInfo) {
        Map<String, Set<Object>> res = new LinkedHashMap<>(4);
        // Each item's value must be a Set, or the cast throws ClassCastException; a repeated field
        // name keeps the last item's values.
        filterInfo.getFlexFilterItems().forEach(item -> res.put(item.getPropName(), (Set<Object>) item.getValue()));
        return res;
    }

    private static Map<String, Set<Object>> getFlexValueMap(ReportQueryParam param) {
        return getFlexValueMap(param.getFilter());
    }

    /** The accounts the filter chose (by master id), when it chose any. */
    public static void addAccountFilter(List<QFilter> filters, String accountPath, FilterInfo filterInfo) {
        DynamicObjectCollection accounts = filterInfo.getDynamicObjectCollection("account");
        if (accounts != null && !accounts.isEmpty()) {
            Set<Long> masterIds = new java.util.LinkedHashSet<>();
            for (DynamicObject account : accounts) {
                long masterId = account.getLong("masterid");
                // An account with masterid 0 is filtered by its own id.
                masterIds.add(masterId != 0L ? masterId : account.getLong("id"));
            }
            filters.add(new QFilter(accountPath + ".masterid", "in", masterIds));
        }
    }

    /** The value of the i-th flex filter item's field, under the i-th flex field name (assval, assval1, ...). */
    private static void addFlexFields(List<String> fields, String assgrpPath, ReportQueryParam param) {
        List<String> flexFieldNames = getFlexFieldNames(param);
        for (int i = 0; i < flexFieldNames.size(); i++) {
            // Names and flex filter items are paired by index, so more names than items throws
            // IndexOutOfBoundsException.
            String flexField = param.getFilter().getFlexFilterItems().get(i).getPropName();
            fields.add(assgrpPath + "_" + flexField + ".assval " + flexFieldNames.get(i));
        }
    }

    /**
     * One row per voucher entry group (org, account, currency and assist values) of the query; top
     * limits the rows read (negative for all).
     */
    public static DataSet queryVoucherGroupDataSet(ReportQueryParam param, int top) {
        MulOrgQPRpt qpRpt = getQueryParam(param);
        List<QFilter> filters = getVoucherFilters(qpRpt);
        List<String> fields = new ArrayList<>(8);
        fields.add("org");
        fields.add("entries.account account");
        fields.add("entries.currency currency");
        addFlexFields(fields, "entries.assgrp", param);
        addFlexFilters(filters, "entries.assgrp", getFlexValueMap(param));
        return QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), VOUCHER,
                String.join(",", fields), filters.toArray(new QFilter[0]), null, top);
    }

    /**
     * The balance groups (org, account, currency, assist values, period, count) open in the query's
     * period range.
     */
    public static DataSet queryBalanceGroupDataSet(ReportQueryParam param, int top) {
        MulOrgQPRpt qpRpt = getQueryParam(param);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        filters.add(new QFilter("endperiod", ">=", qpRpt.getStartPeriod()));
        if (qpRpt.getMasterIdSet() != null && !qpRpt.getMasterIdSet().isEmpty()) {
            // The balance account column holds master ids, so it is compared with the master id
            // set.
            filters.add(new QFilter("account", "in", qpRpt.getMasterIdSet()));
        }
        if (qpRpt.getCurrency() > 0) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        List<String> fields = new ArrayList<>(8);
        fields.add("org");
        fields.add("account");
        fields.add("currency");
        addFlexFields(fields, "assgrp", param);
        addFlexFilters(filters, "assgrp", getFlexValueMap(param));
        fields.add("period");
        fields.add("count");
        return QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), BALANCE,
                String.join(",", fields), filters.toArray(new QFilter[0]), null, top);
    }

    /**
     * The balances of one balance group (GROUP) or of one org (ORG) in effect within the query's
     * period range, each with its own period: the converter takes the opening at the start period from
     * them (a row of the start period opens with its begin amounts, an earlier one with its end amounts,
     * a later one with none) and counts the entries of the range.
     */
    public static DataSet queryPeriodBeginByBatch(ReportQueryParam param, BalanceGroupRow groupRow,
            AssistBalBatchQueryType batchType, Map<String, Set<Object>> flexValueMap) {
        MulOrgQPRpt qpRpt = getQueryParam(param);
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", groupRow.getOrgId()));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Rows ending exactly at the start period are left out, as in the opening source above.
        filters.add(new QFilter("endperiod", ">", qpRpt.getStartPeriod()));
        addFlexFilters(filters, "assgrp", flexValueMap);
        // GROUP narrows to the group's own account and currency; ORG keeps the query's account and
        // currency choice.
        if (batchType == AssistBalBatchQueryType.GROUP) {
            filters.add(new QFilter("account", "=", groupRow.getAccountMasterId()));
            filters.add(new QFilter("currency", "=", groupRow.getCurrencyId()));
        } else {
            if (qpRpt.getMasterIdSet() != null && !qpRpt.getMasterIdSet().isEmpty()) {
                filters.add(new QFilter("account", "in", qpRpt.getMasterIdSet()));
            }
            if (qpRpt.getCurrency() > 0) {
                filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
            }
        }
        List<String> fields = new ArrayList<>(32);
        fields.add("org");
        fields.add("account");
        fields.add("currency");
        fields.add("measureunit");
        fields.add("period");
        fields.add("endperiod");
        fields.add("count");
        // 18 columns: begin, end, debit, credit, yeardebit and yearcredit, each in for, local and
        // qty.
        for (String amount : new String[] {"begin", "end", "debit", "credit", "yeardebit", "yearcredit"}) {
            fields.add(amount + "for");
            fields.add(amount + "local");
            fields.add(amount + "qty");
        }
        addFlexFields(fields, "assgrp", param);
        return QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), BALANCE,
                String.join(",", fields), filters.toArray(new QFilter[0]), null);
    }

    private static List<String> getVoucherEntryFields(ReportQueryParam param) {
        List<String> fields = new ArrayList<>(32);
        fields.add("org");
        fields.add("id voucherid");
        fields.add("billno");
        fields.add("vouchertype");
        fields.add("period");
        fields.add("bizdate");
        fields.add("bookeddate");
        fields.add("entries.id fentryid");
        fields.add("entries.seq accountseq");
        fields.add("entries.account account");
        fields.add("entries.currency currency");
        fields.add("entries.measureunit measureunit");
        fields.add("entries.edescription desc");
        fields.add("entries.entrydc entrydc");
        fields.add("entries.ebizdate ebizdate");
        fields.add("entries.debitori debitfor");
        fields.add("entries.creditori creditfor");
        fields.add("entries.debitlocal debitlocal");
        fields.add("entries.creditlocal creditlocal");
        // The entry has one quantity column; it is read into both debitqty and creditqty.
        fields.add("entries.quantity debitqty");
        fields.add("entries.quantity creditqty");
        fields.add("entries.descassgrp descassgrp");
        addFlexFields(fields, "entries.assgrp", param);
        // the report's other columns, which its rows fill in (SubsidiaryColIndex.ofAux)
        for (String column : new String[] {"accountname", "accountnumber", "bookeddatestr", "voucherno", "vtnumber"}) {
            // Text columns get a blank string and numeric ones 0, so each column has the type its
            // later value needs.
            fields.add("' ' " + column);
        }
        for (String column : new String[] {"currencylocalid", "dc", "rowtype", "endfor", "endlocal", "endqty"}) {
            fields.add("0 " + column);
        }
        return fields;
    }

    /**
     * Voucher entries of the query with the extra filters; top limits the rows (0 or less for all).
     */
    public static DataSet queryOrmVoucher(ReportQueryParam param, List<QFilter> extFilters, int top,
            Map<String, Set<Object>> flexValueMap) {
        MulOrgQPRpt qpRpt = getQueryParam(param);
        List<QFilter> filters = getVoucherFilters(qpRpt);
        if (extFilters != null) {
            filters.addAll(extFilters);
        }
        addFlexFilters(filters, "entries.assgrp", flexValueMap);
        // Rows come in org, period, booked date, bill number and entry sequence order.
        return QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName(), VOUCHER,
                String.join(",", getVoucherEntryFields(param)), filters.toArray(new QFilter[0]),
                "org, period, bookeddate, billno, entries.seq", top > 0 ? top : -1);
    }

    /**
     * Voucher entries of one balance group (GROUP: its org and currency) or of one org (ORG), on the given
     * accounts and with the given assist values; limit caps the rows (0 or less for all).
     */
    public static DataSet queryVoucherByBatch(ReportQueryParam param, BalanceGroupRow groupRow, int limit,
            AssistBalBatchQueryType batchType, Map<String, Set<Object>> flexValueMap, QFilter accountQF) {
        List<QFilter> extFilters = new ArrayList<>(8);
        extFilters.add(new QFilter("org", "=", groupRow.getOrgId()));
        // A null account filter leaves the accounts to the query's own filters.
        if (Objects.nonNull(accountQF)) {
            extFilters.add(accountQF);
        }
        // ORG batches are not narrowed to one currency here; the query's currency choice still
        // applies through getVoucherFilters.
        if (batchType == AssistBalBatchQueryType.GROUP) {
            extFilters.add(new QFilter("entries.currency", "=", groupRow.getCurrencyId()));
        }
        return queryOrmVoucher(param, extFilters, limit, flexValueMap);
    }
}
