// Stand-in for the platform type kd.bos.ext.fi.accountref.AccountRefUtils: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Account versions and account table switches over the store: accounts (bd_accountview: masterid, number,
 * accounttable, startdate, enddate), account books (gl_accountbook: org, bookstype, accounttable) and book
 * versions (gl_book_version: org, booktype, enableperiod, oldaccttab, accounttable).
 */
public class AccountRefUtils {
    public static final String ACCOUNT = "bd_accountview";
    public static final String ASSIST = "gl_assist";

    public static Date getEndDate() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31");
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersonKey(Long orgId, Long masterId, Long periodId) {
        return orgId + "_" + masterId + "_" + periodId;
    }

    /** True when the account version is not valid on the date (it ended on or before it, or starts after it). */
    public static boolean checkDate(DynamicObject account, Date date) {
        if (account == null || date == null) {
            return false;
        }
        Date start = account.getDate("startdate");
        Date end = account.getDate("enddate");
        return (end != null && !end.after(date)) || (start != null && start.after(date));
    }

    private static List<DynamicObject> versions(long orgId, long bookTypeId) {
        List<DynamicObject> vs = ORM.storeLoad(BookVersion.ENTITY,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        vs.sort((a, b) -> Long.compare(b.getLong("enableperiod.id"), a.getLong("enableperiod.id")));
        return vs;
    }

    private static long bookTable(long orgId, long bookTypeId) {
        List<DynamicObject> books = ORM.storeLoad(AccountBookInfo.ENTITY,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return books.isEmpty() ? 0L : books.get(0).getLong("accounttable.id");
    }

    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        List<DynamicObject> vs = versions(orgId, bookTypeId);
        if (vs.isEmpty()) {
            return bookTable(orgId, bookTypeId);
        }
        for (DynamicObject v : vs) {
            if (periodId >= v.getLong("enableperiod.id")) {
                return v.getLong("accounttable.id");
            }
        }
        return vs.get(vs.size() - 1).getLong("oldaccttab.id");
    }

    public static Long getCurDateAccountTableId(long orgId, long bookTypeId, Date date) {
        List<DynamicObject> vs = versions(orgId, bookTypeId);
        if (vs.isEmpty()) {
            return bookTable(orgId, bookTypeId);
        }
        for (DynamicObject v : vs) {
            DynamicObject period = ORM.storeGet("bd_period", v.getLong("enableperiod.id"));
            Date begin = period == null ? null : period.getDate("begindate");
            if (begin == null || !date.before(begin)) {
                return v.getLong("accounttable.id");
            }
        }
        return vs.get(vs.size() - 1).getLong("oldaccttab.id");
    }

    private static long periodTable(AccountVersionReplaceParam p) {
        if (p.getCurAccountTableId() != 0L) {
            return p.getCurAccountTableId();
        }
        long periodId = p.getPeriod() == null ? 0L : p.getPeriod().getLong("id");
        long bookTypeId = p.getBookTypeId();
        if (bookTypeId == 0L) {
            List<DynamicObject> books = ORM.storeLoad(AccountBookInfo.ENTITY, new QFilter[] {new QFilter("org", "=", p.getOrgId())});
            if (!books.isEmpty()) {
                bookTypeId = books.get(0).getLong("bookstype.id");
            }
        }
        return getCurPeriodAccountTableId(p.getOrgId(), bookTypeId, periodId);
    }

    private static Optional<DynamicObject> pick(List<DynamicObject> accounts, Date at) {
        return accounts.stream().filter(a -> at == null || !checkDate(a, at))
                .max((a, b) -> {
                    Date sa = a.getDate("startdate");
                    Date sb = b.getDate("startdate");
                    return sa == null ? (sb == null ? 0 : -1) : (sb == null ? 1 : sa.compareTo(sb));
                });
    }

    /** The account of the same master in the account table of the period, valid at the period's end. */
    public static DynamicObject getCurAccount(AccountVersionReplaceParam p) {
        Date at = p.getPeriod() == null ? null : p.getPeriod().getDate("enddate");
        List<DynamicObject> same = ORM.storeLoad(ACCOUNT, new QFilter[] {new QFilter("masterid", "=", p.getMasterId())});
        return pick(same, at).orElse(null);
    }

    /**
     * The current version of the account: same master id in the period's table, else the same number in that
     * table; valid at the period's end. Throws (error code "acct") when there is none.
     */
    public static DynamicObject getCurVersionAccount(AccountVersionReplaceParam p) {
        long table = periodTable(p);
        Date at = p.getPeriod() == null ? null : p.getPeriod().getDate("enddate");
        List<DynamicObject> cands = ORM.storeLoad(ACCOUNT,
                new QFilter[] {new QFilter("masterid", "=", p.getMasterId()), new QFilter("accounttable", "=", table)});
        Optional<DynamicObject> found = pick(cands, at);
        if (!found.isPresent()) {
            Optional<String> number = getAccountNumber(p);
            if (number.isPresent()) {
                cands = ORM.storeLoad(ACCOUNT,
                        new QFilter[] {new QFilter("number", "=", number.get()), new QFilter("accounttable", "=", table)});
                found = pick(cands, at);
            }
        }
        if (!found.isPresent()) {
            throw new KDBizException(new ErrorCode("acct", "no account %s in account table %s"),
                    getAccountNumber(p).orElse(String.valueOf(p.getMasterId())), table);
        }
        return found.get();
    }

    public static Optional<String> getAccountNumber(AccountVersionReplaceParam p) {
        if (p.getNumber() != null && !p.getNumber().isEmpty()) {
            return Optional.of(p.getNumber());
        }
        if (p.getAccount() != null && p.getAccount().getString("number") != null) {
            return Optional.of(p.getAccount().getString("number"));
        }
        return ORM.storeLoad(ACCOUNT, new QFilter[] {new QFilter("masterid", "=", p.getMasterId())}).stream()
                .map(a -> a.getString("number")).filter(n -> n != null).findFirst();
    }

    /** The mapping of the old table's accounts to the new table's accounts of the same number. */
    public static AccountTableRef getAccountTableRef(long orgId, long oldTableId, long newTableId) {
        return build(orgId, oldTableId, newTableId, null);
    }

    public static AccountTableRef getMasterAccountTableRef(long orgId, long oldTableId, long newTableId) {
        return build(orgId, oldTableId, newTableId, null);
    }

    public static AccountTableRef getMasterAccountTableRef(long orgId, long oldTableId, long newTableId, long[] masterIds) {
        Set<Long> masters = new HashSet<>();
        for (long m : masterIds) {
            masters.add(m);
        }
        return build(orgId, oldTableId, newTableId, masters);
    }

    private static AccountTableRef build(long orgId, long oldTableId, long newTableId, Set<Long> masters) {
        AccountTableRef ref = new AccountTableRef(orgId, oldTableId, newTableId);
        Map<String, DynamicObject> newByNumber = new HashMap<>();
        for (DynamicObject a : ORM.storeLoad(ACCOUNT, new QFilter[] {new QFilter("accounttable", "=", newTableId)})) {
            newByNumber.merge(String.valueOf(a.getString("number")), a, (x, y) -> x.getLong("id") >= y.getLong("id") ? x : y);
        }
        for (DynamicObject old : ORM.storeLoad(ACCOUNT, new QFilter[] {new QFilter("accounttable", "=", oldTableId)})) {
            if (masters != null && !masters.contains(old.getLong("masterid"))) {
                continue;
            }
            DynamicObject n = newByNumber.get(String.valueOf(old.getString("number")));
            if (n != null) {
                ref.addRef(old.getLong("id"), n.getLong("id"), null);
            }
        }
        return ref;
    }

    /** The master id, in the new table, of the account that the old table's account master maps to. */
    public static Long getNewAccountMasterId(Long orgId, Long newTableId, Long oldTableId, Long oldMasterId) {
        AccountTableRef ref = build(orgId, oldTableId, newTableId, new HashSet<>(Arrays.asList(oldMasterId)));
        for (Long newId : ref.getNewAccountIdSet()) {
            DynamicObject a = ORM.storeGet(ACCOUNT, newId);
            if (a != null) {
                return a.getLong("masterid");
            }
        }
        return oldMasterId;
    }

    public static DynamicObject createNewFlex() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(ASSIST).createInstance();
    }

