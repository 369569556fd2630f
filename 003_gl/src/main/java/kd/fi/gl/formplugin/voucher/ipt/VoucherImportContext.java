/*
 * Caches lookups for one import batch so its vouchers do not query them row by row. getOrCreate
 * stores a single instance in ThreadCache under the class name, and init then fills it. init reads
 * orgs by number, every book type, the books of the found orgs with their open periods, and the
 * periods of those books' period types. Each step feeds the next, and it stops early when a step
 * finds nothing. The getters hand out the context's own maps, so callers read and change the
 * shared state directly.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;

/**
 * What one import batch looks up once for all its vouchers: orgs and book types by number, the
 * books of the orgs, their periods and open periods. Kept per thread for the batch.
 */
public class VoucherImportContext {

    /**
     * Key of the one context in ThreadCache; get returns null until getOrCreate has stored an
     * instance under it.
     */
    private static final String CACHE_KEY = VoucherImportContext.class.getName();

    /**
     * Org number to id, holding only numbers that matched a bos_org row.
     */
    private final Map<String, Long> orgNumberIdMap = new HashMap<>(8);
    private final Map<String, Long> bookTypeNumberIdMap = new HashMap<>(8);
    /**
     * Number and id of the book type whose id equals AccSysUtil.getMainBookTypeId(); stays null
     * when no book type row has that id.
     */
    private Tuple<String, Long> mainBookType;
    /**
     * Org id, then book type id, to book; a second book with the same org and type replaces the
     * first.
     */
    private final Map<Long, Map<Long, VoucherImportBookInfo>> bookInfoMap = new HashMap<>(8);
    /**
     * Period number, then period type id, to period; one number can exist under several period
     * types, so the inner key tells them apart.
     */
    private final Map<String, Map<Long, VoucherImportPeriodInfo>> periodNumberTypeInfoMap = new HashMap<>(16);
    /**
     * Period type to its periods, sorted by begin date once init has read them all.
     */
    private final Map<Long, List<VoucherImportPeriodInfo>> periodTypePeriodInfoMap = new HashMap<>(4);
    private final Map<Long, Date> periodIdEndDateMap = new HashMap<>(16);
    /**
     * Org id, then book type id, to the ids from GLUtil.getOpenPeriod, copied into a HashSet for
     * contains checks.
     */
    private final Map<Long, Map<Long, Set<Long>>> openedPeriodIdMap = new HashMap<>(8);

    public static VoucherImportContext get() {
        return ThreadCache.get(CACHE_KEY);
    }

    /**
     * Creates an empty context on the first call; init must still be called before the getters
     * return anything.
     */
    public static VoucherImportContext getOrCreate() {
        VoucherImportContext ctx = get();
        if (ctx == null) {
            ctx = new VoucherImportContext();
            ThreadCache.put(CACHE_KEY, ctx);
        }
        return ctx;
    }

