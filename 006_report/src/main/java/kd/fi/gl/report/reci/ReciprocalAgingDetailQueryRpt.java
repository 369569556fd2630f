/*
 * Builds a reciprocal aging detail report on top of AgingScheduleRightPlugin. query calls init
 * first, then simulates write-off of reciprocal balances and filters the result by selected assist
 * values and local currency. It then computes a whole-day count, diffday, against the expiry date
 * chosen in the filter, and derives undue and overdue bucket columns from it. queryRecord keeps
 * only rows inside the configured aging ranges and labels each row with agesort and region. Detail
 * rows (rowtype 4), per-bucket subtotals (5) and per-currency totals (6) are unioned into one
 * DataSet, and getColumns hides or adds columns to match.
 */
package kd.fi.gl.report.reci;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.report.AgingScheduleRightPlugin;
import kd.fi.gl.util.CommonAssistUtil;

public class ReciprocalAgingDetailQueryRpt extends AgingScheduleRightPlugin {
    private final static String REGION = "region"; //账龄区间
    private final static String AGESORT = "agesort"; //账龄排序

    private final static String CURRENCYFIELD = "currencyfor"; //原币
    private final static String CURRENCYLOCAL = "currencylocal"; //本位币
    private final static String AMOUNTBALFOR = "amountbalfor"; // 原币余额
    /**
     * Alias looked up in the final row meta to decide whether flexorgid can be taken from the org
     * name column.
     */
    private final static String COLKEY_ORG = "orgname";

    private final static String AMOUNTBAL = "amountbal"; //本位币余额
    private static final String COLKEY_BIZDATE = "bizDate";
    /**
     * Alias of the day-difference column; the bucket expressions in addUnDueColumns and
     * addOverDueColumns write diffday literally, so changing this value alone would break them.
     */
    private static final String COLKEY_DIFFDAY = "diffday";
    private final static String COLKEY_AMOUNTBAL = "amountbal"; // 本位币余额
    private final static String COLKEY_AMOUNTBALFOR = "amountbalfor"; // 原币余额

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {

        FilterInfo filterInfo = param.getFilter();
        DynamicObjectCollection accts = filterInfo.getDynamicObjectCollection("account");
        FilterItemInfo accountFilter = filterInfo.getFilterItem("accountFilter");
        // When an accountFilter item is present, the accounts handed to init are reloaded from
        // bd_accountview by the ids in its value, replacing those taken from the account filter.
        if (Objects.nonNull(accountFilter)){
            QFilter filter = new QFilter("id","in",accountFilter.getValue());
            accts = QueryServiceHelper.query("bd_accountview",
                    "id,masterid,longnumber",
                    filter.toArray(), null);
        }
        FilterItemInfo info = filterInfo.getFilterItem("agingrange");
        // The map is keyed by the strings "true" and "false"; queryRecord reads the "true" list as
        // overdue ranges and the "false" list as undue ranges.
        Map<String, JSONArray> agingRangeMap = (Map<String, JSONArray>) info.getValue();
        // Runs before any step that reads the inherited qParam, assistVOMap or due-range maps.
        init(param, accts, "gl_rpt_agingschedule");

        DataSet dsRcpBal = queryReciprocalBal(filterInfo);
        // Keeps only rows whose local currency is the one selected in the filter.
        dsRcpBal = dsRcpBal.filter("currencylocal = " + filterInfo.getLong("currencylocal"));
        dsRcpBal = queryRecord(dsRcpBal, agingRangeMap);

        // Detail rows get null vouchernumber and period, and bookeddate is copied to bookeddate1
        // and then removed, so their columns match those built by subTotalDataset and
        // totalDataset.
        DataSet record = dsRcpBal.addNullField(new String[]{"vouchernumber", "period"}).addField("bookeddate", "bookeddate1");
        record = record.removeFields(new String[]{"bookeddate"});

        // Subtotals are built from a copy taken before they join the record, so they only sum
        // detail rows.
        DataSet subTotalSet = subTotalDataset(record.copy());
        List<String> orderField = new ArrayList<>(4);
        // Sort keys are the reciprocal common assist fields of the account table, with the id
        // suffix added by comassistFieldAppendId.
        ComAssistTable comAssistTable = ComAssistTable.get(Long.valueOf(this.qParam.getAccountTable()));
        List<CommonAssist> rcpCommonAssists = comAssistTable.getRcpCommonAssists();
        for (CommonAssist rcpCommonAssist : rcpCommonAssists) {
            orderField.add(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()));
        }
        // Detail and subtotal rows are sorted by foreign currency, bucket first bound (agesort)
        // and age descending, then by the assist keys.
        record = record.union(subTotalSet).orderBy(new String[]{"currencyfor", "agesort", "age desc"}).orderBy(orderField.toArray(new String[0]));
        // Totals are computed after the union; totalDataset drops the subtotal rows through its
        // voucherid filter so their amounts are not counted twice.
        DataSet totalSet = totalDataset(record.copy());
        record = record.union(totalSet);