    /**
     * The id of the stored assist group with exactly these values (as FlexService.saveFlexData finds the store's groups);
     * a new one is stored when none has them.
     */
    public static Long rebuildAssgrpId(Map<String, Object> values) {
        FlexEntireData data = new FlexEntireData();
        values.forEach((k, v) -> {
            if (v != null) {
                data.getFlexDatas().add(data.new FlexData(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            }
        });
        return FlexService.saveFlexData(null, data);
    }

    /**
     * Fits an assist group to the replacement account: values of dimensions the account no longer has are
     * dropped, the switch's default values fill dimensions that have none; the replaced group is remembered in
     * replaceMap under "org_master_period_oldGroupId".
     */
    public static void getAssgrpReplace(DynamicObject assgrp, DynamicObject account, long orgId, long masterId,
            Map<String, DynamicObject> replaceMap, AssGrpDefaultVal defaults, long periodId) {
        if (assgrp == null) {
            return;
        }
        Set<String> allowed = new HashSet<>();
        DynamicObject acct = account;
        if (acct != null) {
            for (DynamicObject row : acct.getDynamicObjectCollection("checkitementry")) {
                String flex = row.getString("asstactitem.flexfield");
                if (flex != null) {
                    allowed.add(flex);
                }
            }
        }
        String key = getVersonKey(orgId, masterId, periodId) + "_" + assgrp.getPkValue();
        List<String> names = new ArrayList<>(assgrp.getValues().keySet());
        for (String name : names) {
            if (!"id".equals(name) && !allowed.isEmpty() && !allowed.contains(name)) {
                assgrp.set(name, null);
            }
        }
        if (defaults != null) {
            defaults.getAssgrpRef().forEach((k, v) -> {
                if (assgrp.get(k) == null) {
                    assgrp.set(k, v);
                }
            });
        }
        if (replaceMap != null) {
            replaceMap.put(key, assgrp);
        }
    }
}
