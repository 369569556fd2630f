/*
 * Tests the cash flow report's query checks by walking the filter from empty towards complete. For
 * each step, a helper builds a fresh view and plug-in, fills a filter from key-value pairs,
 * asserts that verifyQuery refuses it and returns the view's last message. The test compares that
 * message with the prompt expected at each stage.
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

class CashFlowFormRptTest {

    private static String refused(Object... kv) {
        ReportView view = new ReportView("gl_rpt_cashflow");
        CashFlowFormRpt plugin = view.addPlugin(new CashFlowFormRpt());
        FilterInfo filter = new FilterInfo();
        // kv holds a key at each even position and its value at the next, so its length must be
        // even.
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
    void theCashFlowQueryNeedsALevelARealOrgAndItsPeriodOrDates() {
        RequestContext.getOrCreate();
        // With no item level at all, the item-level prompt comes first.
        assertEquals("请输入项目级次。", refused());
        // orgtype 3 with a level given is refused because the accounting orgs under the virtual
        // org have different base currencies.
        assertEquals("该虚体下的核算组织本位币不同，无法查询。", refused("itemlevel", "1", "orgtype", "3"));
        // isquerybyperiod chooses which range is demanded: true asks for the period and false for
        // the dates.
        assertEquals("请先选择“期间”。", refused("itemlevel", "1", "isquerybyperiod", true));
        assertEquals("请先选择“日期”。", refused("itemlevel", "1", "isquerybyperiod", false));
    }
}
