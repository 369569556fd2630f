package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.SessionManager;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.report.ReportList;

class DailyFormRptPrintTest {

    private ReportView view;

    @AfterEach
    void tearDown() {
        if (view != null) {
            SessionManager.getCurrent().unregister(view.getPageId());
        }
        RequestContext.remove();
    }

    @Test
    void theMainSourcePrintsOnceAndNothingIsPrintedWithoutTheReportPage() {
        RequestContext.getOrCreate().setUserId("1");
        view = new ReportView("gl_rpt_daily");
        ReportList list = view.getReportList();
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        list.getReportModelImpl().setReportQueryParam(param);
        SessionManager.getCurrent().register(view);

        CustomPrintDataEntitiesArgs main = new CustomPrintDataEntitiesArgs(view.getPageId(), "main", true, null, null, null, null);
        new DailyFormRptPrint().customPrintDataEntities(main);
        assertEquals(1, main.getDataEntities().size());
        assertEquals("1", main.getDataEntities().get(0).getString("id"));

        CustomPrintDataEntitiesArgs orphan = new CustomPrintDataEntitiesArgs("no-such-page", "main", true, null, null, null, null);
        new DailyFormRptPrint().customPrintDataEntities(orphan);
        assertTrue(orphan.getDataEntities().isEmpty());
    }
}
