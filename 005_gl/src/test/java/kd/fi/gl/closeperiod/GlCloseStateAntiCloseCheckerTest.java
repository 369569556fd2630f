/*
 * Tests that GlCloseStateAntiCloseChecker.instance refuses to reopen a business app's period while
 * a linked GL book has already closed that period. The test registers the gl and business
 * devportal apps, a book registration for the business app, and a BizSystemCloseStatus check item
 * under the gl app. gl_bizbookrelation then links org 1 of the business app to book 10. Book 10's
 * current period is 202400006, so period 202400005 counts as closed by GL until a gl_openedperiod
 * row reopens it.
 */
package kd.fi.gl.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.orm.ORM;

class GlCloseStateAntiCloseCheckerTest {

    // App ids and the business app number are unique to this test: the stand-in registries have no clear.
    private static final String BIZ_APP = "glcsaccbiz";
    private static final String BIZ_APP_ID = "glcsacc-bizapp";
    private static final String GL_APP_ID = "glcsacc-gl";

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    /**
     * Builds an entity of the given type from alternating key/value arguments, saves it and
     * returns the saved object. Arguments must come in pairs, and each key must be a String.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void aBusinessPeriodMayNotReopenWhileItsLinkedGLBookHasClosedIt() {
        saved("bos_devportal_bizapp", "id", GL_APP_ID, "number", "gl");
        saved("bos_devportal_bizapp", "id", BIZ_APP_ID, "number", BIZ_APP);
        BookRegisterInfo info = new BookRegisterInfo();
        info.setBizApp(BIZ_APP);
        BookRegisterService.register(info);
        CheckItemDetail item = new CheckItemDetail();
        item.setBizAppId(GL_APP_ID);
        item.setSubBizAppId("2");
        item.setNumber("BizSystemCloseStatus");
        ClosePeriodCheckExecutor.register(item);

        saved("gl_bizbookrelation", "id", 1L, "bizapp", BIZ_APP_ID, "bizorg", saved("bos_org", "id", 1L),
                "glbook", 10L);
        saved("gl_accountbook", "id", 10L, "org", saved("bos_org", "id", 1L),
                "bookstype", saved("bd_accountbookstype", "id", 2L), "curperiod", saved("bd_period", "id", 202400006L));
        GlCloseStateAntiCloseChecker checker = GlCloseStateAntiCloseChecker.instance;

        // Period 202400005 lies before book 10's current period, so the check fails. Period
        // 202400006 passes, and org 2 has no relation row, so it passes too.
        AnitCloseCheckResult closed = checker.check("ap_finalcheckout", BIZ_APP, "", 1L, "", 202400005L);
        assertFalse(closed.isSuccess());
        assertEquals("存在关联总账账簿当期已结账，业务系统不允许反结账。", closed.getResultMessage());
        assertTrue(checker.check("ap_finalcheckout", BIZ_APP, "", 1L, "", 202400006L).isSuccess());
        assertTrue(checker.check("ap_finalcheckout", BIZ_APP, "", 2L, "", 202400005L).isSuccess());

        saved("gl_openedperiod", "id", 5L, "org", 1L, "booktype", 2L, "period", saved("bd_period", "id", 202400005L));
        // Clearing the thread cache after saving the opened period means the final check is not
        // answered from values cached during the earlier checks.
        ThreadCache.clear();
        assertTrue(checker.check("ap_finalcheckout", BIZ_APP, "", 1L, "", 202400005L).isSuccess());
    }
}
