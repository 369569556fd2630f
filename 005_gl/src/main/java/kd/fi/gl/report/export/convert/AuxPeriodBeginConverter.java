/*
 * Builds the opening-balance row (row type 1) of an auxiliary ledger export from one balance
 * dataset row, reading its lookups from the query parameter's custom map. Three helpers compare
 * the row's period range with the report's start period: getEndBalance picks the balance at the
 * start, getYearBalance picks the year's amount accumulated before it, and getCount picks the
 * entry count inside the report range. The account is resolved by master id, and the shared
 * account map is filled on a miss. A group key is then built so that detail and group rows for the
 * same org, flex values, account and currency can be matched to this row.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 *
 * 辅助核算期初行对象
 *
 */
public class AuxPeriodBeginConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    /**
     * This converter does not implement the context-based variant, which yields null; callers must
     * use the ReportQueryParam overload.
     */
    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
        // Every lookup comes from the custom parameter map, so a missing flex name list, period
        // map or query object makes the code below throw a NullPointerException.
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get(ContextKey.ORG_CURLOCAL_MAP);

        QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
                .get("acctMID2IDMap");
        List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam()
                .get(ContextKey.PERIOD_MAP);
        List<Object> groupKeys = new ArrayList<>(16);

        // 期初余额行
        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
        subsidiaryRow.setRowtype("1");
        subsidiaryRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));
        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);

        // Here the row's account column holds the master id. On a miss the helper must add that id
        // to the shared map, and the lookup is repeated because account must be non-null for the
        // getters that follow.
        SubsidiaryAccount account = acctMID2IDMap.get(row.getLong("account"));
        if (Objects.isNull(account)) {
            SubsiDiaryHelper.addAcctMID2IDMap(param, row, acctMID2IDMap, qpRpt);
            account = acctMID2IDMap.get(row.getLong("account"));
        }
        subsidiaryRow.setAccountId(account.getId());
        subsidiaryRow.setAccountMasterId(row.getLong("account"));
        subsidiaryRow.setAccountNumber(account.getNumber());
        subsidiaryRow.setAccountName(account.getName());
        groupKeys.add(account.getNumber());
        subsidiaryRow.setAccountDc(account.getDc());
        // The helpers rewrite key names (end to begin, and year removed), so the dataset needs
        // matching begin, debit and credit columns next to endlocal and yeardebitlocal.
        subsidiaryRow.setEndLocal(getEndBalance(row, "endlocal", qpRpt));
        // 本年
        subsidiaryRow.setYearDebitLocal(getYearBalance(row, "yeardebitlocal", qpRpt));
        subsidiaryRow.setYearCreditLocal(getYearBalance(row, "yearcreditlocal", qpRpt));

        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("org")));

        // Currency joins the group key only when the report queries by currency, as in
        // AuxVoucherConverter.
        if (qpRpt.isQueryCurrency()) {
            subsidiaryRow.setCurrencyId(row.getLong("currency"));
            groupKeys.add(row.getLong("currency"));
            // 外币余额
            subsidiaryRow.setEndFor(getEndBalance(row, "endfor", qpRpt));
            // 本年外币
            subsidiaryRow.setYearDebitFor(getYearBalance(row, "yeardebitfor", qpRpt));
            subsidiaryRow.setYearCreditFor(getYearBalance(row, "yearcreditfor", qpRpt));
        }

        if (qpRpt.isNoZeroAmount()) {
            subsidiaryRow.setCount(getCount(row, qpRpt));
        }

        // The opening row belongs to no real period, so its period id is 0. Its year is taken from
        // the start period, which periodMap must contain.
        subsidiaryRow.setPeriodId(0L);
        subsidiaryRow.setPeriodYear(periodMap.get(qpRpt.getStartPeriod()).getPeriodyear());
        subsidiaryRow.setVoucherDesc(ResManager.loadKDString("期初余额", "ReportRowType_0", "fi-gl-common"));

        // A null element becomes an extra underscore: org 100, flex values null and 7, and account
        // 1001 give 100___7_1001.
        subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));
        return subsidiaryRow;
    }

    /**
     * Returns the year amount minus the start period's own amount. Example: the row's period
     * equals the start period, its end period is later, the year debit is 500 and the period debit
     * is 120, so the result is 380.
     */
    private BigDecimal getYearBalance(Row row, String yearBalanceKey, QueryParamRpt qpRpt) {
        BigDecimal tempBalance = BigDecimal.ZERO;
        BigDecimal tempYearBalance = BigDecimal.ZERO;

        if (row.getLong("period").longValue() == qpRpt.getStartPeriod()) {// 开始期间=期间
            tempBalance = row.getBigDecimal(yearBalanceKey.replace("year", ""));// 本期借贷
        }

        // Integer division truncates the start period down to a multiple of YEAR_PERIOD_L. The
        // condition below then admits only rows whose period is above that boundary and no later
        // than the start period.
        long yearFlag = qpRpt.getStartPeriod() / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;
        if (row.getLong("endperiod") > qpRpt.getStartPeriod() && row.getLong("period") <= qpRpt.getStartPeriod()
                && row.getLong("period") > yearFlag) {// 期末期间>开始期间，且期间在本年内
            tempYearBalance = row.getBigDecimal(yearBalanceKey);// 本年借贷
        }
        return tempYearBalance.subtract(tempBalance);
    }

    /**
     * A row whose period is the start period supplies its begin column (endlocal is read as
     * beginlocal). A row that began earlier and extends past the start supplies its end column.
     * Any other row contributes zero.
     */
    private BigDecimal getEndBalance(Row row, String balanceKey, QueryParamRpt qpRpt) {
        if (row.getLong("period").longValue() == qpRpt.getStartPeriod()) {// 开始期间=期间
            // 开始期间=期间，使用期初余额，否则使用期末
            return row.getBigDecimal(balanceKey.replace("end", "begin"));
        } else if (row.getLong("period") < qpRpt.getStartPeriod() && row.getLong("endperiod") > qpRpt.getStartPeriod()) {
            return row.getBigDecimal(balanceKey);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Counts only rows whose period lies within the report range, both ends inclusive; other rows
     * count as 0.
     */
    private Long getCount(Row row, QueryParamRpt qpRpt) {
        if (qpRpt.getStartPeriod() <= row.getLong("period") && row.getLong("period") <= qpRpt.getEndPeriod()) {
            return row.getLong("count");
        }
        return 0L;
    }
}
