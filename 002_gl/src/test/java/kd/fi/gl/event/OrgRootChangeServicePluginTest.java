/*
 * Sends the organization root-reset event through the general ledger plugin and checks the report
 * it returns. A reset with no views, or with only view 11, passes and writes no change record. A
 * reset of view 10 gets a W report, whose result text starts with the failure prefix, and one
 * change record with execution status 2.
 */
package kd.fi.gl.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.org.model.OrgChangeCheckReport;

class OrgRootChangeServicePluginTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static OrgChangeCheckReport handle(String synViews) {
        // The event variables carry the subscription id and the change record id as strings; the
        // report gives them back as the longs 77 and 88.
        String vars = "{\"subscription_id\":\"77\",\"base_orgchange_resetroot\":{\"changerecordid\":\"88\",\"synviews\":" + synViews + "}}";
        return new OrgRootChangeServicePlugin().handleEventAndReturnCheckReport(new KDBizEvent(1L, "e", vars));
    }

    @Test
    void noAccountingViewPassesWithoutChangeRecord() {
        OrgChangeCheckReport none = handle("[]");
        assertEquals("P", none.getCheckStatus());
        assertEquals("通过。", none.getCheckResult());
        assertEquals(77L, none.getEventId());
        assertEquals(88L, none.getChangeRecordId());

        OrgChangeCheckReport otherView = handle("[{\"viewid\":11,\"oldrootid\":1,\"newrootid\":2}]");
        assertEquals("P", otherView.getCheckStatus());
        assertTrue(ORM.storeLoad("gl_org_changerecord", new QFilter[0]).isEmpty());
    }

    @Test
    void failedResetIsReportedAndRecorded() {
        OrgChangeCheckReport report = handle("[{\"viewid\":10,\"oldrootid\":1,\"newrootid\":2}]");
        assertEquals("W", report.getCheckStatus());
        assertTrue(report.getCheckResult().startsWith("总账重置根组织失败，失败原因："), report.getCheckResult());
        // Only this failing case leaves a row in gl_org_changerecord, while the passing cases
        // leave the store empty.
        List<DynamicObject> records = ORM.storeLoad("gl_org_changerecord", new QFilter[0]);
        assertEquals(1, records.size());
        assertEquals("2", records.get(0).getString("executionstatus"));
    }
}
