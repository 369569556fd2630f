/*
 * Tests the voucher post plugin in two cases. In the first, five vouchers each break one rule, and
 * each must get exactly its expected message with none succeeding. The comments on those vouchers
 * also show which rule is checked before which. In the second, bill metadata with entries is
 * registered, the voucher tables are created, and the stored voucher is checked as posted by the
 * current user. TYPE is restored in finally, and the store and thread cache are cleared before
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

class VoucherPostOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Saves an account book with its current period and an enable flag passed as "1" or "0".
     */
    private static void book(long id, long curPeriod, String enable) {
        DynamicObject b = ref("gl_accountbook", id);
        b.set("curperiod", ref("bd_period", curPeriod));
        b.set("enable", enable);
        ORM.storeSave(b);
    }

    /**
     * Builds an unsaved voucher in org 1 and book type 9; tests either pass it in directly or
     * store it first.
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
    }

    @Test
    void postRefusesEachVoucherForTheFirstRuleItBreaks() {
        // Book 100 is enabled at current period 202405 and book 200 is disabled.
        book(100L, 202405L, "1");
        book(200L, 202405L, "0");
        // Opens period 202403 for org 1 and book type 9. Voucher 3 lies before the current period
        // 202405 and is still not closed, while voucher 1 in 202404 is.
        DynamicObject opened = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_openedperiod"));
        opened.set("id", 1L);
        opened.set("org", ref("bos_org", 1L));
        opened.set("booktype", ref("bd_accountbookstype", 9L));
        opened.set("period", ref("bd_period", 202403L));
        ORM.storeSave(opened);

        OperationResult result = OperationRunner.run("post", TYPE, new DynamicObject[] {
                voucher(1L, 200L, 202404L, "C", false, null), // closed period; the disabled-book rule is not reached
                voucher(2L, 200L, 202405L, "C", false, null), // disabled book
                voucher(3L, 100L, 202403L, "B", false, null), // earlier but opened period: reaches the status rule
                voucher(4L, 100L, 202406L, "C", true, null),  // already posted
                voucher(5L, 100L, 202405L, "C", false, "b"),  // needs review first
        }, null, new VoucherPostOp());

        // Keying by primary key with "|" joins means any second message on a voucher fails the
        // equality check.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "凭证所属期间已结账，请先反结账后再操作凭证。", 2L, "无法操作已禁用账簿的凭证。",
                3L, "已审核凭证才允许过账。", 4L, "“凭证”已过账。", 5L, "该凭证需先进行复核操作。"), messages);
        // An empty success list shows all five were refused.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void postStoresTheVoucherAsPostedByTheCurrentUser() {
        // Unlike the cancel and delete tests, this metadata adds org_id and entries but no
        // sourcetype.
        BillEntityType type = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
        type.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        EntityMetadataCache.register(type);
        // Creates the voucher and entry tables on the gl route that a successful post uses, each
        // dropped first.
        table("gl", "t_gl_voucher (fid bigint, forgid bigint, fperiodid bigint, fbooktypeid bigint, fbookeddate date,"
                + " fbillstatus varchar(1), fsourcetype varchar(2), fischeck varchar(1), fispost varchar(1),"
                + " fmainstatus varchar(1), fsuppstatus varchar(1), fmodifytime timestamp)");
        table("gl", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint)");
        // User 7 is the value expected in poster_id.
        RequestContext.getOrCreate().setUserId("7");
        book(100L, 202405L, "1");
        // The stored copy is audited (C), not posted and has no review flag, so it passes every
        // rule of the first test.
        ORM.storeSave(voucher(1L, 100L, 202405L, "C", false, null));
        DynamicObject v = voucher(1L, 100L, 202405L, "C", false, null);
        v.getDataEntityState().setFromDatabase(true);
        try {
            // The action saves each voucher after the plugin runs, so ispost and poster can be
            // read back from the store.
            OperationResult result = new OperationRunner("post", type, null).addPlugIn(new VoucherPostOp())
                    .setAction(vs -> { for (DynamicObject o : vs) { ORM.storeSave(o); } })
                    .execute(new DynamicObject[] {v});

            assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
            // A null filter loads all stored vouchers; voucher 1 is the only one.
            DynamicObject stored = ORM.storeLoad("gl_voucher", null).get(0);
            assertTrue(stored.getBoolean("ispost"));
            assertEquals(7L, stored.getLong("poster_id"));
        } finally {
            EntityMetadataCache.register(TYPE);
        }
    }

    /**
     * Drops by the name before the first space of the DDL, then creates with the whole DDL.
     */
    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
