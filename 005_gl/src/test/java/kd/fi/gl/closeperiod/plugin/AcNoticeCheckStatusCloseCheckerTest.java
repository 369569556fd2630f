/*
 * Tests AcNoticeCheckStatusCloseChecker for org 1 and book type '2': a notice with check status
 * '0' in the checked period blocks the close. notice() gives each gl_acnotice its own gl_voucher,
 * with an id ten times the notice id. That voucher supplies the notice's org, book type and
 * period.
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

class AcNoticeCheckStatusCloseCheckerTest {

    @AfterEach
    void clear() {
        // Clearing the store after each test keeps vouchers and notices from leaking into the next
        // test.
        ORM.storeClear();
    }

    private static void notice(long id, long period, String checkStatus) {
        DynamicObject voucher = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucher"));
        voucher.set("id", id * 10);
        voucher.set("org", 1L);
        voucher.set("booktype", 2L);
        voucher.set("period", period);
        ORM.storeSave(voucher);
        DynamicObject notice = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_acnotice"));
        notice.set("id", id);
        notice.set("voucher", voucher);
        notice.set("checkstatus", checkStatus);
        ORM.storeSave(notice);
    }

    private static CheckResult check(long period) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(1L);
        context.setSubBizAppId("2");
        context.setPeriodId(period);
        return new AcNoticeCheckStatusCloseChecker().execute(context);
    }

    @Test
    void anUncheckedNoticeOfThePeriodBlocksTheClose() throws Throwable {
        // Period 202400003 has only a status '1' notice and passes. Period 202400004 has a status
        // '0' notice and fails with a single message.
        notice(1L, 202400003L, "1");
        notice(2L, 202400004L, "0");
        assertTrue(check(202400003L).getIsSuccess());

        CheckResult unchecked = check(202400004L);
        assertFalse(unchecked.getIsSuccess());
        assertEquals(List.of("存在往来通知单未勾稽。"), unchecked.getMessages());
    }
}
