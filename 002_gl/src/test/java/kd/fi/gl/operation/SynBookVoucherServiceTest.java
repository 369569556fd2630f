/*
 * Checks the voucher sync operation between the account books of one org. setUp fills the
 * in-memory store with an org, books 100 and 200 of book types 9 and 10, a May period, a voucher
 * type, and cash and revenue accounts. It also adds one enabled rule that syncs book type 9 into
 * book type 10 with target status A. Two vouchers sit in book 100, voucher 1 with status C and
 * voucher 2 with status A, each with 100 on the cash debit and 100 on the revenue credit. Each
 * test registers SynBookVoucherService under syncbookvoucher and reads back the stored vouchers,
 * relations and messages.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SynBookVoucherServiceTest {
    /**
     * PLAIN keeps the platform's own voucher metadata so tearDown can restore it after setUp
     * registers TYPE in its place.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final BillEntityType TYPE = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
    static {
        // Declares the entries collection so vouchers built on TYPE can hold gl_voucherentry rows.
        TYPE.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
    }

    /**
     * Sets the id before the other fields and returns the object built here, not the result of
     * storeSave.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        ORM.storeSave(o);
        return o;
    }

    private static DynamicObject get(String entity, long id) {
        // Builders use this lookup so that references point to the objects already in the store.
        return ORM.storeGet(entity, id);
    }

    /**
     * Every book shares org 1, currency 1, period type 3, chart 77 and current period 202405; only
     * its id and book type differ.
     */
    private static void book(long id, long bookType) {
        stored("gl_accountbook", id, "org", get("bos_org", 1L), "bookstype", get("bd_accountbookstype", bookType),
                "basecurrency", get("bd_currency", 1L), "periodtype", get("bd_periodtype", 3L),
                "accounttable", get("bd_accounttable", 77L), "curperiod", get("bd_period", 202405L), "enable", true);
    }

    private static void voucher(long id, String status) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("org", get("bos_org", 1L));
        v.set("book", get("gl_accountbook", 100L));
        v.set("booktype", get("bd_accountbookstype", 9L));
        v.set("period", get("bd_period", 202405L));
        v.set("vouchertype", get("gl_vouchertype", 5L));
        v.set("localcur", get("bd_currency", 1L));
        // The bill number is the id prefixed with "000", so voucher 1 is "0001".
        v.set("billno", "000" + id);
        v.set("billstatus", status);
        v.set("sourcetype", "0");
        // new Date(124, 4, 20) uses the deprecated years-since-1900, zero-based-month form, which
        // gives 20 May 2024, inside period 202405.
        v.set("bookeddate", new Date(124, 4, 20));
        v.set("bizdate", new Date(124, 4, 20));
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        // Entry ids are id * 10 + seq, so voucher 1 gets entries 11 and 12, the same ids the raw
        // t_gl_voucherentry rows below use for voucher 1.
        entries.add(entry(id * 10 + 1, 1, 1001L, "1"));
        entries.add(entry(id * 10 + 2, 2, 6001L, "-1"));
        ORM.storeSave(v);
    }

    private static DynamicObject entry(long id, int seq, long account, String dc) {
        DynamicObject e = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucherentry"));
        e.set("id", id);
        e.set("seq", seq);
        e.set("account", get("bd_accountview", account));
        e.set("currency", get("bd_currency", 1L));
        e.set("edescription", "sales");
        e.set("entrydc", dc);
        e.set("localrate", BigDecimal.ONE);
        e.set("assgrp", 0L); // an empty reference, as stored
        BigDecimal amt = new BigDecimal("100");
        // Direction "1" puts 100 on the debit side and zero on the credit side; any other
        // direction does the reverse, so each voucher balances at 100.
        e.set("debitlocal", "1".equals(dc) ? amt : BigDecimal.ZERO);
        e.set("debitori", "1".equals(dc) ? amt : BigDecimal.ZERO);
        e.set("creditlocal", "1".equals(dc) ? BigDecimal.ZERO : amt);
        e.set("creditori", "1".equals(dc) ? BigDecimal.ZERO : amt);
        return e;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // ThreadCache is cleared as well, so nothing cached during an earlier test survives into
        // this one.
        ThreadCache.clear();
        // From here on, lookups of gl_voucher get the metadata that includes the entries
        // collection.
        EntityMetadataCache.register(TYPE);
        RequestContext.getOrCreate().setClient("web");
        stored("bos_org", 1L, "name", "org 1");
        stored("bd_accountbookstype", 9L, "name", "main");
        stored("bd_accountbookstype", 10L, "name", "secondary");
        stored("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        stored("bd_periodtype", 3L, "name", "monthly");
        stored("bd_accounttable", 77L, "name", "chart");
        stored("bd_period", 202405L, "name", "2024-05", "periodtype", get("bd_periodtype", 3L),
                "begindate", new Date(124, 4, 1), "enddate", new Date(124, 4, 31));
        book(100L, 9L);
        book(200L, 10L);
        stored("gl_vouchertype", 5L, "name", "记", "createorg", get("bos_org", 1L));
        // Both accounts are in chart 77 and are valid from 2000-01-01 to 2899-12-31 by the
        // deprecated Date offsets; cash has dc 1 and revenue has dc -1.
        stored("bd_accountview", 1001L, "masterid", 1001L, "number", "1001", "name", "cash", "dc", 1, "startdate", new Date(100, 0, 1), "enddate", new Date(999, 11, 31),
                "accounttable", get("bd_accounttable", 77L), "isleaf", true);
        stored("bd_accountview", 6001L, "masterid", 6001L, "number", "6001", "name", "revenue", "dc", -1, "startdate", new Date(100, 0, 1), "enddate", new Date(999, 11, 31),
                "accounttable", get("bd_accounttable", 77L), "isleaf", true);
        // The target book types are held as a collection of fbasedataid rows. This rule lists only
        // book type 10, so book 200 is its only target.
        DynamicObjectCollection targets = new DynamicObjectCollection(new DynamicObjectType("targetaccbooktype"), null);
        targets.addNew().set("fbasedataid", get("bd_accountbookstype", 10L));
        // Rule 900 is enabled, belongs to org 1, reads from book type 9 without crossing orgs, and
        // gives its copies status A; the include type and the voucher filter are empty.
        stored("gl_voucher_rulecondition", 900L, "enable", "1", "createorg", get("bos_org", 1L),
                "org", get("bos_org", 1L), "sourceaccbooktype", get("bd_accountbookstype", 9L), "iscrossorgsyn", false,
                "targetaccbooktype", targets, "targetstatus", "A", "ismergeentry", "B", "includetype", "",
                "voucherfilterjson", "");
        // Voucher 1 has status C and voucher 2 has status A; the first test expects the audit
        // message for voucher 2 only.
        voucher(1L, "C");
        voucher(2L, "A");
        // The fi route gets raw entry rows for voucher 1 only, while the gl voucher and reference
        // tracker tables are recreated empty.
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_voucherentry");
        DB.execute(DBRoute.of("fi"), "create table t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint)");
        DB.execute(DBRoute.of("fi"), "insert into t_gl_voucherentry values (1, 11, 1001), (1, 12, 6001)");
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_voucher");
        DB.execute(DBRoute.of("gl"), "create table t_gl_voucher (fid bigint)");
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_voucher_ref_tracker");
        DB.execute(DBRoute.of("gl"), "create table t_gl_voucher_ref_tracker (fid bigint, fusername varchar(50),"
                + " fopdesc varchar(500), foptime timestamp, fsourcevoucherid bigint, ftargetbookid bigint)");
    }

    @AfterEach
    void tearDown() {
        // Restores the plain voucher metadata so that later tests do not see TYPE.
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void syncCopiesAnAuditedVoucherToTheOtherBookAndRefusesAnUnauditedOne() {
        OperationServiceHelper.registerService("gl_voucher", "syncbookvoucher", SynBookVoucherService.class);
        OperationResult result = OperationServiceHelper.executeOperate("syncbookvoucher", "gl_voucher",
                new Object[] {1L, 2L}, OperateOption.create());

        Map<Object, String> messages = new TreeMap<>();
        // Messages are merged per voucher id with "|", so a voucher that got more than one message
        // would not match the single expected entry.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        // Voucher 2 is refused because it is not audited, and voucher 1 is the only success.
        assertEquals(Map.of(2L, "请先审核凭证。"), messages);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        List<String> copies = new ArrayList<>();
        for (DynamicObject v : ORM.storeLoad("gl_voucher", null)) {
            DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
            copies.add(v.getLong("book.id") + " " + v.getString("billstatus") + " " + v.getLong("sourcebill") + " "
                    + entries.get(0).getLong("account.id") + " " + entries.get(1).getBigDecimal("creditlocal"));
        }
        // Both originals remain in book 100 unchanged. The single copy lands in book 200 with
        // status A and source bill 1, and its credit is held at the currency's two decimal places,
        // so it reads 100.00.
        assertEquals(List.of("100 C 0 1001 100", "100 A 0 1001 100", "200 A 1 1001 100.00"), copies);
        // The relation row links the copy back to source voucher 1.
        DynamicObject relation = ORM.storeLoad("gl_voucher_relation", null).get(0);
        assertEquals(1L, relation.getLong("srcvoucherid"));
    }

    @Test
    void aSecondRuleStillSyncsToItsOtherBookWhenTheFirstRuleReachedOneOfItsBooks() {
        // Adds book type 11 with book 300. Rule 901 targets book types 10 and 11, so it overlaps
        // rule 900 on book type 10.
        stored("bd_accountbookstype", 11L, "name", "third");
        book(300L, 11L);
        DynamicObjectCollection targets = new DynamicObjectCollection(new DynamicObjectType("targetaccbooktype"), null);
        targets.addNew().set("fbasedataid", get("bd_accountbookstype", 10L));
        targets.addNew().set("fbasedataid", get("bd_accountbookstype", 11L));
        stored("gl_voucher_rulecondition", 901L, "enable", "1", "createorg", get("bos_org", 1L),
                "org", get("bos_org", 1L), "sourceaccbooktype", get("bd_accountbookstype", 9L), "iscrossorgsyn", false,
                "targetaccbooktype", targets, "targetstatus", "A", "ismergeentry", "B", "includetype", "",
                "voucherfilterjson", "");

        OperationServiceHelper.registerService("gl_voucher", "syncbookvoucher", SynBookVoucherService.class);
        OperationResult result = OperationServiceHelper.executeOperate("syncbookvoucher", "gl_voucher",
                new Object[] {1L}, OperateOption.create());

        assertEquals(List.of(1L), result.getSuccessPkIds());
        List<Long> books = new ArrayList<>();
        for (DynamicObject v : ORM.storeLoad("gl_voucher", null)) {
            books.add(v.getLong("book.id"));
        }
        // Book 200 appears once and book 300 once: the overlap on book type 10 does not produce a
        // second copy, and rule 901 still reaches book 300.
        assertEquals(List.of(100L, 100L, 200L, 300L), books);
    }
}
