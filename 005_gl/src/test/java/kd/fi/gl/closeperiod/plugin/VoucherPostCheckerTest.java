/*
 * Tests VoucherPostChecker: for book type 2, an unposted voucher in the period blocks the org's
 * close unless the voucher's status exempts it. voucher() saves a gl_voucher with the given status
 * and posted flag.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.ORM;

class VoucherPostCheckerTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static void voucher(long id, long org, long period, String status, boolean posted) {
        DynamicObject v = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        v.set("id", id);
        v.set("org", org);
        v.set("booktype", 2L);
        v.set("period", period);
        v.set("billstatus", status);
        v.set("ispost", posted);
        ORM.storeSave(v);
    }

    private static CheckResult check(long org, long period) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(org);
        context.setSubBizAppId("2");
        context.setPeriodId(period);
        return new VoucherPostChecker().execute(context);
    }

    @Test
    void anUnpostedVoucherThatIsNotVoidedBlocksTheClose() throws Throwable {
        // Period 202400003 holds a posted 'C' voucher and an unposted 'D' voucher and passes, so
        // status 'D' is exempt. The unposted 'A' voucher in 202400004 makes that period fail.
        voucher(1L, 1L, 202400003L, "C", true);
        voucher(2L, 1L, 202400003L, "D", false);
        voucher(3L, 1L, 202400004L, "A", false);
        assertTrue(check(1L, 202400003L).getIsSuccess());

        CheckResult open = check(1L, 202400004L);
        assertFalse(open.getIsSuccess());
        // The failing result opens gl_voucher as its online view and carries exactly one message.
        assertEquals("gl_voucher", open.getOnlineViewId());
        assertEquals(List.of("存在未过账凭证。"), open.getMessages());
    }
}
