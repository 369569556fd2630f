/*
 * Reads the same initial-balance table as its parent, narrowed to profit-and-loss leaf accounts
 * and to orgs for which the context reports a profit account. It wraps each row as a
 * StreamPLProfitInitBalRow. It keeps the parent's getDs and overrides the column and filter
 * building.
 */
package kd.fi.gl.report.accbalance.v2.ds.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;
import kd.fi.gl.report.accbalance.v2.AcctLevelTree;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.report.accbalance.v2.model.StreamPLProfitInitBalRow;

/**
 * 损益科目结转的期初数
 * 
 *
 */
public class PLProfitInitBalanceDS extends PLInitBalanceDS {
    private static final String ACCOUNT_MID = "account.masterid";

    public static PLProfitInitBalanceDS getInstance() {
        return new PLProfitInitBalanceDS();
    }

    @Override
    public Iterator<IBalanceRow> getData() {
        AccBalQueryContext context = AccBalQueryContext.getCurrent();
        DataSet plInitBal = getDs(context);
        // The org index is valid only because the getSelectFields override always selects org.
        int orgIndex = plInitBal.getRowMeta().getFieldIndex("org");
        plInitBal = plInitBal.filter(new FilterFunction() {
            private static final long serialVersionUID = -88769106449828128L;

            @Override
            public boolean test(Row row) {
                // Filters in memory after the query, dropping rows of orgs where hasProfitAcct is
                // false.
                return context.hasProfitAcct(row.getLong(orgIndex));
            }
        });
        return AccBalQueryUtil.createItr(plInitBal, row -> new StreamPLProfitInitBalRow(row, context));
    }

    @Override
    protected List<String> getSelectFields(MulOrgQPRpt queryParam, StateChart stateChart) {
        // The set stops org from being selected twice when the parent already added it. Column
        // order is not kept, so rows must be read by name.
        Set<String> fields = new HashSet<>(super.getSelectFields(queryParam, stateChart));
        fields.add("org");
        return new ArrayList<>(fields);
    }

    @Override
    protected List<QFilter> getFilters(MulOrgQPRpt qpRpt, List<Long> orgIds, List<Long> acctMids) {
        List<QFilter> filters = super.getFilters(qpRpt, orgIds, acctMids);
        // 科目masterid过滤替换为损益类末级科目id过滤
        filters.removeIf(filter -> ACCOUNT_MID.equals(filter.getProperty()));
        // Replaces the parent's account master id filter with the leaf account ids of an account
        // tree built with pltype != '0'.
        QFilter plTypeFilter = new QFilter("pltype", "!=", '0');
        Set<Long> plAcctLeafIds = AcctLevelTree.create(qpRpt, plTypeFilter).getLeafIds();
        filters.add(new QFilter("account", "in", plAcctLeafIds));
        return filters;
    }

}
