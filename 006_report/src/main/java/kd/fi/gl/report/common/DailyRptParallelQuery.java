/*
 * Builds the daily report dataset by querying several ledger sources and merging them in one
 * shared DailyRptCollector. It queries account balances, balance-log rows, and vouchers in the
 * requested date range. When profit and loss is subtracted, it also queries initial balances and
 * earlier profit-and-loss vouchers. Each source's filter set is split by org into PARALLELISM
 * chunks, and each chunk's dataset runs through a fetch function matched to its source. Voucher
 * fetch functions also fill chartDataMap, which is turned into cached chart data once every chunk
 * has been collected. The collector's output then gets a total-row label, local currency, flex org
 * and name-control date columns.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceEntityAdapter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

public class DailyRptParallelQuery {

    private static final Log logger = LogFactory.getLog(DailyRptParallelQuery.class);
    /**
     * Number of org chunks each filter set is split into: processor count plus one.
     */
    private static final int PARALLELISM = Runtime.getRuntime().availableProcessors() + 1;
    /**
     * Count columns, placed at the front of every sumBy list that getSumBy builds.
     */
    private static final String CT_PROP = "debitcount,creditcount";
    /**
     * Template for the six amount columns; "#" is replaced by a suffix, so "local" gives
     * predebitlocal, precreditlocal, debitlocal, creditlocal, todebitlocal, tocreditlocal.
     */
    private static final String AMOUNT_FIELD = "predebit#,precredit#,debit#,credit#,todebit#,tocredit#";
    private DailyRptQueryParam qpRpt;
    private RowMeta outPutRowMeta;
    private String[] groupByFields;
    /**
     * Per-day chart figures keyed by the date string from DateFormat.getDateInstance(); it is
     * passed to every VoucherFetchFunction and read by cacheDailyChartData, which uses slots 0 and
     * 1 of each array.
     */
    private Map<String, BigDecimal[]> chartDataMap;
    private AccountTreeNode accountTreeNode;
    private static final String SIMP_ACCT_SELECTOR = "id,masterid,parent.id parent,parent.number pnum,number,level,isleaf,dc,isassist,isqty";

    /**
     * The account tree is built first because every filter method reads its master-id maps.
     * groupByFields is assigned as a side effect of getOutPutRowMeta, so setCustomParam must come
     * after that call or it would store null.
     */
    public DailyRptParallelQuery(DailyRptQueryParam qParam){
        this.qpRpt = qParam;
        this.accountTreeNode = RptUtil.buildAccountTreeNode(qpRpt);
        this.outPutRowMeta = this.getOutPutRowMeta();
        this.chartDataMap = new ConcurrentHashMap();
        qParam.setCustomParam("groupByFields", this.groupByFields);
    }

    /**
     * Runs the collector over one dataset and always closes the dataset. If collection throws, a
     * failure while closing is attached as suppressed, so the original error is the one that
     * propagates.
     */
    private void excute(CountDownLatch cdl, DailyRptCollector collector, DataSet dt, DataFetchFunction function, CollectorParam param) {
        DataSet voucherDataSet=dt;
        Throwable error = null;

        try {
            collector.collectData(voucherDataSet, function);
        } catch (Throwable collectError) {
            error = collectError;
            throw collectError;
        } finally {
            if (voucherDataSet != null) {
                if (error != null) {
                    try {
                        voucherDataSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    voucherDataSet.close();
                }
            }

        }

    }

    public DataSet query() {
        // The balance, voucher and balance-log filters are always built, each split by "org" into
        // a list of filter arrays, one per chunk.
        List<QFilter[]> balanceFilters = QueryParamRpt.splitQFilter(this.getBalanceFilters(), "org", PARALLELISM);
        List<QFilter[]> voucherFilters = QueryParamRpt.splitQFilter(this.getVoucherFilter(), "org", PARALLELISM);
        List<QFilter[]> balanceLogFilters = QueryParamRpt.splitQFilter(this.getBalanceLogFilters(), "org", PARALLELISM);
        // These stay empty unless profit and loss is subtracted, so they add nothing to the latch
        // count or to the loops below.
        List<QFilter[]> plvoucherFilters = new ArrayList();
        List<QFilter[]> initBalFilters = new ArrayList();
        if (this.qpRpt.isSubstractPL()) {
            plvoucherFilters = QueryParamRpt.splitQFilter(this.getPlVoucherFilter(), "org", PARALLELISM);
            initBalFilters = QueryParamRpt.splitQFilter(this.getInitBalFilter(), "org", PARALLELISM);
        }
        // Latch sized to the total number of chunks across all five sources.
        CountDownLatch cdl = new CountDownLatch(balanceFilters.size() + voucherFilters.size() + plvoucherFilters.size() + initBalFilters.size() + balanceLogFilters.size());
        CollectorParam param = new CollectorParam(this.outPutRowMeta, this.accountTreeNode, this.getSumSchema(), this.qpRpt);
        DailyRptCollector collector = new DailyRptCollector(param);
        // Initial balances and profit-and-loss vouchers are collected before ordinary vouchers.
        // The two booleans passed to VoucherFetchFunction separate the sources: (true, true) for
        // initial balances, (true, false) for profit-and-loss vouchers and (false, false) for
        // ordinary vouchers.
        if (this.qpRpt.isSubstractPL()) {
            Iterator filterIterator = initBalFilters.iterator();
            while(filterIterator.hasNext()) {
                QFilter[] filters = (QFilter[])filterIterator.next();
                DataSet dt = this.getInitBalSet(filters);
                excute(cdl, collector, dt, new VoucherFetchFunction(param, this.chartDataMap, dt.getRowMeta(), true, true), param);
            }
            filterIterator = plvoucherFilters.iterator();
            while(filterIterator.hasNext()) {
                QFilter[] voucherFilter = (QFilter[])filterIterator.next();
                DataSet dt = this.getVoucherSet(voucherFilter);
                excute(cdl, collector, dt, new VoucherFetchFunction(param, this.chartDataMap, dt.getRowMeta(), true, false), param);
            }
        }

        Iterator filterIterator = voucherFilters.iterator();
        while(filterIterator.hasNext()) {
            QFilter[] filters = (QFilter[])filterIterator.next();
            DataSet dt = this.getVoucherSet(filters);
            excute(cdl, collector, dt, new VoucherFetchFunction(param, this.chartDataMap, dt.getRowMeta(), false, false), param);
        }

        // Balance and balance-log chunks use their own fetch functions built from each dataset's
        // row meta; they are not given chartDataMap.
        filterIterator = balanceFilters.iterator();
        while(filterIterator.hasNext()) {
            QFilter[] filters = (QFilter[])filterIterator.next();
            DataSet dt = this.getAcctBalance(filters);
            excute(cdl, collector, dt, new BalanceFetchFunction(param, dt.getRowMeta()), param);
        }

        filterIterator = balanceLogFilters.iterator();
        while(filterIterator.hasNext()) {
            QFilter[] filters = (QFilter[])filterIterator.next();
            DataSet dt = this.getBalLogSet(filters);
            excute(cdl, collector, dt, new BalanceLogFetchFunction(param, dt.getRowMeta()), param);
        }
        // Errors the collector recorded surface here: the first value in the map is thrown as a
        // KDBizException from inside forEach, which skips chart caching and finish.
        if (collector.getErrorMap().size()>0) {
            Map errorMap= collector.getErrorMap();
            errorMap.values().forEach((value)->{
                throw new KDBizException(String.format(ResManager.loadKDString("日报表计算出错：%s", "DailyRptParallelQuery_0", "fi-gl-report", new Object[0]), value));
            });
        }
        // Chart data is cached only after every voucher chunk has been collected, because
        // chartDataMap is filled during collection.
        this.cacheDailyChartData();
        return this.getResult(collector.finish());
    }

    /**
     * Decorates the collector output in order: total-row name, local currency keyed on orgid, an
     * optional constant report-currency id, then flexorgid and namectrldate.
     */
    private DataSet getResult(DataSet finish) {
        finish = this.setSumupName(finish);
        finish = this.qpRpt.addCurLocal("orgid", finish);
        if (this.qpRpt.isShowRpt()) {
            finish = finish.addField(this.qpRpt.getCurRpt() + "", "currencyrptid");
        }

        Field[] fields = finish.getRowMeta().getFields();
        boolean isShowOrgField = Arrays.stream(fields).anyMatch((x) -> {
            return x.getAlias().equals("orgid");
        });
        // flexorgid copies the orgid column only when that column exists and orgs are shown.
        // Otherwise every row gets the first selected org id as a constant.
        if (isShowOrgField && this.qpRpt.isShowOrg()) {
            finish = finish.addField("orgid", "flexorgid");
        } else {
            finish = finish.addField("" + this.qpRpt.getOrgs().get(0), "flexorgid");
        }

        // The name-control date is the end date of the query's end period, turned into a date
        // function string by DateUtils.
        DynamicObject period = PeriodUtil.getPeriodByPeriodId(this.qpRpt.getEndPeriod(), "enddate");
        Date nameCtrlDate = period.getDate("enddate");
        finish = finish.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        return finish;
    }

    /**
     * Rewrites only the name column as a SQL case expression, so rows whose account is null (the
     * total rows) show the label from ReportMulLang.getHeJi(); every other column passes through
     * unchanged.
     */
    private DataSet setSumupName(DataSet ds) {
        List<String> cols = ReportUtils.getDataSetCols(ds);
        List<String> list = new ArrayList();
        Iterator colIterator = cols.iterator();

        while(colIterator.hasNext()) {
            String col = (String)colIterator.next();
            if (col.equalsIgnoreCase("name")) {
                list.add("case account when null then '" + ReportMulLang.getHeJi() + "' else name end as name");
            } else {
                list.add(col);
            }
        }

        return ds.select(list.toArray(new String[0]));
    }

    /**
     * Stores the chart JSON under the distributed cache key "dailyQuery-chartMap"; for the
     * VIRTUAL_M org type the key is set to null instead.
     */
    private void cacheDailyChartData() {
        if (this.qpRpt.getOrgType() == OrgType.VIRTUAL_M) {
            CacheHelper.getDistributeCache(CacheModule.report).put("dailyQuery-chartMap", null);
        } else {
            Map<String, List<?>> map = new HashMap();
            List<Double> dataList = new ArrayList();
            List<String> axisList = new ArrayList();
            List<String> idxList = new ArrayList();
            // When the begin and end dates fall on the same calendar day and a period begin date
            // exists, the axis starts at the period begin date so more than one day can be
            // plotted.
            long begin = this.isSameDay() && this.qpRpt.getPeriodBeginDate() != null ? this.qpRpt.getPeriodBeginDate().getTime() : this.qpRpt.getDateBegin().getTime();
            long end = this.qpRpt.getDateEnd().getTime();
            DateFormat dFormat = DateFormat.getDateInstance();
            // Steps one day (86400000 ms) at a time and stops before end. For example, a begin of
            // the 1st at 00:00 and an end of the 3rd at 00:00 give two axis points, the 1st and
            // the 2nd.
            for(long time = begin; time < end; time += 86400000L) {
                String format = dFormat.format(new Date(time));
                // The axis label drops the first five characters of the formatted date, while
                // idxList keeps the full string to match chartDataMap keys.
                axisList.add(format.substring(5));
                idxList.add(format);
            }

            Iterator idxIterator = idxList.iterator();

            // dataList interleaves two values per day, so three days yield six entries. Days with
            // no voucher data contribute 0.0 twice, which keeps dataList aligned with axisList.
            while(idxIterator.hasNext()) {
                String idx = (String)idxIterator.next();
                BigDecimal[] value = this.chartDataMap.get(idx);
                if (value != null) {
                    // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 12.345 becomes 12.35 before
                    // conversion to double.
                    dataList.add(value[0].setScale(2, 4).doubleValue());
                    dataList.add(value[1].setScale(2, 4).doubleValue());
                } else {
                    dataList.add(0.0);
                    dataList.add(0.0);
                }
            }

            // Only dataList and axisList are cached; idxList serves solely as the lookup key list.
            map.put("dataList", dataList);
            map.put("axisList", axisList);
            CacheHelper.getDistributeCache(CacheModule.report).put("dailyQuery-chartMap", SerializationUtils.toJsonString(map));
        }
    }

    /**
     * Compares locale date strings, so times of day are ignored.
     */
    private boolean isSameDay() {
        DateFormat dFormat = DateFormat.getDateInstance();
        return dFormat.format(this.qpRpt.getDateBegin()).equals(dFormat.format(this.qpRpt.getDateEnd()));
    }

    /**
     * The leaf and parent schemas come from the same chain builder, differing only in their first
     * element; the total schema stands alone.
     */
    private SumSchema getSumSchema() {
        DataSchema leafSchema = this.getDataSchema(false);
        DataSchema parentSchema = this.getDataSchema(true);
        DataSchema totalSchema = this.getTotalSchema();
        return new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    /**
     * The first non-null schema becomes the head, and each later schema (org, then currency, then
     * account) is handed to its setParent. Null schemas from disabled options are passed along
     * too, and how setParent links them is decided inside DataSchema.
     */
    private DataSchema getDataSchema(boolean isParent) {
        DataSchema leafSchema = this.put((DataSchema)null, isParent ? this.getParentLeafSchema() : this.getLeafSchema());
        leafSchema = this.put(leafSchema, this.getOrgSchema());
        leafSchema = this.put(leafSchema, this.getCurSchema());
        leafSchema = this.put(leafSchema, this.getAccountSchema());
        return leafSchema;
    }

    private DataSchema put(DataSchema result, DataSchema input) {
        if (result == null) {
            result = input;
        } else {
            result.setParent(input);
        }

        return result;
    }

    /**
     * Dimension columns come first: account always, then currencyid, orgid, assgrp and measureunit
     * when their options are on. For example, with currency and org only, groupByFields is
     * account, currencyid, orgid.
     */
    private RowMeta getOutPutRowMeta() {
        List<Field> fieldList = new ArrayList(16);
        fieldList.add(new Field("account", DataType.LongType));
        if (this.qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currencyid", DataType.LongType));
        }

        if (this.qpRpt.isShowOrg()) {
            fieldList.add(new Field("orgid", DataType.LongType));
        }

        if (this.qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }

        if (this.qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }

        // Snapshotted before count and amount columns are added, so groupByFields holds only the
        // dimension columns.
        this.groupByFields = fieldList.stream().map(Field::getName).toArray(String[]::new);
        List<String> amountField = new ArrayList(8);
        String[] amountLocals = AMOUNT_FIELD.replace("#", "local").split(",");
        Collections.addAll(amountField, amountLocals);
        String[] countFields = CT_PROP.split(",");
        int countSize = countFields.length;

        // After the dimensions come the two integer count columns, then amount columns in the
        // order local, for, qty, rpt. The currency-and-org example above gives 3 + 2 + 12 = 17
        // fields.
        int index;
        String ct;
        for(index = 0; index < countSize; ++index) {
            ct = countFields[index];
            fieldList.add(new Field(ct, DataType.IntegerType));
        }

        if (this.qpRpt.isQueryCurrency()) {
            String[] amountFors = AMOUNT_FIELD.replace("#", "for").split(",");
            Collections.addAll(amountField, amountFors);
        }

        if (this.qpRpt.isShowQty()) {
            String[] amountQtys = AMOUNT_FIELD.replace("#", "qty").split(",");
            Collections.addAll(amountField, amountQtys);
        }

        if (this.qpRpt.isShowRpt()) {
            String[] amountQtys = AMOUNT_FIELD.replace("#", "rpt").split(",");
            Collections.addAll(amountField, amountQtys);
        }

        Iterator amountIterator = amountField.iterator();

        while(amountIterator.hasNext()) {
            String amount = (String)amountIterator.next();
            fieldList.add(new Field(amount, DataType.BigDecimalType));
        }

        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Groups by currency only for FOREIGN or BASE currency types; otherwise groupBy is empty and a
     * single grand total is summed. Quantity is never summed here.
     */
    private DataSchema getTotalSchema() {
        boolean includeFor = this.isGroupByFor();
        String[] groupBy = includeFor ? new String[]{"currencyid"} : new String[0];
        String[] sumBy = this.getSumBy(includeFor, this.isGroupByLocal(), false);
        return this.getDataSchema(groupBy, sumBy);
    }

    /**
     * Same currency rule as the total schema, but always grouped by account as well.
     */
    private DataSchema getAccountSchema() {
        boolean includeFor = this.isGroupByFor();
        String[] groupBy = includeFor ? new String[]{"account", "currencyid"} : new String[]{"account"};
        String[] sumBy = this.getSumBy(includeFor, this.isGroupByLocal(), false);
        return this.getDataSchema(groupBy, sumBy);
    }

    private DataSchema getCurSchema() {
        // Returns null when currency display is off, which drops this level from the chain in
        // getDataSchema.
        if (!this.sumUpCur()) {
            return null;
        } else {
            String[] groupBy = new String[]{"account", "currencyid"};
            String[] sumBy = this.getSumBy(true, this.isGroupByLocal(), false);
            return this.getDataSchema(groupBy, sumBy);
        }
    }

    /**
     * Group columns for org-level subtotals; leafGrp adds assgrp and measureunit, and parentGrp is
     * leafGrp without assgrp.
     */
    private static final String[] orgGrp = new String[]{"account", "currencyid", "orgid"};

    /**
     * Local amounts are always summed at org level, even for the VIRTUAL_M org type, unlike the
     * account and total schemas.
     */
    private DataSchema getOrgSchema() {
        if (!this.sumUpOrg()) {
            return null;
        } else {
            String[] sumBy = this.getSumBy(true, true, false);
            return this.getDataSchema(orgGrp, sumBy);
        }
    }

    private static final String[] leafGrp = new String[]{"account", "currencyid", "orgid", "assgrp", "measureunit"};

    /**
     * Only built when assist groups or quantities are shown, and it is the sole chain head that
     * sums quantities along with the parent schema.
     */
    private DataSchema getLeafSchema() {
        if (!this.sumUpLeaf()) {
            return null;
        } else {
            String[] sumBy = this.getSumBy(true, this.qpRpt.isShowOrg() || this.isGroupByLocal(), true);
            return this.getDataSchema(leafGrp, sumBy);
        }
    }

    private static final String[] parentGrp = new String[]{"account", "currencyid", "orgid", "measureunit"};

    /**
     * The parent chain gets its own head only when quantities are shown; otherwise the chain
     * starts from the org schema.
     */
    private DataSchema getParentLeafSchema() {
        if (!this.qpRpt.isShowQty()) {
            return null;
        } else {
            String[] sumBy = this.getSumBy(true, this.qpRpt.isShowOrg() || this.isGroupByLocal(), true);
            return this.getDataSchema(parentGrp, sumBy);
        }
    }

    private boolean sumUpLeaf() {
        return this.qpRpt.isShowAssist() || this.qpRpt.isShowQty();
    }

    private boolean sumUpOrg() {
        return this.qpRpt.isShowOrg();
    }

    private boolean sumUpCur() {
        return this.qpRpt.isShowCurrency();
    }

    private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy, sumBy, this.outPutRowMeta);
    }

    /**
     * Concatenates comma lists and splits once. For example, includeFor true, the other two flags
     * false and no report currency give debitcount, creditcount plus the six "for" columns: eight
     * names.
     */
    private String[] getSumBy(boolean includeFor, boolean includeLocal, boolean includeQty) {
        String str = CT_PROP;
        if (includeFor) {
            str = str + "," + AMOUNT_FIELD.replace("#", "for");
        }

        if (includeLocal) {
            str = str + "," + AMOUNT_FIELD.replace("#", "local");
        }

        if (includeQty) {
            str = str + "," + AMOUNT_FIELD.replace("#", "qty");
        }

        if (this.qpRpt.isShowRpt()) {
            str = str + "," + AMOUNT_FIELD.replace("#", "rpt");
        }

        return str.split(",");
    }

    /**
     * Local amounts are grouped for every org type except VIRTUAL_M.
     */
    private boolean isGroupByLocal() {
        return this.qpRpt.getOrgType() != OrgType.VIRTUAL_M;
    }

    /**
     * True only for the FOREIGN and BASE currency types.
     */
    private boolean isGroupByFor() {
        return this.qpRpt.getCurType() == CurType.FOREIGN || this.qpRpt.getCurType() == CurType.BASE;
    }

    private DataSet getVoucherSet(QFilter[] filters) {
        // The null order-by and -1 arguments are passed straight through to
        // VoucherQueryUtils.queryDataSet.
        return VoucherQueryUtils.queryDataSet(this.getVoucherSel(), filters, (String)null, -1);
    }

    private DataSet getInitBalSet(QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance", this.getInitBalSel(), filters, (String)null);
    }

    private DataSet getBalLogSet(QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_balance_log", this.getBalLogSel(), filters, (String)null);
    }

    /**
     * Filters gl_initbalance rows for profit-and-loss accounts (pltype other than "0") in orgs
     * that are both filtered child orgs and in getClosedInitOrgs.
     */
    private QFilter[] getInitBalFilter() {
        ArrayList<QFilter> list = new ArrayList();
        Set<Long> childOrgIds = this.qpRpt.getFilteredChildOrg();
        // retainAll narrows the set returned by getFilteredChildOrg in place, so the org filter
        // uses only the intersection.
        childOrgIds.retainAll(this.qpRpt.getClosedInitOrgs());
        list.add(new QFilter("org", "in", childOrgIds));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        // When a master-id set is given, the account filter is the union of the keys of the
        // account tree's accMasterIdMap and allMasterIdMap; the other filter builders repeat this
        // pattern.
        if (this.qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = (Set)this.accountTreeNode.getAccMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (this.accountTreeNode.getAllMasterIdMap() != null) {
                this.accountTreeNode.getAllMasterIdMap().keySet().stream().forEach((x) -> {
                    mids.add(x);
                });
            }

            list.add(new QFilter("account.masterid", "in", mids));
        }

        list.add(new QFilter("account.pltype", "!=", "0"));
        // A single-currency filter applies only when the query neither synchronises currencies nor
        // includes all currencies; the other filter builders use the same rule.
        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }

        return list.toArray(new QFilter[0]);
    }

    /**
     * Shapes initial-balance rows like voucher rows so VoucherFetchFunction can read them.
     * bookeddate is now(), entrydc is the constant 1, and each debit or credit is the year amount
     * minus the year profit amount. For example, yeardebitlocal 500 and yearprofitdebitlocal 200
     * give debitlocal 300.
     */
    private String getInitBalSel() {
        List<String> sels = new ArrayList();
        sels.add("account.masterid account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("currency currencyid");
        }

        if (this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        if (this.qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("measureunit");
        }

        sels.add("now() bookeddate");
        sels.add("1 entrydc");
        sels.add("yeardebitlocal-yearprofitdebitlocal debitlocal");
        sels.add("yearcreditlocal-yearprofitcreditlocal creditlocal");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("yeardebitfor-yearprofitdebitfor debitfor");
            sels.add("yearcreditfor-yearprofitcreditfor creditfor");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("yeardebitqty-yearprofitdebitqty debitqty");
            sels.add("yearcreditqty-yearprofitcreditqty creditqty");
        }

        // When report currency is shown but orgs are not, orgid is still selected. The !isShowOrg
        // check keeps the column from being selected twice.
        if (this.qpRpt.isShowRpt() && !this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        // List.toString gives "[a, b]"; stripping the brackets leaves the comma-separated select
        // string "a, b".
        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Selects voucher entry columns under the same aliases as the initial-balance select, with the
     * ori amounts aliased as the "for" amounts.
     */
    private String getVoucherSel() {
        List<String> sels = new ArrayList();
        sels.add("entries.account.masterid account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("entries.currency currencyid");
        }

        if (this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        if (this.qpRpt.isShowAssist()) {
            sels.add("entries.assgrp assgrp");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("entries.measureunit measureunit");
        }

        sels.add("bookeddate");
        sels.add("entries.entrydc entrydc");
        sels.add("entries.debitlocal debitlocal");
        sels.add("entries.creditlocal creditlocal");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("entries.debitori debitfor");
            sels.add("entries.creditori creditfor");
        }

        if (this.qpRpt.isShowQty()) {
            // The entry quantity fills both debitqty and creditqty; entrydc is selected alongside
            // them.
            sels.add("entries.quantity debitqty");
            sels.add("entries.quantity creditqty");
        }

        if (this.qpRpt.isShowRpt() && !this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Profit-and-loss vouchers cover the first period of the start period's year through the start
     * period, booked before the period begin date, with status B or C and sourcetype "1".
     */
    private QFilter[] getPlVoucherFilter() {
        ArrayList<QFilter> list = new ArrayList();
        list.add(new QFilter("org", "in", this.qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(this.qpRpt.getStartPeriod()).getPkValue()));
        list.add(new QFilter("period", "<=", this.qpRpt.getStartPeriod()));
        list.add(new QFilter("bookeddate", "<", this.qpRpt.getPeriodBeginDate()));
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        if (this.qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = (Set)this.accountTreeNode.getAccMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (this.accountTreeNode.getAllMasterIdMap() != null) {
                this.accountTreeNode.getAllMasterIdMap().keySet().stream().forEach((x) -> {
                    mids.add(x);
                });
            }

            list.add(new QFilter("entries.account.masterid", "in", mids));
        }

        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", this.qpRpt.getCurrency()));
        }

        list.add(new QFilter("sourcetype", "=", "1"));
        return list.toArray(new QFilter[0]);
    }

    /**
     * Ordinary vouchers are booked from the period begin date to the query end date, with status B
     * or C, in periods between those containing the begin and end dates.
     */
    private QFilter[] getVoucherFilter() {
        ArrayList<QFilter> list = new ArrayList();
        list.add(new QFilter("org", "in", this.qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        DynamicObject beginPeriod = GLUtil.getPeriodByDate(this.qpRpt.getPeriodBeginDate(), this.qpRpt.getPeriodType());
        // When no period matches a date, that period bound is left out and only the bookeddate
        // bounds limit the range.
        if (beginPeriod != null) {
            list.add(new QFilter("period", ">=", beginPeriod.getLong("id")));
        }

        DynamicObject endPeriod = GLUtil.getPeriodByDate(this.qpRpt.getPeriodEndDate(), this.qpRpt.getPeriodType());
        if (endPeriod != null) {
            list.add(new QFilter("period", "<=", endPeriod.getLong("id")));
        }

        list.add(new QFilter("bookeddate", ">=", this.qpRpt.getPeriodBeginDate()));
        list.add(new QFilter("bookeddate", "<=", this.qpRpt.getDateEnd()));
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        if (this.qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = (Set)this.accountTreeNode.getAccMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (this.accountTreeNode.getAllMasterIdMap() != null) {
                this.accountTreeNode.getAllMasterIdMap().keySet().stream().forEach((x) -> {
                    mids.add(x);
                });
            }

            list.add(new QFilter("entries.account.masterid", "in", mids));
        }

        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", this.qpRpt.getCurrency()));
        }

        // When profit and loss is subtracted, sourcetype "1" vouchers are excluded here because
        // getPlVoucherFilter selects exactly that sourcetype.
        if (this.qpRpt.isSubstractPL()) {
            list.add(new QFilter("sourcetype", "!=", "1"));
        }

        return list.toArray(new QFilter[0]);
    }

    /**
     * BalanceEntityAdapter chooses the balance entity from the select string and filters before
     * the query runs.
     */
    private DataSet getAcctBalance(QFilter[] filters) {
        String selectFieldsStr = this.getBalanceSel();
        String balanceEntity = BalanceEntityAdapter.getBalanceEntity(selectFieldsStr, filters);
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), balanceEntity, selectFieldsStr, filters, (String)null);
    }

    /**
     * Selects the opening and closing balances per period; unlike the voucher selects, account
     * here is the account column itself, not its master id.
     */
    private String getBalanceSel() {
        List<String> sels = new ArrayList();
        sels.add("account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("currency currencyid");
        }

        if (this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        if (this.qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("measureunit");
        }

        sels.add("period");
        sels.add("beginlocal");
        sels.add("endlocal");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("beginfor");
            sels.add("endfor");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("beginqty");
            sels.add("endqty");
        }

        if (this.qpRpt.isShowRpt() && !this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        return sels.toString().replace("[", "").replace("]", "");
    }

    /**
     * Balance-log rows carry movements, so the net of debit minus credit fills both the begin and
     * end columns. For example, debitlocal 80 and creditlocal 30 give 50 in each.
     */
    private String getBalLogSel() {
        List<String> sels = new ArrayList();
        sels.add("account");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("currency currencyid");
        }

        if (this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        if (this.qpRpt.isShowAssist()) {
            sels.add("assgrp");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("measureunit");
        }

        sels.add("period");
        sels.add("debitlocal-creditlocal beginlocal");
        sels.add("debitlocal-creditlocal endlocal");
        if (this.qpRpt.isQueryCurrency()) {
            sels.add("debitfor-creditfor beginfor");
            sels.add("debitfor-creditfor endfor");
        }

        if (this.qpRpt.isShowQty()) {
            sels.add("debitqty-creditqty beginqty");
            sels.add("debitqty-creditqty endqty");
        }

        if (this.qpRpt.isShowRpt() && !this.qpRpt.isShowOrg()) {
            sels.add("org orgid");
        }

        return sels.toString().replace("[", "").replace("]", "");
    }

    private QFilter[] getBalanceFilters() {
        List<QFilter> list = new ArrayList();
        list.add(new QFilter("org", "in", this.qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
        // Keeps balance rows whose endperiod is in the ids PeriodUtil returns for periods after
        // the query period, across the filtered child orgs.
        list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", Long.valueOf(this.qpRpt.getPeriodId()), this.qpRpt.getFilteredChildOrg().toArray(new Long[0]))));
        list.add(new QFilter("period", "<=", this.qpRpt.getPeriodId()));
        // Integer division truncates the period id down to a multiple of GLUtil.TYPE_PERIOD_L,
        // which sets the lower period bound; the upper bound is the query period itself.
        list.add(new QFilter("period", ">=", this.qpRpt.getPeriodId() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        if (this.qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = (Set)this.accountTreeNode.getAccMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (this.accountTreeNode.getAllMasterIdMap() != null) {
                this.accountTreeNode.getAllMasterIdMap().keySet().stream().forEach((x) -> {
                    mids.add(x);
                });
            }

            // Balance rows are matched on account directly, with the same master-id union used in
            // the voucher filters.
            list.add(new QFilter("account", "in", mids));
        }

        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }

        return list.toArray(new QFilter[0]);
    }

    /**
     * Same org, book, account-table and period bounds as the balance filters, but with no
     * endperiod condition.
     */
    private QFilter[] getBalanceLogFilters() {
        List<QFilter> list = new ArrayList();
        list.add(new QFilter("org", "in", this.qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
        list.add(new QFilter("period", "<=", this.qpRpt.getPeriodId()));
        list.add(new QFilter("period", ">=", this.qpRpt.getPeriodId() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // Only log rows whose calculated flag is "0" are read.
        list.add(new QFilter("calculated", "=", "0"));
        if (this.qpRpt.getMasterIdSet() != null) {
            Set<Object> mids = (Set)this.accountTreeNode.getAccMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (this.accountTreeNode.getAllMasterIdMap() != null) {
                this.accountTreeNode.getAllMasterIdMap().keySet().stream().forEach((x) -> {
                    mids.add(x);
                });
            }

            list.add(new QFilter("account", "in", mids));
        }

        if (!this.qpRpt.isSynCurrency() && !this.qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }

        return list.toArray(new QFilter[0]);
    }
}
