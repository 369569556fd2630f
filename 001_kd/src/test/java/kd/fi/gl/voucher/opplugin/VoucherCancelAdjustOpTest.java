/*
 * Checks that VoucherCancelAdjustOp clears a voucher's supplementary cash flow. It also checks
 * that the operation refuses vouchers that are archived, in a period without an opened record for
 * their org and book type, or audited while the org's mdifyauditcfitem parameter is false. Helpers
 * store gl_openedperiod records and a header-only copy of each voucher, while the operation
 * receives the full copy with its entry. Messages are grouped by pk, so the assertions check the
 * exact set of refused vouchers.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class VoucherCancelAdjustOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * The record id is org * 1000 + period % 1000, e.g. org 8 and period 202405 give 8405, so org
     * 1 and org 8 opened for the same period get different ids; the book type is always 9.
     */
    private static void opened(long org, long period) {
        DynamicObject o = ref("gl_openedperiod", org * 1000 + period % 1000);
        o.set("org", ref("bos_org", org));
        o.set("booktype", ref("bd_accountbookstype", 9L));
        o.set("period", ref("bd_period", period));
        ORM.storeSave(o);
    }

    /** A voucher as stored, and the copy the operation works on. */
    private static DynamicObject voucher(long id, long org, long period, String status) {
        // Also gives the voucher suppstatus "b" and one entry with id id * 10, supplementary item
        // 5 and amount 80, which the cancel test expects to be cleared.
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", org));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("period", ref("bd_period", period));
        v.set("billstatus", status);
        v.set("suppstatus", "b");
        DynamicObject entry = v.getDynamicObjectCollection("entries").addNew();
        entry.set("id", id * 10);
        entry.set("suppcfitem", ref("gl_cashflowitem", 5L));
        entry.set("suppcfamount", new BigDecimal("80"));
        ORM.storeSave(storedCopy(v));
        return v;
    }

    /**
     * Copies only org, booktype, period, billstatus and suppstatus, so the stored row has no
     * entries of its own.
     */
    private static DynamicObject storedCopy(DynamicObject v) {
        DynamicObject stored = ref("gl_voucher", v.getLong("id"));
        for (String k : new String[] {"org", "booktype", "period", "billstatus", "suppstatus"}) {
            stored.set(k, v.get(k));
        }
        return stored;
    }

    private static Map<Object, String> messages(OperationResult result) {
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        return messages;
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void cancellingTheAdjustmentClearsTheSupplementaryCashFlow() {
        opened(1L, 202405L);
        DynamicObject v = voucher(1L, 1L, 202405L, "B");

        OperationResult result = OperationRunner.run("canceladjust", TYPE, new DynamicObject[] {v}, null, new VoucherCancelAdjustOp());

        assertEquals(Map.of(), messages(result));
        assertTrue(result.isSuccess());
        // The stored entry can only come from what the operation saved, since the stored copy had
        // none. suppstatus goes from b to a, the item becomes null and the amount compares equal
        // to zero.
        DynamicObject stored = ORM.storeGet("gl_voucher", 1L);
        assertEquals("a", stored.getString("suppstatus"));
        DynamicObject entry = stored.getDynamicObjectCollection("entries").get(0);
        assertNull(entry.get("suppcfitem"));
        assertEquals(0, BigDecimal.ZERO.compareTo(entry.getBigDecimal("suppcfamount")));
    }

    @Test
    void cancellingIsRefusedForArchivedClosedAndProtectedAuditedVouchers() {
        // Turns mdifyauditcfitem off for org 8 in the gl app, so audited voucher 4 is refused.
        SystemParamServiceHelper.setAppParameter(AppMetadataCache.getAppInfo("gl").getId(), 8L, "mdifyauditcfitem", false);
        opened(8L, 202405L);
        // Filing record for voucher 2 with filingstatus "1", which the operation reports as
        // archived.
        DynamicObject filed = ref("gl_filingdata", 1L);
        filed.set("voucherid", 2L);
        filed.set("filingstatus", "1");
        ORM.storeSave(filed);

        // Voucher 3's period 202404 has no opened record for org 8, so it gets the closed-period
        // message.
        OperationResult result = OperationRunner.run("canceladjust", TYPE, new DynamicObject[] {
                voucher(2L, 8L, 202405L, "B"), // archived
                voucher(3L, 8L, 202404L, "B"), // closed period
                voucher(4L, 8L, 202405L, "C"), // audited, and the org protects audited vouchers
        }, null, new VoucherCancelAdjustOp());

        assertEquals(Map.of(2L, "凭证已归档，无法取消调整。",
                3L, "当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。",
                4L, "“修改已审核凭证现金流量”参数已关闭，已审核凭证和已过账凭证不允许修改补充资料。"), messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void theClosedPeriodIsCheckedForEachBookType() {
        opened(8L, 202405L); // open in book type 9 only
        DynamicObject otherBook = voucher(6L, 8L, 202405L, "B");
        // Moves the voucher to book type 10 and stores the copy again so the saved row matches.
        // Org 8 period 202405 is opened only for book type 9, so voucher 6 is refused while
        // voucher 5 passes.
        otherBook.set("booktype", ref("bd_accountbookstype", 10L));
        ORM.storeSave(storedCopy(otherBook));

        OperationResult result = OperationRunner.run("canceladjust", TYPE, new DynamicObject[] {
                voucher(5L, 8L, 202405L, "B"), otherBook}, null, new VoucherCancelAdjustOp());

        assertEquals(Map.of(6L, "当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。"), messages(result));
    }
}
