/*
 * Tests InitializeCashFlowCloseChecker, which reads a book's cash-flow start period and its
 * isendinitcashflow flag. book() saves a gl_accountbook with id org*10+booksType and can link a
 * bd_period as cashinitperiod. check() passes the book type through the context's sub-app id as a
 * string.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.orm.ORM;

class InitializeCashFlowCloseCheckerTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static void book(long org, long booksType, long cashInitPeriod, boolean ended) {
        DynamicObject book = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_accountbook"));
        book.set("id", org * 10 + booksType);
        book.set("org", org);
        book.set("bookstype", booksType);
        // A period id of 0 saves the book with no cashinitperiod at all; org 3 below covers that
        // case.
        if (cashInitPeriod != 0L) {
            DynamicObject period = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
            period.set("id", cashInitPeriod);
            book.set("cashinitperiod", period);
        }
        book.set("isendinitcashflow", ended);
        ORM.storeSave(book);
    }

    private static CheckResult check(long org, long booksType, long period) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(org);
        context.setSubBizAppId(String.valueOf(booksType));
        context.setPeriodId(period);
        return new InitializeCashFlowCloseChecker().execute(context);
    }

    @Test
    void cashFlowMustEndInitializationBeforeItsStartPeriodCloses() throws Throwable {
        book(1L, 2L, 202400003L, false);
        // Closing start period 202400003 while isendinitcashflow is false fails. Closing
        // 202400002, before the start, passes with a no-action message.
        CheckResult notEnded = check(1L, 2L, 202400003L);
        assertFalse(notEnded.getIsSuccess());
        assertEquals(List.of("现金流量需要执行结束初始化。"), notEnded.getMessages());

        CheckResult before = check(1L, 2L, 202400002L);
        assertTrue(before.getIsSuccess());
        assertEquals(List.of("现金流量无需执行结束初始化。"), before.getMessages());

        // Period 202400005 passes once initialization has ended (org 2) and also when no start
        // period is set (org 3). Org 9 has no book and throws.
        book(2L, 2L, 202400003L, true);
        assertTrue(check(2L, 2L, 202400005L).getIsSuccess());
        book(3L, 2L, 0L, false);
        assertTrue(check(3L, 2L, 202400005L).getIsSuccess());

        assertThrows(KDBizException.class, () -> check(9L, 2L, 202400005L));
    }
}
