package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

class AssistBalanceRptPrintNewTest {

    private ReportView view;

    @AfterEach
    void tearDown() {
        SessionManager.getCurrent().unregister(view.getPageId());
        ThreadCache.remove("AccBalanceRptPrint-getParentOrg-5");
        ORM.storeClear();
        RequestContext.remove();
    }

    private static DynamicObject named(String entity, long id, String name) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("name", name);
        return o;
    }

    @Test
    void theHeadPrintsTheChosenBookTypeAndTheParentOrgByName() {
        RequestContext.getOrCreate().setUserId("1");
        ORM.storeSave(named("bos_org", 5L, "Group"));
        view = new ReportView("gl_rpt_assistbalance");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("booktype", named("bd_accountbookstype", 2L, "Main book"));
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 5L));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        view.getReportList().getReportModelImpl().setReportQueryParam(param);
        SessionManager.getCurrent().register(view);

        CustomDataSource head = new CustomDataSource("reporthead");
        head.setPageId(view.getPageId());
        head.setQueryField(new ArrayList<>(Arrays.asList("booktype", "parentorg")));
        CustomDataLoadEvent evt = new CustomDataLoadEvent(this, head);
        new AssistBalanceRptPrintNew().loadCustomData(evt);
        DataRowSet row = evt.getCustomDataRows().get(0);
        assertEquals("Main book", row.getField("booktype").getValue());
        assertEquals("Group", row.getField("parentorg").getValue());
    }
}
