/*
 * Tests the reversal ("against") operation, run through OperationRunner with VoucherAgainstOp on
 * vouchers kept in the in-memory ORM store. The first test passes four loaded vouchers that each
 * fail one check, and expects exactly one refusal message per primary key and no successes. The
 * second test registers a hand-built voucher type and a save plug-in, then stores a balanced,
 * audited voucher. It expects a refusal raised while saving the reversal to leave the voucher
 * unreported as reversed. The store and thread cache are cleared before each test, and the second
 * test restores the shared metadata, save registration, request context and tables in its finally
 * block.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class VoucherAgainstOpTest {
    /**
     * Read once when the class loads; the second test re-registers this type at its end so later
     * tests see the plain voucher metadata again.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    /**
     * Builds an unsaved object of the given entity with only its id set, used both as a basedata
     * reference and as a starting voucher.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /** A loaded voucher; storedStatus null means it has been deleted since. */
    private static DynamicObject loaded(long id, String storedStatus, boolean reversing, boolean bookHasPeriod) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("billstatus", storedStatus);
        // Only a voucher with a status is stored, and v is then replaced by a bare reference, so
        // the returned object carries the id but not the status and the operation has to read the
        // status from the store; with a null status nothing is stored and the id has no stored
        // row.
        if (storedStatus != null) {
            ORM.storeSave(v);
            v = ref("gl_voucher", id);
        }
        DynamicObject book = ref("gl_accountbook", 100L);
        // Leaving curperiod unset gives a book without a current period, which is what voucher 4
        // in the first test relies on.
        if (bookHasPeriod) {
            book.set("curperiod", ref("bd_period", 202405L));
        }
        v.set("book", book);
        v.set("isreverse", reversing);
        // Presents the object to the operation as a row loaded from the database rather than a new
        // one.
        v.getDataEntityState().setFromDatabase(true);
        return v;
    }

    @BeforeEach
    void clear() {
        // Clearing both keeps stored vouchers and cached values from one test out of the next.
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void reversingIsRefusedForDeletedReversingUnauditedAndPeriodlessVouchers() {
        // Voucher 1 is not stored, 2 is audited (C) but is itself a reversing voucher, 3 has
        // status B, and 4 is audited but its book lacks a current period; each is built to fail a
        // different check.
        OperationResult result = OperationRunner.run("against", TYPE, new DynamicObject[] {
                loaded(1L, null, false, true),
                loaded(2L, "C", true, true),
                loaded(3L, "B", false, true),
                loaded(4L, "C", false, false),
        }, null, new VoucherAgainstOp());

        // Messages are keyed by primary key, and merge joins a second message for the same key
        // with "|", so a voucher refused twice would no longer match its single expected text.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "该条数据已被删除。", 2L, "冲销凭证不允许再次冲销。", 3L, "只有已审核的凭证才允许冲销。",
                4L, "凭证账簿无法获取当前期间。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * Adds a basedata property of the given name pointing at entity, plus its ref-id property, so
     * the object and its id can both be set and read.
     */
    private static void basedata(EntityType type, String name, String entity) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(entity);
        p.setComplexType(EntityMetadataCache.getDataEntityType(entity));
        type.addProperty(p);
        type.addProperty(p.createRefIDProp());
    }

    /**
     * Sets alternating key and value arguments on a fresh reference and returns the object that
     * storeSave gives back.
     */
    private static DynamicObject stored(String entity, long id, Object... kv) {
        DynamicObject o = ref(entity, id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void aVoucherWhoseReversalIsRefusedOnSaveIsNotReportedAsReversed() throws java.io.IOException {
        // Set up by VoucherSubmitOpTest.tables(true) and undone by tables(false) in finally.
        VoucherSubmitOpTest.tables(true);
        BillEntityType type = new BillEntityType("gl_voucher"); // the voucher's metadata, as far as reversing reads it
        basedata(type, "sourcesys", "bos_devportal_bizapp");
        basedata(type, "period", "bd_period");
        EntryType entryType = new EntryType("gl_voucherentry");
        TextAreaProp description = new TextAreaProp();
        description.setName("edescription");
        entryType.addProperty(description);
        basedata(entryType, "maincfitem", "gl_cashflowitem");
        basedata(entryType, "suppcfitem", "gl_cashflowitem");
        // The entries collection carries the entry type built above: description, the two
        // cash-flow items and whatever the entry rows set.
        type.addProperty(new EntryProp("entries", entryType));
        EntityMetadataCache.register(type);
        // Makes the reversal's save run VoucherSaveOp; the registration is reset to null in
        // finally so other tests' saves do not run it.
        EntityMetadataCache.getProvider().registerOperate("gl_voucher", "save", Map.of("plugins", List.of(VoucherSaveOp.class.getName())));
        // A user id and client are put on the request context for the operation;
        // RequestContext.remove in finally drops them.
        RequestContext.getOrCreate().setUserId("7");
        RequestContext.get().setClient("web");
        try {
            DynamicObject cny = stored("bd_currency", 1L);
            // The period covers 1 to 31 May 2024, so the booked and business dates of 10 May set
            // below fall inside it.
            DynamicObject period = stored("bd_period", 202405L, "begindate", Date.valueOf("2024-05-01"),
                    "enddate", Date.valueOf("2024-05-31"));
            DynamicObject v = new DynamicObject(type);
            Object[] kv = {"id", 1L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                    "book", stored("gl_accountbook", 100L, "org", ref("bos_org", 1L), "bookstype",
                            ref("bd_accountbookstype", 9L), "basecurrency", cny, "curperiod", period, "enable", "1"),
                    "period", period, "billno", "V-0001", "billstatus", "C", "localcur", cny,
                    "vouchertype", stored("gl_vouchertype", 1L, "name", "记"), "bookeddate", Date.valueOf("2024-05-10"),
                    "bizdate", Date.valueOf("2024-05-10")};
            for (int i = 0; i < kv.length; i += 2) {
                v.set((String) kv[i], kv[i + 1]);
            }
            // Two entries: "1" on account 501 with debitlocal 100 and "-1" on account 502 with
            // creditlocal 100, so the voucher balances at 100 on each side.
            for (String dc : new String[] {"1", "-1"}) {
                DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
                e.set("account", stored("bd_accountview", dc.equals("1") ? 501L : 502L, "dc", dc));
                e.set("currency", cny);
                e.set("entrydc", dc);
                e.set(dc.equals("1") ? "debitlocal" : "creditlocal", BigDecimal.valueOf(100));
            }
            // Stored with status C, so the operation finds an audited voucher and gets as far as
            // saving the reversal.
            ORM.storeSave(v);

            // no voucher code rule gives the reversal a number, so its save is refused
            OperationResult result = OperationRunner.run("against", type, new DynamicObject[] {v}, null, new VoucherAgainstOp());

            // distinct folds repeated copies of the same message into one, so the check is that
            // the voucher-number message is the only kind reported.
            assertEquals(List.of("凭证号为空，请填写凭证号或配置适用的凭证编码规则。"), result.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage).distinct().collect(java.util.stream.Collectors.toList()));
            assertTrue(result.getSuccessPkIds().isEmpty());
        } finally {
            EntityMetadataCache.getProvider().registerOperate("gl_voucher", "save", null);
            EntityMetadataCache.register(TYPE);
            RequestContext.remove();
            VoucherSubmitOpTest.tables(false);
        }
    }
}
