/*
 * Checks that VoucherAntiPostOp refuses vouchers that are reversed, in a closed period, on a
 * disabled book or not posted, and that a voucher breaking several rules gets only the first
 * message. Two books are stored, 100 enabled and 200 disabled, both with current period 202405. A
 * gl_reverserelation row names voucher 1 as its srcentity. Messages are grouped by pk, so the
 * exact-map assertion proves one message per voucher.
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

class VoucherAntiPostOpTest {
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

    private static void book(long id, long curPeriod, String enable) {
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
        // Only the store and thread cache are reset here; t_gl_acnotice is recreated inside the
        // test.
        ThreadCache.clear();
    }

    @Test
    void antiPostRefusesEachVoucherForTheFirstRuleItBreaks() {
        table("fi", "t_gl_acnotice (fid bigint, fvoucherid bigint)");
        book(100L, 202405L, "1");
        book(200L, 202405L, "0");
        // srcentity 1 points at voucher 1, which the operation then reports as reversed.
        DynamicObject reversed = ref("gl_reverserelation", 1L);
        reversed.set("srcentity", 1L);
        ORM.storeSave(reversed);

        // Voucher 1 also uses disabled book 200 and period 202404, before the current 202405, yet
        // only its reversed message is expected, so that check runs before the period and book
        // checks.
        OperationResult result = OperationRunner.run("antipost", TYPE, new DynamicObject[] {
                voucher(1L, 200L, 202404L, "C", true, null), // reversed; later rules not reached
                voucher(2L, 100L, 202404L, "C", true, null), // closed period
                voucher(3L, 200L, 202405L, "C", true, null), // disabled book
                voucher(4L, 100L, 202405L, "C", false, null), // not posted
        }, null, new VoucherAntiPostOp());

        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        assertEquals(Map.of(1L, "凭证已冲销，无法反过账。", 2L, "凭证所属期间已结账，请先反结账后再操作凭证。",
                3L, "无法操作已禁用账簿的凭证。", 4L, "已过账凭证才允许反过账。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * Drops the table named by the text before the first space of ddl, then creates it from the
     * whole ddl.
     */
    private static void table(String route, String ddl) {
        DB.execute(DBRoute.of(route), "drop table if exists " + ddl.substring(0, ddl.indexOf(' ')));
        DB.execute(DBRoute.of(route), "create table " + ddl);
    }
}
