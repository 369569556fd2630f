/*
 * Checks that VoucherAntiAuditOp refuses vouchers that are deleted, not audited in the database,
 * posted, or in a closed period, with one message each. The voucher helper embeds a book whose
 * current period is 202405. Before each test, clear resets the ORM store and thread cache and
 * recreates t_gl_acnotice on the fi route. Messages are grouped by pk, so the assertion also
 * proves no voucher got a second message.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

class VoucherAntiAuditOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");
    static {
        TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject voucher(long id, long book, long period, String status, boolean posted, String ischeck) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        DynamicObject b = ref("gl_accountbook", book);
        b.set("curperiod", ref("bd_period", 202405L));
        v.set("book", b);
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
        table("fi", "t_gl_acnotice (fid bigint, fvoucherid bigint)");
    }

    @Test
    void antiAuditRefusesEachVoucherForTheRuleItBreaks() {
        ORM.storeSave(voucher(2L, 100L, 202405L, "B", false, null));
        DynamicObject deleted = voucher(1L, 100L, 202405L, "C", false, null);
        // Marked as loaded from the database but with no stored row for id 1, so the operation
        // sees it as deleted.
        deleted.getDataEntityState().setFromDatabase(true);
        DynamicObject stale = voucher(2L, 100L, 202405L, "C", false, null); // audited in memory, saved status is B
        stale.getDataEntityState().setFromDatabase(true);

        // Voucher 4's period 202404 is before the book's current period 202405, the case the test
        // labels as closed.
        OperationResult result = OperationRunner.run("unaudit", TYPE, new DynamicObject[] {
                deleted,
                stale,
                voucher(3L, 100L, 202405L, "C", true, null),  // posted
                voucher(4L, 100L, 202404L, "C", false, null), // closed period
        }, null, new VoucherAntiAuditOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // A pk with several messages keeps them all, joined with "|", so any extra message
            // would break the equality below.
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "该条数据已被删除。", 2L, "只有已审核的凭证才允许反审核。", 3L, "凭证已过账，不允许反审核。",
                4L, "凭证所属期间已结账，请先反结账后再操作凭证。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * The table name is the text before the first space, e.g. "t_gl_acnotice (fid bigint,
     * fvoucherid bigint)" drops t_gl_acnotice; the whole text is then created.
     */
    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
