package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

class ManageRptitemListTest {

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    private static BillShowParameter addNew(ListView view, ManageRptitemList plugin) {
        BillShowParameter param = new BillShowParameter();
        param.setBillStatus(BillOperationStatus.ADDNEW);
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, param));
        return param;
    }

    @Test
    void aNewReportItemOpensForTheChosenOrgOrIsRefusedWithoutAnyOrg() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);

        ListView view = new ListView("gl_manage_rptitem");
        ManageRptitemList plugin = view.addPlugin(new ManageRptitemList());
        KDBizException refused = assertThrows(KDBizException.class, () -> addNew(view, plugin));
        assertEquals("请选择核算组织。", refused.getMessage());

        view.getPageCache().put("org", "92001");
        BillShowParameter param = addNew(view, plugin);
        assertEquals(Map.of("datasource", 2, "org", "92001", "addnew", 1), param.getCustomParams());
    }
}
