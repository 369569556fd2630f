/*
 * Tests the voucher delete plugin in three cases. In the first, six vouchers each break a
 * different rule, and each must get exactly its expected message while none succeeds. In the
 * second, a successful delete must also remove the gl_voucher_relation row that points at the
 * voucher. In the third, deleting a voucher of sourcetype "1" together with one of sourcetype "2"
 * must remove the gl_adjustratelog row of the second. The last two cases register bill metadata
 * with entries and restore TYPE in finally. The shared store and thread cache are cleared before
 * each test.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class VoucherDeleteOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");
    static {
        // Gives the shared metadata org_id and sourcetype with defaults, so vouchers built here
        // carry both without setting them.
        TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Saves an account book with its current period and an enable flag passed as the string "1" or
     * "0".
     */
    private static void book(long id, long curPeriod, String enable) {
        DynamicObject b = ref("gl_accountbook", id);
        b.set("curperiod", ref("bd_period", curPeriod));
        b.set("enable", enable);
        ORM.storeSave(b);
    }

    /**
     * Builds an unsaved voucher in org 1 and book type 9; callers decide whether to store it or
     * mark it as loaded.
     */
    private static DynamicObject voucher(long id, long book, long period, String status, boolean posted, String ischeck) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("book", ref("gl_accountbook", book));
        v.set("period", ref("bd_period", period));
        v.set("billstatus", status);
        v.set("ispost", posted);
        v.set("ischeck", ischeck);
        return v;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // Recreates the notice table on the fi route empty before each test.
        table("fi", "t_gl_acnotice (fid bigint, fvoucherid bigint)");
    }

    @Test
    void deleteRefusesEachVoucherForTheRuleItBreaks() {
        // Book 100 is enabled at current period 202405 and book 200 is disabled, so voucher 1
        // (period 202404) hits the closed-period rule and voucher 2 hits the disabled-book rule.
        book(100L, 202405L, "1");
        book(200L, 202405L, "0");
        // Voucher 4 is stored as C while the instance passed in says A, so only the stored status
        // can explain its refusal.
        ORM.storeSave(voucher(4L, 100L, 202405L, "C", false, "a"));
        // Turns the autovouallowdel parameter of the gl app off for id 7, the org given to voucher
        // 6 below.
        SystemParamServiceHelper.setAppParameter(AppMetadataCache.getAppInfo("gl").getId(), 7L, "autovouallowdel", false);
        // Voucher 3 is marked as loaded but never stored, so the plugin finds no row for it.
        DynamicObject deleted = voucher(3L, 100L, 202405L, "A", false, "a");
        deleted.getDataEntityState().setFromDatabase(true);
        DynamicObject audited = voucher(4L, 100L, 202405L, "A", false, "a"); // saved status C wins
        audited.getDataEntityState().setFromDatabase(true);
        DynamicObject generated = voucher(6L, 100L, 202405L, "A", false, "a");
        generated.set("org", ref("bos_org", 7L));
        // Voucher 6 is moved to org 7 with sourcetype "4", the two facts its rule depends on.
        generated.set("sourcetype", "4");

        OperationResult result = OperationRunner.run("delete", TYPE, new DynamicObject[] {
                voucher(1L, 100L, 202404L, "A", false, "a"), // closed period
                voucher(2L, 200L, 202405L, "A", false, "a"), // disabled book
                deleted,
                audited,
                voucher(5L, 100L, 202405L, "A", false, "c"), // reviewed
                generated,                                    // generated voucher, manual delete not allowed in org 7
        }, null, new VoucherDeleteOp());

        // Collects messages by primary key; each voucher must end up with exactly one message.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "凭证所属期间已结账，请先反结账后再操作凭证。", 2L, "无法操作已禁用账簿的凭证。",
                3L, "该条数据不存在，可能已被删除。", 4L, "暂存、提交或作废状态的凭证才允许删除。",
                5L, "已复核的凭证不允许删除。", 6L, "机制凭证不允许手工删除。"), messages);
        // An empty success list shows all six vouchers were refused.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void deleteRemovesTheVoucherAndItsSyncRelation() {
        BillEntityType type = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
        type.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        type.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        // Replaces the cached gl_voucher metadata with one that has entries, until the finally
        // block restores TYPE.
        EntityMetadataCache.register(type);
        // Creates the gl and fi tables a successful delete reads or writes, each dropped first so
        // it starts empty.
        table("gl", "t_gl_voucher (fid bigint, forgid bigint, fperiodid bigint, fbooktypeid bigint, fbookeddate date,"
                + " fbillstatus varchar(1), fsourcetype varchar(2), fischeck varchar(1), fispost varchar(1),"
                + " fmainstatus varchar(1), fsuppstatus varchar(1), fmodifytime timestamp)");
        table("gl", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint)");
        table("fi", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint, fmaincfitemid bigint, fsuppcfitemid bigint)");
        table("gl", "t_gl_cashflowsum (fid bigint, fcfitemid bigint, ftype varchar(10), forgid bigint, fperiodid bigint)");
        table("gl", "t_gl_cashflowsumentry (fid bigint, fvoucherid bigint, fvchentryid bigint, feamount decimal(23,10))");
        RequestContext.getOrCreate().setUserId("7");
        book(100L, 202405L, "1");
        ORM.storeSave(voucher(1L, 100L, 202405L, "A", false, "a"));
        // Relation row 50 points at voucher 1 through destvoucherid; the test expects the delete
        // to remove it.
        DynamicObject relation = ref("gl_voucher_relation", 50L);
        relation.set("destvoucherid", 1L);
        ORM.storeSave(relation);
        DynamicObject v = voucher(1L, 100L, 202405L, "A", false, "a");
        v.getDataEntityState().setFromDatabase(true);
        v.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        try {
            // The action removes only the voucher row by primary key, so an empty relation store
            // at the end must come from the plugin.
            OperationResult result = new OperationRunner("delete", type, null).addPlugIn(new VoucherDeleteOp())
                    .setAction(vs -> { for (DynamicObject o : vs) { ORM.storeDelete("gl_voucher", o.getPkValue()); } })
                    .execute(new DynamicObject[] {v});

            assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
            assertTrue(ORM.storeLoad("gl_voucher", null).isEmpty());
            // Both stores must be empty: the voucher through the action, the relation through the
            // plugin.
            assertTrue(ORM.storeLoad("gl_voucher_relation", null).isEmpty());
        } finally {
            EntityMetadataCache.register(TYPE);
        }
    }

    @Test
    void deleteRemovesTheRateLogOfAnAdjustmentVoucherAfterAnotherGeneratedOne() {
        BillEntityType type = new BillEntityType("gl_voucher");
        type.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        type.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        EntityMetadataCache.register(type);
        // This case needs only the fi entry table, created empty.
        table("fi", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint, fmaincfitemid bigint, fsuppcfitemid bigint)");
        RequestContext.getOrCreate().setUserId("7");
        book(100L, 202405L, "1");
        DynamicObject[] vouchers = new DynamicObject[2];
        // Ids 1 and 2 each get a stored voucher and a gl_voucherrelation row 61 or 62, whose
        // targentity is the voucher id and whose period is 202405. The id also becomes the
        // sourcetype, so voucher 1 has "1" and voucher 2 has "2".
        for (int i = 0; i < 2; i++) { // a voucher made by a scheme, then an exchange-adjustment voucher
            long id = i + 1;
            ORM.storeSave(voucher(id, 100L, 202405L, "A", false, "a"));
            DynamicObject relation = ref("gl_voucherrelation", 60L + id);
            relation.set("targentity", id);
            relation.set("period", ref("bd_period", 202405L));
            ORM.storeSave(relation);
            vouchers[i] = voucher(id, 100L, 202405L, "A", false, "a");
            vouchers[i].set("sourcetype", String.valueOf(id));
            vouchers[i].getDataEntityState().setFromDatabase(true);
            vouchers[i].getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        }
        // Rate log 70 belongs to voucher 2, the later one in the array passed to the run.
        DynamicObject rateLog = ref("gl_adjustratelog", 70L);
        rateLog.set("voucherid", 2L);
        ORM.storeSave(rateLog);
        try {
            OperationResult result = new OperationRunner("delete", type, null).addPlugIn(new VoucherDeleteOp())
                    .setAction(vs -> { for (DynamicObject o : vs) { ORM.storeDelete("gl_voucher", o.getPkValue()); } })
                    .execute(vouchers);

            assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
            // The rate log store must be empty once both vouchers are deleted together.
            assertTrue(ORM.storeLoad("gl_adjustratelog", null).isEmpty());
        } finally {
            EntityMetadataCache.register(TYPE);
        }
    }

    /**
     * Drops by the text before the first space of the DDL, then creates with the whole DDL; each
     * DDL must start with the table name and a space.
     */
    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
