/*
 * Builds the gl_balance_log query for the subsidiary ledger balance and reuses the field and index
 * bookkeeping of SubLedgerBalSelector. The constructor builds the filters, attaches a
 * SubLedgerBalLogFunction, then builds the select list and resolves column positions. That order
 * matters because initIndexes reads the queryField list that initSel fills. Only debit and credit
 * amounts come from real columns; begin, end and year amounts are zero literals. The position of
 * the operation column is kept and exposed through getOperationIndex.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.MulCurReportUtil;

public class SubLedgerBalLogSelector extends SubLedgerBalSelector {

    /**
     * Position of the operation column in queryField. The column is always selected, so the value
     * is never -1 once the constructor has run.
     */
    private int operationIndex;

    public SubLedgerBalLogSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        qpRpt = reportQuery.getQueryParam();
        qFilters = initQFilters();
        // The function is created before initSelField runs, so at that point the select string,
        // queryField and indexes are still unset.
        outPutFunction = new SubLedgerBalLogFunction(this);
        initSelField();
    }

    protected int getOperationIndex() {
        return operationIndex;
    }


    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null filter falls back to the filters built at construction. The query name combines
        // the runtime class name with a log suffix.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".balance_log", "gl_balance_log", selField, filter == null ? qFilters : filter, null);
    }

    private void initSelField() {
        selField = initSel();
        initIndexes();
    }

    @Override
    protected final String initSel() {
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
        sel.add("operation");

        // the balance log only supplies debit/credit amounts; begin, end and year amounts are selected as 0
        sel.add("0 beginlocal");
        sel.add("0 endlocal");
        MulCurReportUtil.addBalanceLogAmountFields2(sel, qpRpt.getLocaleCurType());
        sel.add("0 yeardebitlocal");
        sel.add("0 yearcreditlocal");

        if (qpRpt.isQueryCurrency()) {
            sel.add("0 beginfor");
            sel.add("0 endfor");
            sel.add("debitfor");
            sel.add("creditfor");
            sel.add("0 yeardebitfor");
            sel.add("0 yearcreditfor");
        }

        if (qpRpt.isShowQty()) {
            sel.add("0 beginqty");
            sel.add("0 endqty");
            sel.add("debitqty");
            sel.add("creditqty");
            sel.add("0 yeardebitqty");
            sel.add("0 yearcreditqty");
        }
        sel.add("period");
        // Each entry is reduced to the name its result column carries, so "0 beginlocal" becomes
        // "beginlocal" and index lookups by name keep working.
        queryField = sel.stream().map(x -> {
            return x.contains(" ") ? x.split(" ")[1] : x;
        }).collect(Collectors.toList());
        // List.toString gives "[account, org, ...]", and stripping the brackets leaves the
        // comma-separated select clause.
        return sel.toString().replace("[", "").replace("]", "");
    }

    @Override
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
        operationIndex = queryField.indexOf("operation");
        measureunitIndex = queryField.indexOf("measureunit");
        startPeriodIndex = queryField.indexOf("period");
        // Only debit and credit positions are resolved here. The parent's begin, end and year
        // index arrays are not assigned by this class.
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
    }

    @Override
    protected final QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.addAll(qpRpt.getComAssistFiltersForBill(key -> key));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // Only log rows whose calculated flag is the character '0' are read.
        list.add(new QFilter("calculated", "=", '0'));
        // Every log row up to and including the start period qualifies, with no lower period
        // bound.
        list.add(new QFilter("period", "<=", qpRpt.getStartPeriod()));
        // The account filter is added unconditionally here, whereas the parent adds it only when
        // accounts are selected.
        list.add(new QFilter("account", "in", reportQuery.getAllQueryMids()));
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return list.toArray(new QFilter[0]);
    }

}
