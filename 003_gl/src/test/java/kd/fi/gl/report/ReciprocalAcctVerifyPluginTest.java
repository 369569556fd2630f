/*
 * Tests that the reciprocal-account report's verifyQuery refuses a filter with no start period,
 * and that the message it shows depends on the page cache. With no entry under the key built from
 * org 1 and book type 2, the user is told to end reciprocal initialisation first. Once an entry is
 * present, the message asks for a start period instead.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class ReciprocalAcctVerifyPluginTest {

    /**
     * Builds a reference with only its id set, which is enough to set a base-data field on the
     * model.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    @Test
    void withoutAStartPeriodTheUserIsToldToEndReciprocalInitFirstUnlessItWasEnded() {
        ReportView view = new ReportView("gl_reciprocal_acct_report");
        view.getModel().setValue("org", ref("bos_org", 1L));
        view.getModel().setValue("booktype", ref("bd_accountbookstype", 2L));
        ReciprocalAcctVerifyPlugin plugin = view.addPlugin(new ReciprocalAcctVerifyPlugin());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        filter.addFilterItem("booktype", 2L);
        filter.addFilterItem("accounttable", 3L);
        filter.addFilterItem("periodtype", 4L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);

        assertFalse(plugin.verifyQuery(param));
        assertEquals("请结束往来初始化，再来查询往来账。", view.lastMessage().text);

        // The key joins the org id, the book type id and "init" with "+". Any value stored there
        // counts as an ended initialisation for org 1 and book type 2.
        view.getPageCache().put("1+2+init", "1");
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请选择开始期间。", view.lastMessage().text);
    }
}