        Field[] fields = record.getRowMeta().getFields();
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals(COLKEY_ORG));
        // flexorgid takes the orgname value when that column exists and org display is on;
        // otherwise it is the first selected org id as a constant for every row.
        if (isShowOrgField && qParam.isShowOrg()) {
            record = record.addField(COLKEY_ORG, "flexorgid");
        } else {
            record = record.addField(qParam.getOrgs().get(0) + "", "flexorgid");
        }
        return record;
    }

    @Override
    protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
        // 此方法生成的数据结构与查询账龄明细的表结构类似
        List<ReciprocalScheme> schemes = buildReciprocalScheme(filterInfo);
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffDetail(schemes);
        Set<String> dsFields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // The filter is empty when no assist key applies, and then the simulated rows stay
        // unfiltered.
        StringBuilder filter = fileterDataSet(dsFields);

        if (filter.length() > 0) {
            ds = ds.filter(filter.toString());
        }
        return caculateDueDays(filterInfo,ds);
    }

    // 计算未到期天数以及含有未到期金额、已到期金额的列
    private DataSet caculateDueDays(FilterInfo filterInfo, DataSet ds){
        // 核算日期列
        Boolean bShowByExpireDate = filterInfo.getBoolean("showbyexpiredate");
        // The expiry date is cut to midnight so the day difference compares calendar dates, not
        // times of day.
        Date expireDate = filterInfo.getDate("expiredate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expireDate);
        // 设置为凌晨0点,
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        expireDate = calendar.getTime();

        String caulField = COLKEY_BIZDATE;
        // By default age is counted from the business date; with showbyexpiredate it is counted
        // from each row's expiredate.
        if (bShowByExpireDate) {
            caulField = "expiredate";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        InteTimeZone inteTimeZone = InteTimeZone.getSysTimeZone();
        // 设置时区
        sdf.setTimeZone(inteTimeZone.getTimeZone());
        String strDate = sdf.format(expireDate);
        // Both sides are converted to dates in the system time zone area, and the row's date is
        // reduced to its yyyy-MM-dd part, so diffday is a whole number of days; the code treats a
        // positive diffday as overdue and zero or negative as not yet due.
        String colVal = String.format("datedif(to_date(to_char(%s,'yyyy-MM-dd'),'yyyy-MM-dd','%s'),to_date('%s','yyyy-MM-dd','%s'),'D')",
                caulField, inteTimeZone.getTimeArea(), strDate, inteTimeZone.getTimeArea());
        DataSet dsRst =  ds.addField(colVal,COLKEY_DIFFDAY);

        String amountField = qParam.isSynCurrency()?COLKEY_AMOUNTBAL:COLKEY_AMOUNTBALFOR;
        if(qParam.isSynCurrency()){
            // A row with diffday 0 lands in unduetotal and one with diffday 1 in overduetotal, so
            // the two totals never both hold the same amount.
            dsRst = dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, amountField), "unduetotal");
            dsRst = dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, amountField), "overduetotal");
            dsRst = addOverDueColumns(dsRst, amountField, "");
            dsRst = addUnDueColumns(dsRst, amountField, "");
            dsRst = dsRst.addField(String.format("%s+%s", "unduetotal", "overduetotal"), "baltotal");
            // Rows whose amount is zero in both totals are removed.
            return dsRst.filter(String.format("%s!=0 or %s!=0", "unduetotal", "overduetotal"));

        }else{  //非同币需要计算本位币
            // Without currency sync, totals and buckets are built twice: unsuffixed from
            // amountbalfor and with the "local" suffix from amountbal.
            dsRst= dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY,COLKEY_AMOUNTBALFOR), "unduetotal");
            dsRst = dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY,COLKEY_AMOUNTBALFOR), "overduetotal");
            dsRst= dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY,COLKEY_AMOUNTBAL), "unduetotallocal");
            dsRst = dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY,COLKEY_AMOUNTBAL), "overduetotallocal");
            String colKey = "local";
            dsRst = addOverDueColumns(dsRst, amountField,"");
            dsRst = addOverDueColumns(dsRst, COLKEY_AMOUNTBAL,colKey);
            dsRst = addUnDueColumns(dsRst, amountField,"");
            dsRst = addUnDueColumns(dsRst, COLKEY_AMOUNTBAL,colKey);
            dsRst = dsRst.addField(String.format("%s+%s", "unduetotal", "overduetotal"), "baltotal");
            dsRst = dsRst.addField(String.format("%s+%s", "unduetotallocal", "overduetotallocal"), "localbaltotal");
            // A row is kept when any of the four totals is nonzero.
            return dsRst.filter(String.format("%s!=0 or %s!=0 or %s!=0 or %s!=0", "unduetotal", "overduetotal", "unduetotallocal", "overduetotallocal"));

        }
    }
    /**
     * For each undue range, adds a column named key plus colKey holding amountField when diffday
     * is in range, else 0; item1 is the upper bound and item2 the lower, with item2 0 meaning no
     * lower bound. Example: (-1,-30) gives diffday<=-1 and diffday>=-30, (-91,0) gives
     * diffday<=-91; null ranges are skipped.
     */
    private DataSet addUnDueColumns(DataSet dsRst,String amountField,String colKey){
        //add unDue
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : unDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null)  {
                continue;
            }
            if (range.item2 == 0) {
                dsRst =  dsRst.addField(String.format("case when diffday<=%s then %s else 0 end", range.item1,amountField),  colName+colKey);
            } else {
                dsRst = dsRst.addField(String.format("case when diffday<=%s and diffday>=%s then %s else 0 end", range.item1, range.item2,amountField), colName+colKey);
            }
        }
        return dsRst;
    }
    /**
     * Same as addUnDueColumns with bounds reversed: item1 is the lower bound and item2 the upper,
     * with item2 0 meaning open-ended. Example: (31,60) gives diffday>=31 and diffday<=60, (91,0)
     * gives diffday>=91; each column is evaluated on its own, so overlapping ranges both receive
     * the amount.
     */
    private DataSet addOverDueColumns(DataSet dsRst,String amountField,String colKey){
        //add overDue
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : overDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }
            if (range.item2 == 0) {
                dsRst = dsRst.addField( String.format("case when diffday>=%s then %s else 0 end", range.item1,amountField), colName+colKey);
            } else {
                dsRst = dsRst.addField( String.format("case when diffday>=%s and diffday<=%s then %s else 0 end", range.item1, range.item2,amountField), colName+colKey);
            }
        }
        return dsRst;
    }

    @Override
    protected StringBuilder fileterDataSet(Set<String> dsFields){
        StringBuilder filter = new StringBuilder();
        // All assist values selected across every assist key, merged into one set.
        Set<Long> assVal = this.assistVOMap.values().stream().flatMap((x) -> {
            return x.getAssValue().stream();
        }).collect(Collectors.toSet());
        // 是否选中小计
        boolean isSubtotal = assVal.size() == 0;
        for (Map.Entry<String, AssistVO> entry : this.assistVOMap.entrySet()) {
            String key = entry.getKey();
            if (dsFields.contains(key)) {
                if(isSubtotal){
                    if (filter.length() > 0){
                        filter.append(" or ");
                    }
                    filter.append(key).append(" is not null ");
                }else{
                    // With any value selected, the clauses are joined by AND: a key with values
                    // becomes an in-list and a key without values requires null. Example: A {1,2}
                    // and B {} gives "A in (1,2) and B is null"; keys not in dsFields are skipped.
                    if (filter.length() > 0){
                        filter.append(" and ");
                    }
                    Set<Long> assValue = this.assistVOMap.get(key).getAssValue();
                    if(dsFields.contains(key) && assValue.size() > 0){
                        filter.append(key).append(" in (").append(String.join(",",assValue.stream().map(String::valueOf).collect(Collectors.toSet()))).append(")");
                    }else{
                        filter.append(key).append(" is null ");
                    }
                }
            }
        }
        return filter;
    }

    private DataSet queryRecord(DataSet dt, Map<String, JSONArray> agingRangeMap) {
        // First select renames expiredate to deadlinedate and diffday to age and appends the
        // account table's assist fields.
        dt = dt.select(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), new String[]{"id,bizdate,voucherid,description,assgrp,currencyfor,currencylocal,expiredate deadlinedate,amountbalfor,amountbal, diffday age,biznum,accountid,orgname,bookeddate"}));
        // The second select repeats those column names and then opens the CASE that computes
        // agesort; the region CASE is appended after it.
        StringBuilder agesortCaseWhen = new StringBuilder("id,bizdate,voucherid,description,assgrp,currencyfor,currencylocal,deadlinedate,amountbalfor,amountbal,age,biznum,accountid,orgname,bookeddate, case");
        StringBuilder regionCaseWhen = new StringBuilder(", case");


        // Overdue ranges are added before undue ones, so their WHEN branches come first and win
        // when a CASE has overlapping branches.
        JSONArray list = agingRangeMap.get("true");
        StringBuilder filterStr = new StringBuilder();
        this.buildCaseWhen(list, agesortCaseWhen, false, true);
        this.buildCaseWhen(list, regionCaseWhen, true, true);
        this.buildFilter(list, filterStr, true);
        list = agingRangeMap.get("false");
        this.buildCaseWhen(list, agesortCaseWhen, false, false);
        this.buildCaseWhen(list, regionCaseWhen, true, false);
        this.buildFilter(list, filterStr, false);
        // 结束 case when 表达式
        agesortCaseWhen.append(" end as agesort ");
        regionCaseWhen.append(" end as region ");

        // Every clause starts with " or", so substring(3) strips the leading one; length above 3
        // means at least one clause exists. With no ranges on either side, nothing is filtered,
        // while ranges on only one side drop every row of the other side.
        if (filterStr.length() > 3) {
            dt = dt.filter(filterStr.substring(3));
        }

        String sb = agesortCaseWhen.append(regionCaseWhen).toString();
        dt = dt.select(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), new String[]{sb}));
        // rowtype 4 marks detail rows; subtotals use 5 and totals 6.
        dt = dt.addField("4","rowtype");
        return dt;
    }
    /**
     * Appends one WHEN per range: overdue (31,60) gives " when age >= 31 and age <= 60 then
     * '31-60'" for region and "then 31" for agesort; item2 0 drops the second bound and leaves
     * region as '31-'. Undue ranges reverse the comparisons.
     */
    private void buildCaseWhen(JSONArray list, StringBuilder caseWhen, boolean isRegion, boolean isOverDue) {
        if (list != null && list.size() > 0) {
            for (Object tuple : list) {
                Integer item1;
                Integer item2;
                JSONObject obj = (JSONObject)tuple;
                item1 = obj.getInteger("item1");
                item2 = obj.getInteger("item2");
                String region = item2 != 0 ? item2 + "" : "";
                region = "'" + item1 + "-" + region + "'";
                region = isRegion ? region : item1.toString();
                if (isOverDue) {
                    caseWhen.append(" when age >= ").append(item1);
                    if (item2 != 0) {
                        caseWhen.append(" and age <= ").append(item2);
                    }
                    caseWhen.append(" then ").append(region);
                } else {
                    caseWhen.append(" when age <= ").append(item1);
                    if (item2 != 0) {
                        caseWhen.append(" and age >= ").append(item2);
                    }
                    caseWhen.append(" then ").append(region);
                }
            }
        } else if (isOverDue) {
            caseWhen.append(" when age >= ").append(" 1 ");
            if (isRegion) {
                caseWhen.append(" then ").append("'0-'");
            } else {
                caseWhen.append(" then ").append("1");
            }
        } else {
            caseWhen.append(" when age <= ").append(" 0 ");
            if (isRegion) {
                caseWhen.append(" then ").append("'-0'");
            } else {
                caseWhen.append(" then ").append(" 0 ");
            }
        }

    }

    /**
     * Appends one " or ( ... ) " clause per range, using the same bounds as buildCaseWhen; a null
     * or empty list appends nothing.
     */
    private void buildFilter(JSONArray list, StringBuilder filterStr, boolean isOverDue) {
        if (list != null) {
            for (Object tuple : list) {
                Integer item1;
                Integer item2;
                JSONObject obj = (JSONObject)tuple;
                item1 = obj.getInteger("item1");
                item2 = obj.getInteger("item2");
                if (isOverDue) {
                    filterStr.append(" or ( age >= ").append(item1);
                    if (item2 != 0) {
                        filterStr.append(" and age <= ").append(item2);
                    }

                    filterStr.append(" ) ");
                } else {
                    filterStr.append(" or ( age <= ").append(item1);
                    if (item2 != 0) {
                        filterStr.append(" and age >= ").append(item2);
                    }

                    filterStr.append(" ) ");
                }
            }
        }

    }

    /**
     * Column order used by both subtotal and total rows; it mirrors the detail rows so the three
     * sets share the same columns for union.
     */
    private static String[] SELECTARRAY = new String[]{"id", "bizdate", "voucherid", "description", "assgrp", "currencyfor", "currencylocal", "deadlinedate", "amountbalfor", "amountbal", "age", "biznum", "accountid", "orgname", "agesort", "region"};

    private DataSet subTotalDataset(DataSet dataset) {
        // Groups by currency pair, bucket (agesort, region) and assist fields, summing both
        // balances.
        DataSet sum = dataset.select(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), new String[]{"amountbalfor", "amountbal", "currencyfor", "currencylocal", "agesort", "region"})).groupBy(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), new String[]{"currencyfor", "currencylocal", "agesort", "region"}).split(",")).sum("amountbalfor").sum("amountbal").finish();
        // Formatting the loaded label with "region+'" and "'" produces an expression that appends
        // the quoted subtotal label to the region text; the detail-only columns are null and
        // rowtype is 5.
        DataSet total = sum.addNullField(new String[]{"period", "bizdate", "bookeddate1", "voucherid", "assgrp", "deadlinedate", "vouchernumber", "id", "age","biznum", "accountid", "orgname"}).addField("5","rowtype").addField(String.format(ResManager.loadKDString("%1$s小计%2$s",
                "ReciprocalAgingDetailQueryRpt_0", "fi-gl-report",new Object[0]), "region+'", "'"),"description" );
        List<String> selColums = Arrays.stream(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), SELECTARRAY).split(",")).collect(Collectors.toList());
        selColums.addAll(Arrays.asList("rowtype", "vouchernumber", "period", "bookeddate1"));
        return total.select(selColums.toArray(new String[0]));
    }

    private DataSet totalDataset(DataSet dataset) {
        DataSet sum;
        if (this.qParam.isSynCurrency()) {
            // Keeps rows with a voucherid, which drops the subtotal rows (their voucherid is
            // null). With currency sync only local amounts are summed per local currency, and the
            // foreign columns are null.
            sum = dataset.filter("voucherid !=null").select(new String[]{"amountbal", "currencylocal"}).groupBy(new String[]{"currencylocal"}).sum("amountbal").finish();
            sum = sum.addNullField(new String[]{"currencyfor", "amountbalfor"});
        } else {
            // Without currency sync, totals are per foreign and local currency pair.
            sum = dataset.filter("voucherid !=null").select(new String[]{"amountbalfor", "amountbal", "currencyfor", "currencylocal"}).groupBy(new String[]{"currencyfor", "currencylocal"}).sum("amountbalfor").sum("amountbal").finish();
        }

        // Every detail, bucket and assist column is null; description is the quoted total label,
        // and rowtype is 6.
        DataSet total = sum.addNullField(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), new String[]{"period", "bizdate", "bookeddate1", "voucherid", "assgrp", "deadlinedate", "biznum", "vouchernumber", "id", "age", "agesort", "region", "biznum", "accountid", "orgname"}).split(",")).addField("6","rowtype").addField(String.format(ResManager.loadKDString("%1$s合计%2$s",
                "ReciprocalAgingDetailQueryRpt_1", "fi-gl-report",new Object[0]), "'", "'"),"description");
        List<String> selColums = Arrays.stream(CommonAssistUtil.appendComAssistField(true, this.qParam.getAccountTable(), SELECTARRAY).split(",")).collect(Collectors.toList());
        selColums.addAll(Arrays.asList("rowtype", "vouchernumber", "period", "bookeddate1"));
        return total.select(selColums.toArray(new String[0]));
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The orgname column is hidden unless showorg is set; the loop stops at the first orgname
        // column.
        boolean isShowOrg = this.getQueryParam().getFilter().getBoolean("showorg");
        for (AbstractReportColumn col : columns) {
            ReportColumn rptColumn = (ReportColumn) col;
            if ("orgname".equals(rptColumn.getFieldKey())) {
                if (!isShowOrg) {
                    rptColumn.setHide(true);
                }
                break;
            }
        }

        // With currency sync, foreign amount and currency are hidden and the local currency column
        // is shown.
        if (this.qParam.isSynCurrency()) {
            columns.forEach((c) -> {
                ReportColumn column = (ReportColumn) c;
                if ("amountbalfor".equals(((ReportColumn) c).getFieldKey()) || "currencyfor".equals(((ReportColumn) c).getFieldKey())) {
                    column.setHide(true);
                }

                if ("currencylocal".equals(((ReportColumn) c).getFieldKey())) {
                    column.setHide(false);
                }

            });
        }

        // A hidden bigint id column is appended before the helper adds the assist columns.
        ReportColumn orgnameColumn = new ReportColumn();
        orgnameColumn.setHide(true);
        orgnameColumn.setFieldKey("id");
        orgnameColumn.setFieldType("bigint");
        columns.add(orgnameColumn);
        return CommonAssistUtil.reportColumnsAppendComAssist(this.qParam.getAccountTable(), columns);
    }
}
