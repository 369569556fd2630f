// Stand-in for the platform type kd.fi.bd.util.AccountVersionUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Account versions: each version of a 'bd_accountview' object holds startdate..enddate; the current one ends on 2999-12-31. */
public class AccountVersionUtil {
    public static final Set<String> CTRL_SHARE_STRATEGY = new HashSet<>(Arrays.asList("5", "6"));

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    public static Date getEndDate() {
        return date(2999, 12, 31);
    }

    public static Date getInitBeginDate() {
        return date(1900, 1, 1);
    }

    public static Map<Long, String> getOrgNameByIds(Collection<Long> orgIds) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject org : BdStore.where("bos_org", o -> BdStore.idIn(BdStore.idOf(o.getPkValue()), orgIds))) {
            names.put(BdStore.idOf(org.getPkValue()), org.getString("name"));
        }
        return names;
    }

    /** All the versions of one account: the ones sharing its master id (or number), optionally for one org. */
    public static DynamicObjectCollection listAccountFullVersion(long accountId, long masterId, String number, Long orgId,
            String selectFields) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject acc : BdStore.all("bd_accountview")) {
            boolean same = BdStore.idOf(acc.getPkValue()) == accountId
                    || (masterId != 0L && BdStore.idOf(acc.get("masterid")) == masterId)
                    || (masterId == 0L && number != null && number.equals(acc.getString("number")));
            if (same && (orgId == null || orgId == 0L || BdStore.refId(acc, "createorg") == orgId
                    || BdStore.refId(acc, "useorg") == orgId || (BdStore.refId(acc, "createorg") == 0L && BdStore.refId(acc, "useorg") == 0L))) {
                result.add(acc);
            }
        }
        return result;
    }

    /** The ids of the account versions of the master ids valid at any time between the two periods. */
    public static Set<Long> batchGetAvailableAccIds(Collection<Long> masterIds, Collection<Long> orgIds, long beginPeriodId,
            long endPeriodId, boolean onlyUsable) {
        DynamicObject begin = PeriodUtil.getPeriod(beginPeriodId, "begindate");
        DynamicObject end = PeriodUtil.getPeriod(endPeriodId, "enddate");
        Date from = begin == null ? getInitBeginDate() : begin.getDate("begindate");
        Date to = end == null ? getEndDate() : end.getDate("enddate");
        Set<Long> ids = new HashSet<>();
        for (DynamicObject acc : BdStore.all("bd_accountview")) {
            if (!BdStore.idIn(BdStore.idOf(acc.get("masterid")), masterIds)) {
                continue;
            }
            Date start = acc.getDate("startdate");
            Date stop = acc.getDate("enddate");
            boolean overlap = (start == null || !start.after(to)) && (stop == null || stop.after(from));
            if (overlap) {
                ids.add(BdStore.idOf(acc.getPkValue()));
            }
        }
        return ids;
    }
}