    /**
     * Reads what the vouchers of the batch name: orgs by number, all book types, the orgs' books
     * with their periods and open periods.
     */
    public void init(VoucherImportDataCollection vouchers) {
        // Vouchers without an org number add null, and it is removed before the org query.
        Set<String> orgNumbers = new HashSet<>(8);
        for (VoucherImportInfo voucher : vouchers) {
            orgNumbers.add(voucher.getOrgNumber());
        }
        orgNumbers.remove(null);
        // With no org numbers the query is skipped, orgNumberIdMap stays empty, and init stops
        // after loading the book types.
        if (!orgNumbers.isEmpty()) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, number",
                    new QFilter("number", "in", orgNumbers).toArray())) {
                orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
            }
        }

        long mainBookTypeId = AccSysUtil.getMainBookTypeId();
        // Book types are read in full with no filter, and this happens even when no org was found.
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id, number", new QFilter[0])) {
            bookTypeNumberIdMap.put(bookType.getString("number"), bookType.getLong("id"));
            if (bookType.getLong("id") == mainBookTypeId) {
                mainBookType = new Tuple<>(bookType.getString("number"), mainBookTypeId);
            }
        }

        // No known org means no books or periods to load, so those maps stay empty.
        if (orgNumberIdMap.isEmpty()) {
            return;
        }
        Set<Long> periodTypeIds = new HashSet<>(4);
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook",
                "id, org, bookstype, basecurrency, basecurrency.number, periodtype, curperiod",
                new QFilter("org", "in", orgNumberIdMap.values()).toArray())) {
            long orgId = book.getLong("org");
            long bookTypeId = book.getLong("bookstype");
            long periodTypeId = book.getLong("periodtype");
            VoucherImportBookInfo bookInfo = new VoucherImportBookInfo(book.getLong("id"), orgId, bookTypeId,
                    book.getLong("basecurrency"), book.getString("basecurrency.number"), periodTypeId,
                    book.getLong("curperiod"));
            bookInfoMap.computeIfAbsent(orgId, k -> new HashMap<>(2)).put(bookTypeId, bookInfo);
            periodTypeIds.add(periodTypeId);
            // GLUtil.getOpenPeriod is called once per book row, so a batch with many orgs makes
            // that many calls.
            openedPeriodIdMap.computeIfAbsent(orgId, k -> new HashMap<>(2))
                    .put(bookTypeId, new HashSet<>(GLUtil.getOpenPeriod(orgId, bookTypeId)));
        }

        // No books means no period types, so the period maps stay empty.
        if (periodTypeIds.isEmpty()) {
            return;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period",
                "id, number, periodtype, begindate, enddate",
                new QFilter("periodtype", "in", periodTypeIds).toArray())) {
            VoucherImportPeriodInfo periodInfo = new VoucherImportPeriodInfo(period.getLong("id"),
                    period.getLong("periodtype"), period.getString("number"), period.getDate("begindate"),
                    period.getDate("enddate"));
            periodNumberTypeInfoMap.computeIfAbsent(periodInfo.getNumber(), k -> new HashMap<>(2))
                    .put(periodInfo.getPeriodTypeId(), periodInfo);
            periodTypePeriodInfoMap.computeIfAbsent(periodInfo.getPeriodTypeId(), k -> new ArrayList<>(24))
                    .add(periodInfo);
            periodIdEndDateMap.put(periodInfo.getId(), periodInfo.getEndDate());
        }
        // Periods of a type in time order, so a booked date finds the earliest matching period.
        for (List<VoucherImportPeriodInfo> periods : periodTypePeriodInfoMap.values()) {
            // nullsLast puts periods without a begin date after the dated ones. For example, begin
            // dates B, null and A with A before B sort as A, B, null.
            periods.sort(Comparator.comparing(VoucherImportPeriodInfo::getBeginDate,
                    Comparator.nullsLast(Comparator.naturalOrder())));
        }
    }

    /**
     * This getter and the ones below return the fields themselves, not copies.
     */
    public Map<String, Long> getOrgNumberIdMap() {
        return orgNumberIdMap;
    }

    public Map<String, Long> getBookTypeNumberIdMap() {
        return bookTypeNumberIdMap;
    }

    public Tuple<String, Long> getMainBookType() {
        return mainBookType;
    }

    public Map<Long, Map<Long, VoucherImportBookInfo>> getBookInfoMap() {
        return bookInfoMap;
    }

    public Map<String, Map<Long, VoucherImportPeriodInfo>> getPeriodNumberTypeInfoMap() {
        return periodNumberTypeInfoMap;
    }

    public Map<Long, List<VoucherImportPeriodInfo>> getPeriodTypePeriodInfoMap() {
        return periodTypePeriodInfoMap;
    }

    public Map<Long, Date> getPeriodIdEndDateMap() {
        return periodIdEndDateMap;
    }

    public Map<Long, Map<Long, Set<Long>>> getOpenedPeriodIdMap() {
        return openedPeriodIdMap;
    }
}
