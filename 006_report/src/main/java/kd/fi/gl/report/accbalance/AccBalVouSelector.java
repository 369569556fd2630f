/*
 * Describes the voucher query that feeds the account balance collector: the selected fields with
 * their aliases, the filters, the column positions of those aliases, and the function that maps
 * each row to output. The constructor order matters. initQueryField must run first because every
 * index is a position in queryField, and the output function is created last, once everything it
 * reads is set. setQFilters lets a subclass replace the filters before getDataSet runs the query.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

//处理凭证
public class AccBalVouSelector implements ISelector {
    private AccBalReportQuery accBalQuery;
    private List<String> queryField;
    private String selectField;
    /**
     * Used by getDataSet when no filters are passed in, and may be replaced through setQFilters.
     */
    private QFilter[] qFilters;
    private OutPutFunction outPutFunction;
    private MulOrgQPRpt qpRpt;

    private int[] groupIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int orgIndex;
    private int periodIndex;
    private int entryDCIndex;
    private int accountIndex;

    public AccBalVouSelector(AccBalReportQuery accBalQuery) {
        this.accBalQuery = accBalQuery;
        qpRpt = accBalQuery.getQueryParam();
        initQueryField();
        initQFilters();
        initGroupIndexes();
        initIndexes();
        outPutFunction = new AccBalVouFunction(this);
    }

    private void initIndexes() {
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        orgIndex = queryField.indexOf("org");
        periodIndex = queryField.indexOf("period");
        entryDCIndex = queryField.indexOf("entrydc");
        accountIndex = queryField.indexOf("account");
    }

    /**
     * Builds an array parallel to the output amount columns for one side. Any name ending in qty
     * maps to the single qty column. Any other name uses its alias position, or -1 if that alias
     * was not selected.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>();
        for (String field : merge(flag)) {
            if (field.endsWith("qty")) {
                list.add(queryField.indexOf("qty"));
                continue;
            }
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Makes every prefix+type combination. With types "a,qty", merge("debit") gives debita and
     * debitqty.
     */
    private List<String> merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : accBalQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list;
    }


    private void initQFilters() {
        List<QFilter> list = new ArrayList<>();

        list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        DynamicObject curYearMinPeriod = GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod());
        // The lower bound is the first period of the start period's year rather than the start
        // period, so vouchers earlier in that year still reach the year-to-date columns.
        list.add(new QFilter("period", ">=", curYearMinPeriod.getPkValue()));
        list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));

        if (qpRpt.getMasterIdSet() != null) {
            //当前会计科目 + 关联的会计科目
            final Set<Object> mids = accBalQuery.getMasterIdMap().keySet().stream().collect(Collectors.toSet());
            if (!accBalQuery.getAllMasterIdMap().isEmpty()) {
                accBalQuery.getAllMasterIdMap().keySet().stream().forEach(x -> {
                    mids.add(x);
                });
            }
            list.add(new QFilter("entries.account.masterid", "in", mids));
        }
        // The currency filter applies only when a single currency is queried.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        // The reclassification subclass replaces this sourcetype filter.
        list.add(new QFilter("sourcetype", "=", "1"));
        // Common assist filters are written against voucher entries, so each key gets the
        // "entries." prefix.
        list.addAll(qpRpt.getComAssistFiltersForBill(key->"entries."+key));
        qFilters = list.toArray(new QFilter[0]);
    }

    private void initQueryField() {
        List<String> sels = new ArrayList<>();

        sels.add("entries.account.masterid account");
        if (qpRpt.isQueryCurrency()) {
            sels.add("entries.currency currency");
        }
        if(!qpRpt.getComAssistValsList().isEmpty()){
            qpRpt.getComAssistValsList().stream().forEach(x->{
                sels.add("entries." + x.t1 + ' ' + x.t1);
            });
        }

        //不按币别汇总需要org用于计算汇率
        if (qpRpt.isShowOrg() || qpRpt.isShowRpt() || qpRpt.isShowOrgTree()) {
            sels.add("org org");
        }
        if (qpRpt.isShowAssist()) {
            sels.add("entries.assgrp assgrp");
        }
        if (qpRpt.isShowQty()) {
            sels.add("entries.quantity qty");
            sels.add("entries.measureunit measureunit");
        }
        sels.add("period");
        sels.add("entries.entrydc entrydc");
        //借方金额 借方原币 贷方金额 贷方原币
        String mulcur = qpRpt.getFilterInfo().getString("mulcur");
        MulCurReportUtil.addVoucherAmountFields(sels,mulcur);

        if (qpRpt.isQueryCurrency()) {
            sels.add("entries.debitori debitfor");
            sels.add("entries.creditori creditfor");
        }

        // List.toString gives "[a, b]", so removing the brackets leaves the comma-separated select
        // clause "a, b".
        selectField = sels.toString().replace("[", "").replace("]", "");

        //获取最后字段为alias
        queryField = new ArrayList<>();
        // The alias is the second token: "entries.entrydc entrydc" gives entrydc, while a
        // one-token field such as "period" is its own alias.
        for (String sel : sels) {
            String[] split = sel.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                queryField.add(split[1]);
            }
        }
    }

    @Override
    public List<String> getQueryFields() {
        return queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return qFilters;
    }

    @Override
    public AccBalReportQuery getReportQuery() {
        return accBalQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filters) {
        // Null means use this selector's own filters.
        filters = filters == null ? qFilters : filters;
        DataSet vouDataSet = VoucherQueryUtils.queryDataSet(selectField, filters, null, -1);
        return vouDataSet;
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    /** 获取分组的索引 */
    private void initGroupIndexes(){
        List<Integer> list = new ArrayList<>(5);
        for(String groupByField : accBalQuery.getGroupByFields()){
            // Gives -1 when a group-by field was not selected.
            list.add(queryField.indexOf(groupByField));
        }
        groupIndexes = list.stream().mapToInt(x -> x).toArray();
    }

    public int[] getGroupIndexes() {
        return groupIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getEntryDCIndex() {
        return entryDCIndex;
    }

    public int getAccountIndex() { return accountIndex; }

    public int getOrgIndex() { return orgIndex; }

    /**
     * Must be called before getDataSet runs for the new filters to take effect.
     */
    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }
}
