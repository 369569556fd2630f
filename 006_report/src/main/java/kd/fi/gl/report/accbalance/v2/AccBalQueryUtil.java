/*
 * Builds the shared query pieces for the account balance report: the base filter list over the
 * balance table, the sort keys for summary rows, a balance entity type with a second reference to
 * the account, and an iterator that turns data set rows into balance rows. getBalBaseFilters is
 * also used by AcctLevelTree.create, so changing it also changes which account numbers count as
 * used there.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;
import kd.fi.gl.util.GLUtil;

public class AccBalQueryUtil {

    /**
     * Name of the property that getBalEntity adds; ACCOUNT_M_NUM reads the account number through
     * it.
     */
    public static final String ACCOUNT_MID = "accountmid";

    public static final String ACCOUNT_M_NUM = "accountmid.number";

    /**
     * Wraps the data set without buffering: each next() pulls one row and maps it with
     * createRowFunc. The iterator shares the data set's cursor and can be walked only once. Once
     * the data set is exhausted, next() returns null instead of a row.
     */
    public static Iterator<IBalanceRow> createItr(DataSet dataSet, Function<Row, IBalanceRow> createRowFunc) {
        return new Iterator<IBalanceRow>() {

            @Override
            public boolean hasNext() {
                return dataSet.hasNext();
            }

            @Override
            public IBalanceRow next() {
                if (hasNext()) {
                    return createRowFunc.apply(dataSet.next());
                }
                return null;
            }
        };
    }

    public static List<QFilter> getBalBaseFilters(MulOrgQPRpt qpRpt, AccBalQueryContext context) {
        return getBalBaseFilters(qpRpt, context.getEntityOrgIdSet(), context.getAcctMids());
    }

    public static List<QFilter> getBalBaseFilters(MulOrgQPRpt qpRpt, Set<Long> orgIds, List<Long> acctMids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        // Keeps only balance records whose end period is among the ids that PeriodUtil reports as
        // later than the report's start period for these orgs.
        filters.add(new QFilter("endperiod", "in",
                PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), orgIds.toArray(new Long[0]))));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Integer division followed by multiplication rounds the end period down to a multiple of
        // GLUtil.TYPE_PERIOD_L, which gives the lower bound paired with the upper bound above.
        filters.add(new QFilter("period", ">=", 
                qpRpt.getEndPeriod() / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L)); // 过滤当年期初余额
        // A null or empty acctMids adds no account condition; AcctLevelTree.create relies on this
        // to scan every account.
        if (CollectionUtils.isNotEmpty(acctMids)) {
            filters.add(new QFilter("account", "in", acctMids));
        }
        // A single currency is filtered only when the report neither syncs currencies nor covers
        // all currencies.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        filters.addAll(qpRpt.getComAssistFiltersForBal());
        return filters;
    }

    /**
     * The account field always comes first, then currency, then org; each of the last two is added
     * only when the state chart shows it.
     */
    public static List<String> getSumFieldsOrderBys(StateChart st, String accountField) {
        List<String> orderBys = new ArrayList<>(12);
        orderBys.add(accountField);
        if (st.isShowCurrency()) {
            orderBys.add("currency");
        }
        if (st.isShowOrg()) {
            orderBys.add("org");
        }
        return orderBys;
    }

    public static MainEntityType getBalEntity(String balEntityId) {
        try {
            // Works on a clone so that the added property does not land on the type held in
            // EntityMetadataCache.
            MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType(balEntityId).clone();
            // The new property maps to column faccountid and uses the account property's
            // referenced type, with its key aliased to fid, so the account is exposed a second
            // time under accountmid.
            BasedataProp accountMidProp = new BasedataProp();
            accountMidProp.setAlias("faccountid");
            accountMidProp.setName(ACCOUNT_MID);
            IDataEntityType refAcctType = ((BasedataProp) balEntity.getProperty("account")).getComplexType();
            ((LongProp) refAcctType.getPrimaryKey()).setAlias("fid");
            accountMidProp.setComplexType(refAcctType);
            balEntity.addProperty(accountMidProp);
            return balEntity;
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True when any of the three non-zero filters or the report switch is on.
     */
    public static boolean needCollectWithDetail(MulOrgQPRpt param) {
        // 不零发生、不零余额、不零本年、报表开关
        return param.isNoZeroAmount() || param.isNoZeroBalance() || param.isNoZeroYearBal() || param.isShowRpt();
    }

}
