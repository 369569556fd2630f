/*
 * Checks VoucherAuditOp in two ways. The first test audits five vouchers, each breaking one rule:
 * closed period, disabled book, a saved status other than submitted, or an error mark with or
 * without a reason. It expects one message per pk and no success. The second test registers a
 * hand-built gl_voucher bill type with entries, creates the voucher tables on the gl route, audits
 * as user 7 and saves what the operation leaves, then checks the stored status and auditor. Its
 * finally block registers the cached type back so later tests see it.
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

class VoucherAuditOpTest {
    /**
     * Kept so the finally block can register this cached type again after the second test replaces
     * it.
     */
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Here enable is a boolean, unlike the "1"/"0" text other voucher tests store on the book.
     */
    private static void book(long id, long curPeriod, boolean enable) {
        DynamicObject b = ref("gl_accountbook", id);
        b.set("curperiod", ref("bd_period", curPeriod));
        b.set("enable", enable);
        ORM.storeSave(b);
    }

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
    void auditRefusesEachVoucherForTheRuleItBreaks() {
        book(100L, 202405L, true);
        book(200L, 202405L, false);
        // Saved statuses are A for voucher 3 and B for 4 and 5; voucher 3 is refused because of
        // this saved A, not the B set in memory below.
        ORM.storeSave(voucher(3L, 100L, 202405L, "A", false, null));
        ORM.storeSave(voucher(4L, 100L, 202405L, "B", false, null));
        ORM.storeSave(voucher(5L, 100L, 202405L, "B", false, null));
        // Both error-marked vouchers have errorstatus "1", but only 4 carries an errormsg: the
        // expected message for 4 repeats it in parentheses, while 5's has none.
        DynamicObject markedWithReason = voucher(4L, 100L, 202405L, "B", false, null);
        markedWithReason.set("errorstatus", "1");
        markedWithReason.set("errormsg", "借贷不平");
        DynamicObject marked = voucher(5L, 100L, 202405L, "B", false, null);
        marked.set("errorstatus", "1");
        DynamicObject stale = voucher(3L, 100L, 202405L, "B", false, null); // submitted in memory, saved status is A
        // Only vouchers with stored rows are marked as loaded from the database; 1 and 2 are not,
        // and are still refused by the period and book checks.
        for (DynamicObject v : new DynamicObject[] {stale, markedWithReason, marked}) {
            v.getDataEntityState().setFromDatabase(true);
        }

        OperationResult result = OperationRunner.run("audit", TYPE, new DynamicObject[] {
                voucher(1L, 100L, 202404L, "B", false, null), // closed period
                voucher(2L, 200L, 202405L, "B", false, null), // disabled book
                stale,
                markedWithReason,
                marked,
        }, null, new VoucherAuditOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "凭证所属期间已结账，请先反结账后再操作凭证。", 2L, "无法操作已禁用账簿的凭证。",
                3L, "提交状态的凭证才能进行审核。", 4L, "凭证已被标记为错误（借贷不平），请修改后再审核。",
                5L, "凭证已被标记为错误，请修改后再审核。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void auditStoresTheVoucherAsAuditedByTheCurrentUser() {
        BillEntityType type = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
        type.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        type.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        EntityMetadataCache.register(type);
        table("gl", "t_gl_voucher (fid bigint, forgid bigint, fperiodid bigint, fbooktypeid bigint, fbookeddate date,"
                + " fbillstatus varchar(1), fsourcetype varchar(2), fischeck varchar(1), fispost varchar(1),"
                + " fmainstatus varchar(1), fsuppstatus varchar(1), fmodifytime timestamp)");
        table("gl", "t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint)");
        // The stored voucher's auditor_id must equal this user id after the audit.
        RequestContext.getOrCreate().setUserId("7");
        book(100L, 202405L, true);
        ORM.storeSave(voucher(1L, 100L, 202405L, "B", false, null));
        DynamicObject v = voucher(1L, 100L, 202405L, "B", false, null);
        v.getDataEntityState().setFromDatabase(true);
        v.getDataEntityState().setPkSnapshotSet(new PkSnapshotSet());
        try {
            // The action saves each voucher into the ORM store, so storeLoad afterwards returns
            // the voucher as the operation left it, expected with billstatus C and auditor_id 7.
            OperationResult result = new OperationRunner("audit", type, null).addPlugIn(new VoucherAuditOp())
                    .setAction(vs -> { for (DynamicObject o : vs) { ORM.storeSave(o); } })
                    .execute(new DynamicObject[] {v});

            assertTrue(result.isSuccess(), () -> String.valueOf(result.getAllErrorOrValidateInfo()));
            DynamicObject stored = ORM.storeLoad("gl_voucher", null).get(0);
            assertEquals("C", stored.getString("billstatus"));
            assertEquals(7L, stored.getLong("auditor_id"));
        } finally {
            EntityMetadataCache.register(TYPE);
        }
    }

    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
