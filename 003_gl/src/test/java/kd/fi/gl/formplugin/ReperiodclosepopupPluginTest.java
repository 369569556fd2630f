/*
 * Checks the period list of the re-close popup for the gl app. Eight periods of type 7 are stored,
 * and each of three books has a start and a current period. Only orgs 1 and 2 are passed in, so
 * the expected range runs from the earliest start among them (202400002 of org 1) up to the period
 * before the latest current (202400007 of org 2), that is to 202400006. Org 3 starts earlier and
 * ends later, but it is not listed, so 202400001 and 202400008 stay out. Clicking OK with nothing
 * selected only shows a prompt.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class ReperiodclosepopupPluginTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Loads the period if it exists and creates it otherwise, so the ids saved in the loop are
     * reused as book references and never saved twice.
     */
    private static DynamicObject period(long id) {
        DynamicObject p = ORM.storeGet("bd_period", id);
        return p != null ? p : saved("bd_period", "id", id, "periodtype", 7L, "isadjustperiod", "0");
    }

    @Test
    void theGLPopupListsPeriodsFromTheEarliestStartUpToBeforeTheLatestCurrentPeriod() {
        for (long id = 202400001L; id <= 202400008L; id++) {
            period(id);
        }
        saved("gl_accountbook", "id", 10L, "org", 1L, "periodtype", 7L,
                "startperiod", period(202400002L), "curperiod", period(202400005L));
        saved("gl_accountbook", "id", 20L, "org", 2L, "periodtype", 7L,
                "startperiod", period(202400003L), "curperiod", period(202400007L));
        saved("gl_accountbook", "id", 30L, "org", 3L, "periodtype", 7L,
                "startperiod", period(202400001L), "curperiod", period(202400008L));

        FormView view = new FormView("gl_reperiodclosepopup", null);
        view.getFormShowParameter().setCustomParam("appid", "gl");
        view.getFormShowParameter().setCustomParam("periodtype", 7L);
        view.getFormShowParameter().setCustomParam("orglist", "[1,2]");
        view.getFormShowParameter().setCustomParam("entityname", "gl_accountbook");
        ReperiodclosepopupPlugin plugin = view.addPlugin(new ReperiodclosepopupPlugin());
        plugin.afterCreateNewData(new EventObject(view));

        BillList list = view.getControl("billlistap");
        QFilter filter = list.getFilterParameter().getFilter();
        // Running the list's filter against every stored period shows exactly which periods the
        // popup would list, sorted by id.
        List<Object> listed = ORM.storeLoad("bd_period", new QFilter[] {filter}).stream()
                .map(DynamicObject::getPkValue).sorted().collect(Collectors.toList());
        assertEquals(List.of(202400002L, 202400003L, 202400004L, 202400005L, 202400006L), listed);

        // No period has been selected, so OK shows the prompt to choose a period to re-close.
        plugin.click(new EventObject(view.getControl("okbtn")));
        assertEquals("请选择需要反结账的期间。", view.lastMessage().text);
    }
}
