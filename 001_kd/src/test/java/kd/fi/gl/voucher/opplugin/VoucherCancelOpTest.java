/*
 * Tests the voucher cancel plugin by running it through OperationRunner against the in-memory ORM
 * store. The first test passes five vouchers that each break one rule, then checks that each gets
 * exactly its expected message and that none succeeds. The second test registers bill metadata
 * with an entry collection and creates the tables the cancel touches. It then checks the status
 * and canceller read back from the store. All tests share the static TYPE and the store, so each
 * starts by clearing both, and the second puts TYPE back in a finally block.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class VoucherCancelOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");
    static {
        // Adds org_id (default 0) and sourcetype (default "0") to the shared metadata, so vouchers
        // built here carry both fields without setting them.
        TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
    }

    /**
     * Builds an unsaved voucher in org 1. Its entity state stays new unless a caller marks it as
     * loaded.
     */
    private static DynamicObject voucher(long id, String status, boolean posted) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 1L);
        v.set("org", org);
        v.set("billstatus", status);
        v.set("ispost", posted);
        return v;
    }

    /**
     * With a null storedStatus nothing is saved, so the result claims to come from the database
     * but has no stored row. With a storedStatus, the stored copy and the returned instance can
     * disagree on billstatus.
     */
    private static DynamicObject loaded(long id, String status, String storedStatus) {
        if (storedStatus != null) {
            ORM.storeSave(voucher(id, storedStatus, false));
        }
        DynamicObject v = voucher(id, status, false);
        // Marking the instance as loaded is what makes the plugin compare it with the stored row
        // instead of treating it as a new record.
        v.getDataEntityState().setFromDatabase(true);
        return v;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // Recreates the notice table on the fi route empty before each test, so queries the cancel
        // makes against it find no rows.
        table("fi", "t_gl_acnotice (fid bigint, fvoucherid bigint)");
    }

    @Test
    void cancelRefusesDeletedCancelledAuditedAndPostedVouchers() {
        OperationResult result = OperationRunner.run("cancel", TYPE, new DynamicObject[] {
                loaded(1L, "A", null),     // loaded, but no longer stored
                voucher(2L, "D", false),   // already cancelled
                loaded(3L, "A", "D"),      // stored status wins over the stale one in memory
                voucher(4L, "C", false),   // audited
                voucher(5L, "B", true),    // submitted but posted
        }, null, new VoucherCancelOp());

        // Keys the messages by primary key in a TreeMap and joins several messages for one voucher
        // with "|". A second rule firing on the same voucher would therefore change the map and
        // fail the equality check.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "该条数据已被删除。", 2L, "凭证已作废。", 3L, "凭证已作废。",
                4L, "只有暂存或已提交的凭证才允许作废。", 5L, "只有暂存或已提交的凭证才允许作废。"), messages);
        // An empty success list proves every one of the five vouchers was refused.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void cancelStoresTheVoucherAsCancelledByTheCurrentUser() {
        // Entries must be present on this bill metadata for the successful path. Registering it
        // replaces the cached gl_voucher metadata until the finally block restores TYPE.
        BillEntityType type = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
        type.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        type.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        EntityMetadataCache.register(type);
        // Creates the gl and fi tables that a successful cancel reads or writes; each is dropped
        // first, so a rerun starts empty.
        table("gl", "t_gl_voucher (fid bigint, forgid bigint, fperiodid bigint, fbooktypeid bigint, fbookeddate date,"
                + " fbillstatus varchar(1), fsourcetype varchar(2), fischeck varchar(1), fispost varchar(1),"
                + " fmainstatus varchar(1), fsuppstatus varchar(1), fmodifytime timestamp)");
        table("gl", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint)");
        table("fi", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint, fmaincfitemid bigint, fsuppcfitemid bigint)");
        table("gl", "t_gl_cashflowsum (fid bigint, fcfitemid bigint, ftype varchar(10), forgid bigint, fperiodid bigint)");
        table("gl", "t_gl_cashflowsumentry (fid bigint, fvoucherid bigint, fvchentryid bigint, feamount decimal(23,10))");
        // User 7 becomes the current user, which is the value asserted later as canceller_id.
        RequestContext.getOrCreate().setUserId("7");
        ORM.storeSave(voucher(1L, "A", false));
        DynamicObject v = new DynamicObject(type);
        // Copies the values of a plain voucher in status A into an instance of the bill type, so
        // the stored row and the operated object match.
        v.getValues().putAll(voucher(1L, "A", false).getValues());
        v.getDataEntityState().setFromDatabase(true);
        v.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        try {
            // The action saves each voucher after the plugin has run, which is how the new status
            // and canceller reach the store for the asserts below.
            OperationResult result = new OperationRunner("cancel", type, null).addPlugIn(new VoucherCancelOp())
                    .setAction(vs -> { for (DynamicObject o : vs) { ORM.storeSave(o); } })
                    .execute(new DynamicObject[] {v});

            assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
            // A null filter loads every stored voucher; only voucher 1 was saved, so index 0 is
            // it.
            DynamicObject stored = ORM.storeLoad("gl_voucher", null).get(0);
            assertEquals("D", stored.getString("billstatus"));
            assertEquals(7L, stored.getLong("canceller_id"));
        } finally {
            EntityMetadataCache.register(TYPE);
        }
    }

    /**
     * Takes the table name as the text before the first space, so "t_gl_acnotice (fid bigint,
     * ...)" drops t_gl_acnotice and then creates it with the full DDL. Each DDL must therefore
     * start with the name followed by a space.
     */
    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
