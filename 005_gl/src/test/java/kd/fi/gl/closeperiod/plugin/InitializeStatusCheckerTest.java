/*
 * Tests InitializeStatusChecker: a book may close only when the gl_endinit row for its org and
 * book type has isendinit true.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.ORM;

class InitializeStatusCheckerTest {

    /**
     * The checker is called through the IClosePeriodCheckPlugin interface, and the book type
     * travels as the sub-app id string.
     */
    private static CheckResult check(long org, long booksType) throws Throwable {
        CheckContext context = new CheckContext();
        context.setOrgId(org);
        context.setSubBizAppId(String.valueOf(booksType));
        IClosePeriodCheckPlugin checker = new InitializeStatusChecker();
        return checker.execute(context);
    }

    @Test
    void onlyABookWhoseInitializationHasEndedMayClose() throws Throwable {
        ORM.storeClear();
        // Org 1 gets book type 2 with isendinit true and book type 3 with isendinit false.
        for (long booksType : new long[] {2L, 3L}) {
            DynamicObject endInit = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_endinit"));
            endInit.set("org", 1L);
            endInit.set("bookstype", booksType);
            endInit.set("isendinit", booksType == 2L);
            ORM.storeSave(endInit);
        }

        CheckResult ended = check(1L, 2L);
        assertTrue(ended.getIsSuccess());
        assertEquals(List.of("初始化已完成。"), ended.getMessages());

        CheckResult notEnded = check(1L, 3L);
        assertFalse(notEnded.getIsSuccess());
        assertEquals(List.of("未完成初始化"), notEnded.getMessages());
        // Org 9 has no gl_endinit row, and the check returns a failed result instead of throwing.
        assertFalse(check(9L, 2L).getIsSuccess());
    }
}
