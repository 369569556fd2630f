package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;

class NoticeCheckFormRptTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    @Test
    void queryNeedsOrgAndCurrencyThenRunsBothSendAndReceiveLists() {
        ReportView view = new ReportView("gl_acnoticecheck");
        ReportList send = new ReportList("send");
        ReportList receive = new ReportList("receive");
        view.addControl(send);
        view.addControl(receive);
        view.addPlugin(new NoticeCheckFormRpt());
        view.getPluginProxy().fire(p -> p.afterCreateNewData(new EventObject(view)));

        view.refresh();
        assertEquals("请选择核算组织。", view.lastMessage().text);

        view.getModel().setValue("org", ref("bos_org", 1L));
        view.refresh();
        assertEquals("请选择“币种”。", view.lastMessage().text);
        assertNull(send.getReportModel().getReportQueryParam());
        assertFalse(view.isVisible("flexpanel"));

        view.getModel().setValue("currencyfield", ref("bd_currency", 1L));
        view.refresh();
        assertSame(view.getQueryParam(), send.getReportModel().getReportQueryParam());
        assertSame(view.getQueryParam(), receive.getReportModel().getReportQueryParam());
        assertTrue(view.isVisible("flexpanel"));
    }
}
