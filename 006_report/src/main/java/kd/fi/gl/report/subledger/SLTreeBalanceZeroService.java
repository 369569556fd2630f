/*
 * Adjusts the account master ids shown in a subledger tree according to balances. filter decides
 * whether the balance rule applies and then either unions or intersects the caller's ids with the
 * accounts found. getBalanceZeroAccounts runs one SQL query returning the given accounts that have
 * a balance row with a nonzero end amount for the query's book type, orgs, account table,
 * dimensions, currency and end period. getZeroFilter builds that nonzero test.
 */
package kd.fi.gl.report.subledger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.enums.report.RptSearchType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

/**
 * 树形结构是否只显示余额表中的科目
 */
public class SLTreeBalanceZeroService {

    /**
     * Returns the subset of mids for which some matching book and balance row exists; the nested
     * EXISTS clauses tie the balance row to the book by org and book type, and to the account by
     * id.
     */
    static Set<Long> getBalanceZeroAccounts(MulOrgQPRpt queryParam, Set<Long> mids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.appendIn("select A.fid from t_bd_account A where A.fid", mids.toArray());
        sqlBuilder.append(" and exists ( ");
        sqlBuilder.append("SELECT 1 FROM t_bd_accountbooks bk where ");
        sqlBuilder.appendIn(" bk.fbookstypeid", queryParam.getBookType());
        sqlBuilder.appendIn(" and bk.forgid", queryParam.getAllEntityOrgs().toArray());
        sqlBuilder.append(" and exists ( ");
        sqlBuilder.append("SELECT 1 FROM t_gl_balance B where ");
        sqlBuilder.append(" B.forgid = bk.forgid");
        sqlBuilder.appendIn(" and B.forgid", queryParam.getAllEntityOrgs().toArray());
        sqlBuilder.appendIn(" and B.faccounttableid", queryParam.getAccountTable());
        sqlBuilder.append(" and B.fbooktypeid = bk.fbookstypeid ");

        List<QFilter> comAssistFilters = queryParam.getComAssistFiltersForBal();
        for (QFilter comAssistF : comAssistFilters) {
            // The column name is built from the filter property; a property "x" becomes "B.fxid",
            // restricted to the filter's values.
            sqlBuilder.appendIn(" and B.f" + comAssistF.getProperty() + "id",
                GLUtil.getValuesFromQFilterValue(comAssistF.getValue()).toArray());
        }
        // A currency of 0 means all currencies, so no currency condition is added.
        if (queryParam.getCurrency() != 0) {
            sqlBuilder.appendIn(" and B.fcurrencyid", queryParam.getCurrency());
        }
        // Together with the fperiodid condition below, this keeps balance rows that start at or
        // before the end period, with end periods from PeriodUtil's ">" lookup for the end period,
        // so each account contributes the row in force at that period.
        sqlBuilder.appendIn(" and B.fendperiodid",
            PeriodUtil.getAvailableEndPeriodIds(">", queryParam.getEndPeriod(), queryParam.getAllEntityOrgs().toArray(new Long[0])).toArray());
        sqlBuilder.append(" and B.fperiodid <= " + queryParam.getEndPeriod());
        // The OR terms are wrapped in parentheses so they do not escape the surrounding AND chain.
        sqlBuilder.append(String.format(" and (%s) and A.fid = B.faccountid))", getZeroFilter(queryParam)));
        // Collects the account ids into a set, so an account matched through several orgs appears
        // once.
        return DB.query(new DBRoute("fi"), sqlBuilder, resultSet -> {
            Set<Long> acctMids = new HashSet<>(32);
            while (resultSet.next()) {
                acctMids.add(resultSet.getLong("fid"));
            }
            return acctMids;
        });
    }

    /**
     * Builds the nonzero test on end balances. The local end column is fendlocal unless a
     * non-default local currency type has a config supplying another column. With currency and
     * quantity both shown, the result is " B.fendlocal != 0  or B.fendfor != 0  or B.fendqty != 0
     * ".
     */
    static String getZeroFilter(MulOrgQPRpt queryParam) {
        String endLocalKey = "fendlocal";
        String localeCurType = queryParam.getLocaleCurType();
        if (localeCurType != null && !"LocalCurrency".equals(localeCurType)) {
            LocalCurrencyConfigVO config = LocalCurrencyConfigService.getCurrencyConfig(localeCurType);
            if (config != null) {
                endLocalKey = config.getSqlBalanceFields(MCT.END);
            }
        }
        StringBuilder zeroFilter = new StringBuilder(" B.");
        zeroFilter.append(endLocalKey);
        zeroFilter.append(" != 0 ");
        if (queryParam.isQueryCurrency()) {
            zeroFilter.append(" or B.fendfor != 0 ");
        }
        if (queryParam.isShowSumQty()) {
            zeroFilter.append(" or B.fendqty != 0 ");
        }
        return zeroFilter.toString();
    }

    /**
     * The rule applies only when zero balances are hidden, profit and loss is not subtracted, the
     * search is not by date, and no voucher filter is set; otherwise oriMids is returned as given.
     */
    public static Set<Long> filter(MulOrgQPRpt queryParam, Set<Long> oriMids) {
        FilterInfo filterInfo = queryParam.getFilterInfo();
        if (queryParam.isNoZeroBalance() && !queryParam.isSubstractPL() && RptSearchType.of(filterInfo) != RptSearchType.byDate
            && filterInfo.getCommFilter("gl_voucher") == null) {
            // A copy is made, so the caller's set is never modified.
            oriMids = new HashSet<>(oriMids);
            Set<Long> selectedLeafChildMids = RptAccountServiceHelper.queryAccountMIdsByEOrg(queryParam, RptAccountServiceHelper.LEAF_FILTER);
            Set<Long> mids = SLTreeBalanceZeroService.getBalanceZeroAccounts(queryParam, selectedLeafChildMids);
            // When zero amounts are also hidden, accounts with balances are added to the ids;
            // otherwise the ids are cut down to accounts with balances.
            if (queryParam.isNoZeroAmount()) {
                oriMids.addAll(mids);
            } else {
                oriMids.retainAll(mids);
            }
            return oriMids;
        }
        return oriMids;
    }
}
