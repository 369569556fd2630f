/*
 * Checks that beforeQuery of the account balance report, for a filter with enablev2 set, clears
 * the export flag left in the page cache and names flexorgid as the custom flex-org field.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class AccBalanceFormRptTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void aV2QueryDropsTheStaleExportFlagAndNamesTheFlexOrgField() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_accountbalance");
        AccBalanceFormRpt plugin = view.addPlugin(new AccBalanceFormRpt());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("enablev2", true);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        view.setQueryParam(param);
        // This is a leftover export flag from an earlier action, and beforeQuery must remove it.
        view.getPageCache().put(AccBalanceFormRpt.EXPORTEXCEL, "true");
        plugin.beforeQuery(param);
        assertNull(view.getPageCache().get(AccBalanceFormRpt.EXPORTEXCEL));
        // The field name reaches the query through the param's custom parameters.
        assertEquals("flexorgid", param.getCustomParam().get("flexorgidfield"));
    }
}
