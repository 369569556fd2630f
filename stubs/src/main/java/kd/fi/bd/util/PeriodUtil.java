// Stand-in for the platform type kd.fi.bd.util.PeriodUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Period helpers over the 'bd_period' objects of the store (fields id, number, name, periodtype,
 * periodyear, periodnumber, begindate, enddate, isadjustperiod). A period id is
 * type * TYPE_PERIOD_L + year * YEAR_PERIOD_L + number; MAX_PERIOD is the open end period of balances.
 */
public class PeriodUtil {
    public static final long TYPE_PERIOD_L = 100000000L;
    public static final long YEAR_PERIOD_L = 10000L;
    public static final long MAX_PERIOD = 99999999999L;
    private static final String ENTITY = "bd_period";

    private static List<DynamicObject> periodsOfType(long typeId) {
        return BdStore.where(ENTITY, p -> BdStore.refId(p, "periodtype") == typeId).stream()
                .sorted(Comparator.comparingLong(p -> BdStore.idOf(p.getPkValue())))
                .collect(Collectors.toList());
    }

    private static boolean compare(long value, String compare, long to) {
        switch (compare == null ? "=" : compare.trim()) {
            case ">":
                return value > to;
            case ">=":
                return value >= to;
            case "<":
                return value < to;
            case "<=":
                return value <= to;
            case "!=":
            case "<>":
                return value != to;
            default:
                return value == to;
        }
    }

    public static DynamicObject getPeriod(long periodId, String selectFields) {
        return BdStore.byId(ENTITY, periodId);
    }

    public static DynamicObject getPeriodByPeriodId(long periodId, String selectFields) {
        return getPeriod(periodId, selectFields);
    }

    public static long getTypeid(long periodId) {
        DynamicObject period = getPeriod(periodId, "periodtype");
        return period != null ? BdStore.refId(period, "periodtype") : periodId / TYPE_PERIOD_L;
    }

    public static long retainPeriodType(Long periodId) {
        return periodId / TYPE_PERIOD_L * TYPE_PERIOD_L;
    }

    public static long getYear(long periodId) {
        DynamicObject period = getPeriod(periodId, "periodyear");
        return period != null ? period.getInt("periodyear") : periodId / YEAR_PERIOD_L % YEAR_PERIOD_L;
    }

    public static long getPeriodNumber(long periodId) {
        DynamicObject period = getPeriod(periodId, "periodnumber");
        return period != null ? period.getInt("periodnumber") : periodId % YEAR_PERIOD_L;
    }

    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return getPeriodByDate(date, periodTypeId, false);
    }

    public static DynamicObject getPeriodByDate(Date date, Long periodTypeId, boolean includeAdjust) {
        DynamicObjectCollection found = getPeriodByDate(date, "id", periodTypeId == null ? 0L : periodTypeId, includeAdjust);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId, boolean includeAdjust) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject p : periodsOfType(periodTypeId)) {
            if ((includeAdjust || !p.getBoolean("isadjustperiod"))
                    && BdStore.inDateRange(date, p.getDate("begindate"), p.getDate("enddate"))) {
                result.add(p);
            }
        }
        return result;
    }

    /** The period ids of the same type that compare with the given one, in id order. */
    public static List<Long> getPeriodIds(String compare, long periodId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject p : periodsOfType(getTypeid(periodId))) {
            long id = BdStore.idOf(p.getPkValue());
            if (compare(id, compare, periodId)) {
                ids.add(id);
            }
        }
        if (compare.startsWith(">")) {
            ids.add(MAX_PERIOD); // the open end of a balance or cash flow row, past every period
        }
        return ids;
    }

    /** The period ids of the same type from the begin period to the end period, both included. */
    public static List<Long> getPeriodIds(long beginPeriodId, long endPeriodId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject p : periodsOfType(getTypeid(beginPeriodId))) {
            long id = BdStore.idOf(p.getPkValue());
            if (id >= beginPeriodId && id <= endPeriodId) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The end period ids a balance row can have past the given period: later periods plus MAX_PERIOD. */
    public static List<Long> getAvailableEndPeriodIds(String compare, long periodId, Long[] orgIds) {
        return getPeriodIds(compare, periodId);
    }

    public static List<Long> getAcctBalEndPeriodIds(String compare, long periodId, Long[] orgIds) {
        return getAvailableEndPeriodIds(compare, periodId, orgIds);
    }

    public static List<Long> getAcctBalEndPeriodIdsInRealTime(String compare, long periodId, Long[] orgIds) {
        return getAvailableEndPeriodIds(compare, periodId, orgIds);
    }

    public static List<Long> getCashflowAvailableEndPeriodIds(String compare, long periodId, Long[] orgIds) {
        return getAvailableEndPeriodIds(compare, periodId, orgIds);
    }

    public static DynamicObject getCurYearMinPeriod(long periodId) {
        long year = getYear(periodId);
        return periodsOfType(getTypeid(periodId)).stream().filter(p -> p.getInt("periodyear") == year)
                .findFirst().orElse(getPeriod(periodId, "id"));
    }

    public static DynamicObject getNextPeriod(Long periodId, boolean includeAdjust) {
        for (DynamicObject p : periodsOfType(getTypeid(periodId))) {
            if (BdStore.idOf(p.getPkValue()) > periodId && (includeAdjust || !p.getBoolean("isadjustperiod"))) {
                return p;
            }
        }
        return null;
    }
}
