/*
 * Reads general-ledger balance rows for an OLAP sync in four ways: current-period balances through
 * the balance query executor, rows of gl_balance changed in a time window, rows of
 * gl_balance_dellog created in a time window, and rows for a year-to-date period range. All of
 * these share one column list, built from the dimension fields plus the four measure groups. The
 * delete query selects only the dimensions and then adds each measure as a field from the
 * expression "0", so its result has the same measure columns as the balance queries. Time windows
 * run from just after lastSyncTime up to and including syncTime.
 */
package kd.fi.gl.business.service.olap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.interfaces.service.olap.IOlapBalanceService;
import kd.fi.gl.util.GLUtil;

@SuppressWarnings("unused")
public class OlapBalanceServiceImpl implements IOlapBalanceService {

    private static final String BEGIN_PROP = "beginfor,beginlocal,beginqty";
    private static final String END_PROP   = "endfor,endlocal,endqty";
    private static final String YEAR_PROP  = "yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
    private static final String DCP_PROP   = "debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";

    private static final Log logger = LogFactory.getLog(OlapBalanceServiceImpl.class);

    /**
     * Dimensions come first, then the whole measure string as one final element, so the list holds
     * one entry per dimension plus one for all measures; callers join it with commas to get a flat
     * column list.
     */
    public List<String> buildSelectField() {
        List<String> selectFields = new ArrayList<>(getBalDims());
        selectFields.add(getBalMeasure());
        return selectFields;
    }

    /**
     * Joins the groups in the order begin, end, debit/credit, year, giving 18 column names in one
     * comma-separated string.
     */
    public String getBalMeasure() {
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add(BEGIN_PROP);
        selectFields.add(END_PROP);
        selectFields.add(DCP_PROP);
        selectFields.add(YEAR_PROP);
        return String.join(",", selectFields);
    }

    /**
     * Ten dimension columns. queryCurMonthBalance removes "period" and "endperiod" from this list
     * by value, so those names must stay identical to the literals used there.
     */
    public List<String> getBalDims() {
        List<String> selectFields = new ArrayList<>(1);
        selectFields.add("org");
        selectFields.add("booktype");
        selectFields.add("account");
        selectFields.add("period");
        selectFields.add("comassist1");
        selectFields.add("comassist2");
        selectFields.add("currency");
        selectFields.add("measureunit");
        selectFields.add("endperiod");
        selectFields.add("assgrp");
        return selectFields;
    }

    @Override
    public DataSet queryCurMonthBalance(long org, long bookType, long accountTable, long beginPeriod) {
        List<String> fields = buildSelectField();
        // The executor is given beginPeriod as both start and end period, and the period columns
        // are removed by name before the select string is built.
        fields.remove("period");
        fields.remove("endperiod");

        QueryParam param = new QueryParam();
        param.setOnlyLeafAcctBal(true);
        DataSet bal = BalanceQueryExecutor.getInstance().getBalance(String.join(", ", fields), new Long[]{org}, bookType, accountTable, beginPeriod, beginPeriod, param);
        return bal;
    }

    @Override
    public DataSet queryBalanceByTime(List<Long> orgs, Date syncTime, Date lastSyncTime) {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        // With an empty org list no org filter is added, so rows of all orgs in the window are
        // returned.
        if (!CollectionUtils.isEmpty(orgs)) {
            filterBuilder.add("org", "in", orgs);
        }
        // Strictly after lastSyncTime and up to syncTime inclusive, so two syncs that share a
        // boundary time do not both read a row stamped at that time.
        filterBuilder.add("modifytime", "<=", syncTime);
        filterBuilder.add("modifytime", ">", lastSyncTime);

        String balanceSel = String.join(",", buildSelectField()) + ", modifytime";
        return QueryServiceHelper.queryDataSet("OlapBalanceService#balance", "gl_balance", balanceSel, filterBuilder.toArray(new QFilter[0]), "");
    }

    @Override
    public DataSet queryDeleteBalanceByTime(List<Long> orgs, Date syncTime, Date lastSyncTime) {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        if (!CollectionUtils.isEmpty(orgs)) {
            filterBuilder.add("org", "in", orgs);
        }
        filterBuilder.add("createtime", "<=", syncTime);
        filterBuilder.add("createtime", ">", lastSyncTime);

        // Aliases createtime as modifytime, so deleted rows expose the same time column name as
        // queryBalanceByTime.
        String balanceSel = String.join(",", getBalDims()) + ", createtime modifytime";
        DataSet delBal = QueryServiceHelper.queryDataSet("OlapBalanceService#delBalance", "gl_balance_dellog", balanceSel, filterBuilder.toArray(new QFilter[0]), "");
        for (String measure : getBalMeasure().split(",")) {
            delBal = delBal.addBalanceField("0", measure.trim());
        }
        return delBal;
    }

    @Override
    public DataSet queryInitBalanceByPeriod(long org, long bookType, long beginPeriod, long endPeriod) {
        QFilterBuilder filterBuilder = new QFilterBuilder();
        filterBuilder.add("org", "=", org);
        filterBuilder.add("booktype", "=", bookType);
        filterBuilder.add("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", beginPeriod, new Long[] {org}));

        // periods from the start of the end period's year up to the end period
        filterBuilder.add("period", "<=", endPeriod);
        // Integer division followed by multiplication drops the part of endPeriod below
        // GLUtil.TYPE_PERIOD_L, rounding it down to a multiple of that constant.
        filterBuilder.add("period", ">=", endPeriod / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L);

        String balanceSel = String.join(",", buildSelectField());
        return QueryServiceHelper.queryDataSet("OlapBalanceService#initBalance", "gl_balance", balanceSel, filterBuilder.toArray(new QFilter[0]), "");

    }
}
