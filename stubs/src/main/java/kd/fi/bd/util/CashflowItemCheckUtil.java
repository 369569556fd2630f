// Stand-in for the platform type kd.fi.bd.util.CashflowItemCheckUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Whether cash flow items are used: init balances, vouchers, cash flow balances and logs of the store. */
public class CashflowItemCheckUtil {
    public static List<Long> getBookTypes() {
        List<Long> ids = new ArrayList<>();
        BdStore.all("bd_accountbookstype").forEach(t -> ids.add(BdStore.idOf(t.getPkValue())));
        return ids;
    }

    private static List<Long> usedIn(String entity, String itemField, Collection<Long> itemIds, Collection<?> orgIds,
            Collection<Long> bookTypes) {
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject obj : BdStore.all(entity)) {
            if (orgIds != null && !BdStore.idIn(BdStore.refId(obj, "org"), orgIds)) {
                continue;
            }
            if (bookTypes != null && !BdStore.idIn(BdStore.refId(obj, "booktype"), bookTypes)) {
                continue;
            }
            long item = BdStore.refId(obj, itemField);
            if (BdStore.idIn(item, itemIds)) {
                found.add(item);
            }
        }
        return new ArrayList<>(found);
    }

    private static List<Long> usedInVouchers(Collection<Long> itemIds, Collection<?> orgIds, Date from) {
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject v : BdStore.all("gl_voucher")) {
            if (orgIds != null && !BdStore.idIn(BdStore.refId(v, "org"), orgIds)) {
                continue;
            }
            if (from != null && v.getDate("bookeddate") != null && v.getDate("bookeddate").before(from)) {
                continue;
            }
            for (DynamicObject e : v.getDynamicObjectCollection("entries")) {
                for (String f : new String[] {"maincfitem", "suppcfitem"}) {
                    long item = BdStore.refId(e, f);
                    if (BdStore.idIn(item, itemIds)) {
                        found.add(item);
                    }
                }
            }
        }
        return new ArrayList<>(found);
    }

    public static List<Long> getExistInitCashflowByOrg(List<Long> itemIds, List<Long> bookTypes, List<Long> orgIds) {
        return usedIn("gl_initcashflow", "cfitem", itemIds, orgIds, bookTypes);
    }

    public static List<Long> getExistSaveVoucherByOrg(List<Long> itemIds, List<Long> orgIds) {
        return usedInVouchers(itemIds, orgIds, null);
    }

    public static List<Long> getExistCashflowByOrg(List<Long> itemIds, List<Long> orgIds) {
        return usedIn("gl_cashflow", "cfitem", itemIds, orgIds, null);
    }

    public static List<Long> getExistCashflowLogByOrg(List<Long> itemIds, List<Long> orgIds) {
        return usedIn("gl_cashflow_log", "cfitem", itemIds, orgIds, null);
    }

    private static List<Long> versionIds(long masterId) {
        List<Long> ids = new ArrayList<>();
        ids.add(masterId);
        for (DynamicObject item : BdStore.all("gl_cashflowitem")) {
            if (BdStore.idOf(item.get("masterid")) == masterId) {
                ids.add(BdStore.idOf(item.getPkValue()));
            }
        }
        return ids;
    }

    /** Whether the item (all its versions) is used by the org's data, from the date on when a date is given. */
    public static boolean existsBizOnOrg(long masterId, long orgId, Date date) {
        List<Long> ids = versionIds(masterId);
        List<Long> orgs = java.util.Collections.singletonList(orgId);
        return !usedInVouchers(ids, orgs, date).isEmpty() || !usedIn("gl_initcashflow", "cfitem", ids, orgs, null).isEmpty()
                || !usedIn("gl_cashflow", "cfitem", ids, orgs, null).isEmpty();
    }

    public static boolean existOnLaterPeriods(Long itemId, List<Object> orgIds, Date startDate) {
        DynamicObject item = BdStore.byId("gl_cashflowitem", itemId);
        long masterId = item == null ? itemId : BdStore.idOf(item.get("masterid"));
        return !usedInVouchers(versionIds(masterId == 0L ? itemId : masterId), orgIds, startDate).isEmpty();
    }
}
