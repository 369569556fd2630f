// Stand-in for the platform type kd.fi.bd.util.AccountUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Account ('bd_accountview') queries. An account version is valid from startdate (included) to enddate
 * (excluded); the current version ends on AccountVersionUtil.getEndDate().
 */
public class AccountUtils {
    public static final String ENTITY = "bd_accountview";

    private static QFilter orgFilter(Collection<Long> orgIds) {
        QFilter result = null;
        for (Long orgId : orgIds) {
            QFilter f = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
            result = result == null ? f : result.or(f);
        }
        return result;
    }

    public static QFilter getAccountDataFilter(long orgId, long accountTableId) {
        return getAccountDataFilter(Collections.singleton(orgId), accountTableId);
    }

    public static QFilter getAccountDataFilter(Collection<Long> orgIds, long accountTableId) {
        QFilter filter = new QFilter("accounttable", "=", accountTableId);
        QFilter orgs = orgFilter(orgIds);
        return orgs == null ? filter : filter.and(orgs);
    }

    public static QFilter getAccountDataFilter(long orgId, long accountTableId, List<QFilter> filters) {
        QFilter filter = getAccountDataFilter(orgId, accountTableId);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    filter = filter.and(f);
                }
            }
        }
        return filter;
    }

    private static QFilter[] accountFilters(Collection<Long> orgIds, long accountTableId, List<QFilter> filters, Date date) {
        List<QFilter> all = new ArrayList<>();
        all.add(getAccountDataFilter(orgIds, accountTableId));
        if (filters != null) {
            filters.stream().filter(f -> f != null).forEach(all::add);
        }
        if (date == null) {
            all.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        } else {
            all.add(new QFilter("startdate", "<=", date));
            all.add(new QFilter("enddate", ">", date));
        }
        return all.toArray(new QFilter[0]);
    }

    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, List<QFilter> filters) {
        return queryAccountDataSet(orgId, accountTableId, selectFields, filters, null);
    }

    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, List<QFilter> filters, Date date) {
        return queryAccountDataSet(Collections.singleton(orgId), accountTableId, selectFields, filters, date);
    }

    public static DataSet queryAccountDataSet(Set<Long> orgIds, long accountTableId, String selectFields, List<QFilter> filters, Date date) {
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#queryAccountDataSet", ENTITY, selectFields,
                accountFilters(orgIds, accountTableId, filters, date), null);
    }

    public static Set<Long> queryAccountIds(long orgId, long accountTableId, List<QFilter> filters) {
        return getAccountIdSet(orgId, accountTableId, null, filters);
    }

    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, Date date, List<QFilter> filters) {
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = queryAccountDataSet(orgId, accountTableId, "id", filters, date)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    public static Map<Long, DynamicObject> loadAccounts(long orgId, long accountTableId, boolean onlyLeaf, List<QFilter> filters,
            String... fields) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            all.addAll(filters);
        }
        if (onlyLeaf) {
            all.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        String select = fields == null || fields.length == 0 ? "id" : String.join(",", fields);
        if (!(',' + select.replace(" ", "") + ',').contains(",id,")) {
            select = "id," + select;
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject acc : QueryServiceHelper.query(ENTITY, select,
                accountFilters(Collections.singleton(orgId), accountTableId, all, null))) {
            result.put(acc.getLong("id"), acc);
        }
        return result;
    }

    private static Date periodEnd(long periodId) {
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        return period == null ? null : period.getDate("enddate");
    }

    /** Accounts of the org and table valid at the end of the period, limited to master ids and/or ids when given. */
    public static QFilter getBaseAcctFilter(long endPeriodId, long orgId, long accountTableId, Set<Long> masterIds, List<Long> accountIds) {
        QFilter filter = getAccountDataFilter(orgId, accountTableId);
        Date date = periodEnd(endPeriodId);
        if (date == null) {
            filter = filter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        } else {
            filter = filter.and(new QFilter("startdate", "<=", date)).and(new QFilter("enddate", ">", date));
        }
        if (masterIds != null && !masterIds.isEmpty()) {
            filter = filter.and(new QFilter("masterid", "in", masterIds));
        }
        if (accountIds != null && !accountIds.isEmpty()) {
            filter = filter.and(new QFilter("id", "in", accountIds));
        }
        return filter;
    }

    /** The leaf accounts (valid at the period end) below or equal to the given account numbers. */
    public static DataSet getAllLeafAcct(Set<String> numbers, long endPeriodId, long orgId, long accountTableId) {
        QFilter base = getBaseAcctFilter(endPeriodId, orgId, accountTableId, null, null);
        Set<Long> ids = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAllLeafAcct", ENTITY, "id,longnumber,isleaf",
                new QFilter[] {base}, null)) {
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                if (longNumber == null || !Boolean.TRUE.equals(row.getBoolean("isleaf"))) {
                    continue;
                }
                for (String part : longNumber.split("_")) {
                    if (numbers.contains(part)) {
                        ids.add(row.getLong("id"));
                        break;
                    }
                }
            }
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName() + "#getAllLeafAcct", ENTITY,
                "id,masterid,parent.id parent,parent.number pnum,number,level,isleaf,dc,isassist,isqty",
                new QFilter[] {new QFilter("id", "in", ids)}, null);
    }

    /** Account versions (table t_bd_account, alias a) of the orgs and table that overlap the dates, plus the extra SQL condition. */
    public static DataSet queryHistoryAcct(long orgId, long accountTableId, Date startDate, Date endDate, String selectFields,
            SqlBuilder extFilter) {
        return queryHistoryAcct(Collections.singletonList(orgId), accountTableId, startDate, endDate, selectFields, extFilter);
    }

    public static DataSet queryHistoryAcct(Collection<Long> orgIds, long accountTableId, Date startDate, Date endDate,
            String selectFields, SqlBuilder extFilter) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + selectFields + " from t_bd_account a where a.faccounttableid = ?", accountTableId);
        if (orgIds != null && !orgIds.isEmpty()) {
            sql.appendIn(" and a.fcreateorgid", new ArrayList<>(orgIds));
        }
        if (endDate != null) {
            sql.append(" and a.fstartdate <= ?", endDate);
        }
        if (startDate != null) {
            sql.append(" and a.fenddate > ?", startDate);
        }
        if (extFilter != null) {
            if (!extFilter.getSQL().trim().toLowerCase().matches("(and|or)\\b.*")) {
                sql.append(" and"); // a condition given without its "and"
            }
            sql.appendSqlBuilder(extFilter);
        }
        return DB.queryDataSet(AccountUtils.class.getName() + "#queryHistoryAcct", DBRoute.of("fi"), sql);
    }
}
