package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

class AssgrpDefValListTest {

    private static BeforeShowBillFormEvent show(Object org, Object table) {
        ListView view = new ListView("gl_assgrpdefval");
        if (org != null) {
            view.getFormShowParameter().setCustomParam("org", org);
        }
        if (table != null) {
            view.getFormShowParameter().setCustomParam("accounttable", table);
        }
        AssgrpDefValList plugin = view.addPlugin(new AssgrpDefValList());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, new BillShowParameter());
        plugin.beforeShowBill(e);
        return e;
    }

    @Test
    void billOpensOnlyWithOrgAndAccountTableAndGetsThem() {
        BeforeShowBillFormEvent ok = show(100L, 7L);
        assertFalse(ok.isCancel());
        assertEquals(100L, (Long) ok.getParameter().getCustomParam("org"));
        assertEquals(7L, (Long) ok.getParameter().getCustomParam("accounttable"));

        assertTrue(show(100L, null).isCancel());
        assertTrue(show(null, 7L).isCancel());
    }
}
