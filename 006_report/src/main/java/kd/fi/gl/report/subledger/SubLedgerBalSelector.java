/*
 * Selects gl_balance rows for the subsidiary ledger report and records where each needed column
 * sits in the result, so an OutPutFunction can read rows by position. Construction attaches a
 * SubLedgerBalFunction and then runs init. init builds the filters, then the select string
 * together with the parallel queryField name list, and finally the index fields looked up by name
 * in that list. Amount indexes are arrays with one slot per output type from the report query's
 * output index, so the begin, debit and other amount groups line up slot by slot. Subclasses
 * override initSel, initIndexes and initQFilters to read another table with the same layout.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerBalSelector implements ISelector {

    protected QueryParamRpt qpRpt;
    protected String selField;
    /**
     * Result column names in select order, with any "value alias" entry reduced to its alias.
     * Every index field is a position in this list, or -1 when the name is absent.
     */
    protected List<String> queryField;
    protected SubLedgerReportQuery reportQuery;
    protected OutPutFunction outPutFunction;
    protected QFilter[] qFilters;

    protected int orgIndex;
    protected List<Integer> comAssistIndexer;
    protected int accountIndex;
    protected int currencyIndex;
    protected int assgrpIndex;
    protected int measureunitIndex;
    protected int startPeriodIndex;
    protected int endPeriodIndex;
    /**
     * The six amount index arrays share one slot order, which comes from merge.
     */
    protected int[] beginIndexes;
    protected int[] endIndexes;
    protected int[] debitIndexes;
    protected int[] creditIndexes;
    protected int[] yearDebitIndexes;
    protected int[] yearCreditIndexes;

    /**
     * Assigns nothing, leaving a subclass to set the fields and run its own initialization.
     */
    SubLedgerBalSelector() {
    }

    public SubLedgerBalSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        qpRpt = reportQuery.getQueryParam();
        // Created before init, so the function is built while the filters, select string and
        // indexes are still unset.
        outPutFunction = new SubLedgerBalFunction(this);
        init();
    }

    /**
     * initSel must run before initIndexes because initSel is what fills queryField.
     */
    private void init() {
        qFilters = initQFilters();
        selField = initSel();
        initIndexes();
    }

    protected void initIndexes() {
        if (qpRpt.isShowRpt() || qpRpt.isShowOrg()) {
            orgIndex = queryField.indexOf("org");
        }
        comAssistIndexer = qpRpt.getCommonAssists().stream().map(ca -> queryField.indexOf(ca.key)).collect(Collectors.toList());
        accountIndex = queryField.indexOf("account");
        currencyIndex = queryField.indexOf("currency");
        if (qpRpt.isShowAssist()) {
            assgrpIndex = queryField.indexOf("assgrp");
        }
        measureunitIndex = queryField.indexOf("measureunit");
        startPeriodIndex = queryField.indexOf("period");
        endPeriodIndex = queryField.indexOf("endperiod");
        beginIndexes = setIndexes("begin");
        endIndexes = setIndexes("end");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");
    }


    /**
     * Returns one position per merged name, in merge order. A name that is not selected gives -1,
     * for example debitfor when foreign currency is not queried.
     */
    protected int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(16);
        for (String field : this.merge(flag)) {
            list.add(queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Crosses every comma-separated prefix with every output type. For prefix "debit" and types
     * "local,price" the result is debitlocal, debitqty.
     */
    protected List<String> merge(String prefix) {
        List<String> list = new ArrayList<>();
        String types = reportQuery.getOutPutIndex().getTypes();
        for (String pre : prefix.split(",")) {
            for (String suf : types.split(",")) {
                // price columns are derived from the quantity fields
                if (suf.equals("price")) {
                    list.add(pre + "qty");
                } else {
                    list.add(pre + suf);
                }
            }
        }
        return list;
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
    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null filter uses the construction-time filters. The query name carries the runtime
        // class, so subclasses that inherit this method get distinct names.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".balance", "gl_balance", selField, filter == null ? qFilters : filter, null);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int getOrgIndex() {
        return orgIndex;
    }

    /**
     * num is a position in qpRpt's common assist list, and a value outside that list's size
     * throws.
     */
    public int getComAssistIndex(int num) {
        return comAssistIndexer.get(num);
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    public int[] getBeginIndexes() {
        return beginIndexes;
    }

    public int[] getEndIndexes() {
        return endIndexes;
    }

    public int getStartPeriodIndex() {
        return startPeriodIndex;
    }

    public int getEndPeriodIndex() {
        return endPeriodIndex;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }

    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    /**
     * Replaces the function created in the constructor without recomputing any index.
     */
    public void setOutPutFunction(SubLedgerBalFunction outPutFunction) {
        this.outPutFunction = outPutFunction;
    }

    protected String initSel() {
        List<String> sel = new ArrayList<>(16);
        sel.add("account");
        if (qpRpt.isShowRpt() || qpRpt.isShowOrg()) {
            sel.add("org");
        }
        qpRpt.getCommonAssists().forEach(commonAssist -> sel.add(commonAssist.key));
        if (qpRpt.isQueryCurrency()) {
            sel.add("currency");
        }
        if (qpRpt.isShowAssist()) {
            sel.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            sel.add("measureunit");
        }
        // MulCurReportUtil adds the local amount fields according to the locale currency type,
        // ahead of the foreign and quantity groups.
        MulCurReportUtil.addBalanceAmountFields(sel, qpRpt.getLocaleCurType());

        if (qpRpt.isQueryCurrency()) {
            sel.add("beginfor");
            sel.add("endfor");
            sel.add("debitfor");
            sel.add("creditfor");
            sel.add("yeardebitfor");
            sel.add("yearcreditfor");
        }

        if (qpRpt.isShowQty()) {
            sel.add("beginqty");
            sel.add("endqty");
            sel.add("debitqty");
            sel.add("creditqty");
            sel.add("yeardebitqty");
            sel.add("yearcreditqty");
        }
        sel.add("period");
        // endperiod is selected only by this class's list, which is why initIndexes here can
        // resolve endPeriodIndex.
        sel.add("endperiod");

        queryField = sel.stream().map(x -> {
            return x.contains(" ") ? x.split(" ")[1] : x;
        }).collect(Collectors.toList());

        return sel.toString().replace("[", "").replace("]", "");
    }

    protected QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.addAll(qpRpt.getComAssistFiltersForBal());
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // balance rows still valid after the start period
        list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
        // from the first period of the end period's year up to the end period
        list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Dividing and then multiplying by GLUtil.TYPE_PERIOD_L drops the remainder of the end
        // period id to form the lower bound.
        list.add(new QFilter("period", ">=", qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // Accounts are narrowed only when the report query reports a selection; otherwise no
        // account filter is added.
        if (this.reportQuery.isSelectedAccount()) {
            list.add(new QFilter("account", "in", reportQuery.getAllQueryMids()));
        }
        // A currency filter is added only when neither isSynCurrency nor isAllCurrency is true.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return list.toArray(new QFilter[0]);
    }

}
