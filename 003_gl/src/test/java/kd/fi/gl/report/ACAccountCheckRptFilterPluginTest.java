/*
 * Checks the filter validation of the account check report. It first rejects a start period after
 * the end period, then rejects a query with no assist dimension. The same filter is validated
 * twice with only the period range fixed between calls, and each refusal is read from the view's
 * last message.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class ACAccountCheckRptFilterPluginTest {

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void theCheckNeedsAnOrderedPeriodRangeAndAnAssistDimension() {
        ReportView view = new ReportView("gl_rpt_acaccountcheck");
        ACAccountCheckRptFilterPlugin plugin = view.addPlugin(new ACAccountCheckRptFilterPlugin());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        filter.addFilterItem("booktype", 2L);
        filter.addFilterItem("accounttable", 3L);
        filter.addFilterItem("periodtype", 4L);
        filter.addFilterItem("startperiod", 202406L);
        // End 202405 is before start 202406, so the range check fails first.
        filter.addFilterItem("endperiod", 202405L);
        filter.addFilterItem("daterange_startdate", new Date());
        filter.addFilterItem("account1", 11L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);

        assertFalse(plugin.verifyQuery(param));
        assertEquals("开始日期不能大于结束日期。", view.lastMessage().text);

        // Setting endperiod equal to startperiod clears the range error and leaves only the
        // missing assist dimension; account1 alone doesn't satisfy it.
        filter.addFilterItem("endperiod", 202406L);
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请添加核算维度。", view.lastMessage().text);
    }
}
