/*
 * Checks that the balance report's form plug-in stamps every query it is given with its own custom
 * parameters. Two fresh query parameters pass through beforeQuery on one view. The first must then
 * carry the default row limit of 100000, the view's page id and a batch id, and its batch id must
 * differ from the second's.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class AssistBalFormRptTest {

    @AfterEach
    void tearDown() {
        // The request context is bound to the thread, so it is removed here or the next test on
        // this thread would inherit it.
        RequestContext.remove();
    }

    @Test
    void eachQueryGetsANewBatchAndTheDefaultRowLimit() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_assistbalance");
        AssistBalFormRpt plugin = view.addPlugin(new AssistBalFormRpt());
        ReportQueryParam first = new ReportQueryParam();
        first.setFilter(new FilterInfo());
        plugin.beforeQuery(first);
        ReportQueryParam second = new ReportQueryParam();
        second.setFilter(new FilterInfo());
        plugin.beforeQuery(second);
        assertEquals(100000, first.getCustomParam().get("maxRowLimit"));
        assertEquals(view.getPageId(), first.getCustomParam().get("pageId"));
        assertNotNull(first.getCustomParam().get("batchId"));
        // Comparing against the second query shows that the batch id is made per beforeQuery call,
        // not once per plug-in.
        assertNotEquals(first.getCustomParam().get("batchId"), second.getCustomParam().get("batchId"));
    }
}
