// Stand-in for the platform type kd.bos.servicehelper.basedata.BaseDataServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Base data over the store: use ranges (see BaseDataUse), control views, exchange rates, accounting info. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return BaseDataUse.filter(entity, Collections.singletonList(orgId == null ? 0L : orgId));
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        return BaseDataUse.filter(entity, orgIds == null ? new ArrayList<>() : orgIds);
    }

    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        filters.add(getBaseDataFilter(entity, orgId));
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    /** Base data the org may use, of the versions valid on the date (when the objects carry start/end dates). */
    public static DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields, Date date) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        filters.add(getBaseDataFilter(entity, orgId));
        if (date != null) {
            List<Object> valid = new ArrayList<>();
            for (DynamicObject o : ORM.storeLoad(entity, new QFilter[0])) {
                Date start = o.getDate("startdate");
                Date end = o.getDate("enddate");
                if ((start == null || !start.after(date)) && (end == null || end.after(date))) {
                    valid.add(o.getPkValue());
                }
            }
            filters.add(new QFilter("id", "in", valid));
        }
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    /** The org view that controls the entity (bd_bdctrlstrtgy: bdentity, ctrlview), or null. */
    public static DynamicObject getCtrlview(String entity) {
        for (DynamicObject s : ORM.storeLoad("bd_bdctrlstrtgy", new QFilter[0])) {
            Object bd = s.get("bdentity");
            String name = bd instanceof DynamicObject ? ((DynamicObject) bd).getString("number") : String.valueOf(bd);
            if (entity.equals(name)) {
                return s.getDynamicObject("ctrlview");
            }
        }
        return null;
    }

    /** Base currency and exchange rate table of the org's main account book. */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        List<DynamicObject> books = ORM.storeLoad("gl_accountbook", new QFilter[] {new QFilter("org", "=", orgId)});
        DynamicObject book = null;
        for (DynamicObject b : books) {
            if (book == null || "1".equals(b.getString("bookstype.accounttype"))) {
                book = b;
            }
        }
        if (book != null) {
            info.put("baseCurrencyID", book.getLong("basecurrency.id"));
            info.put("exchangeRateTableID", book.getLong("exratetable.id"));
        }
        return info;
    }

    /** The rate from the original to the local currency in a rate table, effective on the date (bd_exrate_tree). */
    public static BigDecimal getExchangeRate(long exrateTableId, long oriCurrencyId, long localCurrencyId, Date date) {
        if (oriCurrencyId == localCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject direct = latest(exrateTableId, oriCurrencyId, localCurrencyId, date);
        if (direct != null) {
            return direct.getBigDecimal("excval");
        }
        DynamicObject reverse = latest(exrateTableId, localCurrencyId, oriCurrencyId, date);
        if (reverse != null && reverse.getBigDecimal("excval").signum() != 0) {
            return BigDecimal.ONE.divide(reverse.getBigDecimal("excval"), 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    private static DynamicObject latest(long table, long cur, long orgCur, Date date) {
        DynamicObject best = null;
        for (DynamicObject r : ORM.storeLoad("bd_exrate_tree", new QFilter[] {new QFilter("exctable", "=", table),
                new QFilter("cur", "=", cur), new QFilter("orgcur", "=", orgCur)})) {
            Date eff = r.getDate("effectdate");
            if (date != null && eff != null && eff.after(date)) {
                continue;
            }
            if (best == null || (eff != null && best.getDate("effectdate") != null && eff.after(best.getDate("effectdate")))) {
                best = r;
            }
        }
        return best;
    }

    /** Use ranges are computed on each call here, so there is nothing to refresh. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        BaseDataUse.usableIds(entity, orgIds);
    }
}
