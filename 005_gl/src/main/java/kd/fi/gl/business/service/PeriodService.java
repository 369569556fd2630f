/*
 * Period lookups: ids of the earlier periods within the same block of ids that have balance rows
 * for an organization, book type and account. It also reads begin and end dates of one or several
 * bd_period records through cache-backed loads.
 */
package kd.fi.gl.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLConstants;

public class PeriodService {
    public static List<Long> getAvailablePeriodIds(Long orgId, Long bookTypeId, Long periodid, Long acctId) {
        List<Long> availablePeriodids = new ArrayList<>(12);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select p.fid from t_bd_period p where p.fid < ?", new Object[]{periodid});
        // Integer division then multiplication rounds periodid down to a multiple of
        // TYPE_PERIOD_L. With periodid = k·L + r the range is [k·L, periodid), so the given period
        // itself is excluded.
        sql.append(" and p.fid >= ? ", new Object[]{periodid.longValue() / GLConstants.TYPE_PERIOD_L.longValue() * GLConstants.TYPE_PERIOD_L.longValue()});
        // A period qualifies only if t_gl_balance has a row for this organization, book type and
        // account in that period.
        sql.append("and exists (select 1 from t_gl_balance where forgid = ? ", new Object[]{orgId});
        sql.append(" and fbooktypeid = ? ", new Object[]{bookTypeId});
        sql.append(" and fperiodid = p.fid ", new Object[0]);
        sql.append(" and faccountid = ? )", new Object[]{acctId});

        // The DataSet is closed by try-with-resources. The query has no ORDER BY, so list order
        // follows what the database returns.
        try (DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)) {
            for (Row row : ds) {
                availablePeriodids.add(row.getLong("fid"));
            }
        }
        return availablePeriodids;
    }

    public static Date getEndDate(long period) {
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate"
                , new QFilter("id", QCP.equals, period).toArray());
        return periodDO.getDate("enddate");
    }

    /**
     * Returns (begin date, end date) of the period, loading both fields in one cache lookup.
     */
    public static Tuple<Date, Date> getPeriodDate(long period) {
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period"
                , String.join(",", "begindate", "enddate")
                , new QFilter("id", QCP.equals, period).toArray());
        return new Tuple<>(periodDO.getDate("begindate"), periodDO.getDate("enddate"));
    }

    /**
     * The result is keyed by period id, and ids with no bd_period record are absent from the map.
     */
    public static Map<Long, Tuple<Date, Date>> getPeriodDates(List<Long> periodIds) {
        Map<Object, DynamicObject> periodDO = BusinessDataServiceHelper.loadFromCache("bd_period"
                , String.join(",", "begindate", "enddate")
                , new QFilter("id", QCP.in, periodIds).toArray());
        Map<Long, Tuple<Date, Date>> tupleMap = periodDO.values().stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), x -> new Tuple<>(x.getDate("begindate"), x.getDate("enddate"))));
        return tupleMap;
    }
}
