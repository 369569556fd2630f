/*
 * Tests the account balance report's filter check by adding one required item at a time. A helper
 * builds a fresh view and plug-in for each call, asserts that verifyQuery refuses the filter and
 * returns the last message. The prompts show that org is checked first, then book type, then the
 * chart of accounts.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class GLRptTemplatePluginTest {

    private static String refused(Object... kv) {
        ReportView view = new ReportView("gl_rpt_accountbalance");
        GLRptTemplatePlugin plugin = view.addPlugin(new GLRptTemplatePlugin());
        FilterInfo filter = new FilterInfo();
        for (int i = 0; i < kv.length; i += 2) {
            filter.addFilterItem((String) kv[i], kv[i + 1]);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertFalse(plugin.verifyQuery(param));
        return view.lastMessage().text;
    }

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void theReportFilterNeedsAnOrgABookTypeAndAChart() {
        RequestContext.getOrCreate();
        assertEquals("请选择核算组织。", refused());
        // Once the org is present, the refusal moves on to the book type.
        assertEquals("请选择账簿类型。", refused("org", 1L));
        assertEquals("请选择科目表。", refused("org", 1L, "booktype", 2L));
    }
}
