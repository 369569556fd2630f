/*
 * Tests cashier check, uncheck and unsubmit by running each plugin on vouchers loaded from the
 * store under bill metadata that has entries. setUp creates the tables, registers TYPE in place of
 * the cached plain metadata, and makes user 7 current. It also stores book 100 on period 202405,
 * user 7, and three submitted vouchers. tearDown drops the tables and registers PLAIN again. The
 * helper run loads the given ids, marks them loaded and runs one plugin, giving a save action only
 * to unsubmit.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Cashier check, uncheck and unsubmit of vouchers, as the operations' metadata runs them. */
class VoucherCheckOpTest {
    /**
     * PLAIN holds the cached plain metadata so tearDown can restore it after setUp swaps in TYPE.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final BillEntityType TYPE = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
    static {
        TYPE.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static void voucher(long id, String ischeck, boolean posted) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("book", ref("gl_accountbook", 100L));
        v.set("period", ref("bd_period", 202405L));
        v.set("billstatus", "B");
        v.set("ispost", posted);
        v.set("ischeck", ischeck);
        // Only a checked voucher ("c") is stored with a cashier, user 17; the uncheck test relies
        // on voucher 3 keeping that cashier.
        v.set("cashier", "c".equals(ischeck) ? ref("bos_user", 17L) : null);
        ORM.storeSave(v);
    }

    private static OperationResult run(String operation, AbstractOperationServicePlugIn plugIn, Object... ids) {
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(ids, TYPE);
        for (DynamicObject v : vouchers) {
            // Marks each loaded voucher as coming from the database, as the operation expects of
            // existing records.
            v.getDataEntityState().setFromDatabase(true);
        }
        return new OperationRunner(operation, TYPE, null).addPlugIn(plugIn).setAction(
                "unsubmit".equals(operation) ? SaveServiceHelper::save : null).execute(vouchers);
    }

    /**
     * Joins several messages for one primary key with "|", so an unexpected extra message breaks
     * the map equality.
     */
    private static Map<Object, String> messages(OperationResult result) {
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return messages;
    }

    @BeforeEach
    void setUp() throws java.io.IOException {
        // tables(true) here is paired with tables(false) in tearDown; both may throw IOException.
        VoucherSubmitOpTest.tables(true);
        EntityMetadataCache.register(TYPE);
        ORM.storeClear();
        ThreadCache.clear();
        // User 7 is the one expected as cashier after check.
        RequestContext.getOrCreate().setUserId("7");
        DynamicObject book = ref("gl_accountbook", 100L);
        book.set("curperiod", ref("bd_period", 202405L));
        book.set("enable", true);
        ORM.storeSave(book);
        ORM.storeSave(ref("bos_user", 7L));
        voucher(1L, "b", false);
        voucher(2L, "b", false);
        voucher(3L, "c", true); // checked and posted
    }

    @AfterEach
    void tearDown() throws java.io.IOException {
        VoucherSubmitOpTest.tables(false);
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
    }

    @Test
    void checkRecordsTheCashierAndUncheckClearsItButNotOnAPostedVoucher() {
        // Both unchecked vouchers pass check; voucher 2 then reads "c" with cashier 7.
        assertEquals(List.of(1L, 2L), run("check", new VoucherCheckOp(), 1L, 2L).getSuccessPkIds());
        assertEquals("c", ORM.storeGet("gl_voucher", 2L).getString("ischeck"));
        assertEquals(7L, ORM.storeGet("gl_voucher", 2L).getLong("cashier_id"));

        OperationResult uncheck = run("uncheck", new VoucherUnCheckOp(), 1L, 2L, 3L);

        // Voucher 3 is posted, so uncheck refuses it with one message, while 1 and 2 succeed.
        assertEquals(Map.of(3L, "凭证已过账，不能反复核。"), messages(uncheck));
        assertEquals(List.of(1L, 2L), uncheck.getSuccessPkIds());
        assertEquals("b", ORM.storeGet("gl_voucher", 1L).getString("ischeck"));
        assertNull(ORM.storeGet("gl_voucher", 1L).get("cashier"));
        // The refused voucher keeps its cashier 17, showing a failed uncheck changes nothing.
        assertEquals(17L, ORM.storeGet("gl_voucher", 3L).getLong("cashier_id"));
    }

    @Test
    void unsubmitReturnsAnUncheckedVoucherToSavedAndRefusesACheckedOne() {
        // Voucher 1 is unchecked ("b") and goes back to billstatus A; voucher 3 is checked ("c")
        // and stays at B.
        OperationResult result = run("unsubmit", new VoucherUnSubmitOp(), 1L, 3L);

        assertEquals(Map.of(3L, "凭证已复核，无法撤销。"), messages(result));
        assertEquals("A", ORM.storeGet("gl_voucher", 1L).getString("billstatus"));
        assertEquals("B", ORM.storeGet("gl_voucher", 3L).getString("billstatus"));
    }
}
