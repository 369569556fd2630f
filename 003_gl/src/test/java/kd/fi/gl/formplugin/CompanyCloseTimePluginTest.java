/*
 * Exercises two form plug-ins through the in-process form view, data model and ORM store: the
 * close-time form's save button and the period-close monitor's period picker. Before each test,
 * setUp installs a request context for user 1 and marks that user as administrator. Afterwards,
 * tearDown empties the ORM store, revokes the permissions and removes the context, so no test sees
 * another's records or rights. The helper saved stores a record built from key/value pairs. The
 * helper open builds the close-time form with one bookclosetime entry row per company/day pair.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CompanyCloseTimePluginTest {

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        // The context is installed both as the default and for the current thread, and tearDown
        // undoes both.
        RequestContext.set(rc);
        PermissionServiceHelper.setAdminUser(1L, true);
    }

    @AfterEach
    void tearDown() {
        // Records written by saved stay in the shared store until it is cleared here.
        ORM.storeClear();
        PermissionServiceHelper.revokeAll();
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    /**
     * The arguments alternate field name and value; an odd count makes kv[i + 1] run past the end
     * and throw.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * The arguments alternate company and day, one new entry row per pair; a null day is allowed
     * and leaves that row's close time empty.
     */
    private static FormView open(Object... companyAndDay) {
        FormDataModel model = new FormDataModel("gl_autocloseperiod");
        FormView view = new FormView("gl_autocloseperiod", model);
        for (int i = 0; i < companyAndDay.length; i += 2) {
            int row = model.createNewEntryRow("bookclosetime");
            model.setValue("company", companyAndDay[i], row);
            model.setValue("closetime", companyAndDay[i + 1], row);
        }
        view.addPlugin(new CompanyCloseTimePlugin());
        return view;
    }

    @Test
    void saveReplacesTheStoredCloseDaysWithTheCompleteRowsUnlessADayPasses31() {
        DynamicObject org1 = saved("bos_org", "id", 1L);
        DynamicObject org2 = saved("bos_org", "id", 2L);
        // A stored close day for company 5 lets the test show whether saving merges with or
        // replaces what is already stored.
        saved("gl_closebooktimedata", "id", 99L, "company", saved("bos_org", "id", 5L), "closeday", 10);

        // 32 exceeds the limit of 31, so the save is refused: the message is shown, the form stays
        // open and the store still holds only company 5's record.
        FormView tooLate = open(org1, 32);
        ((CompanyCloseTimePlugin) tooLate.getPlugins().get(0)).click(new EventObject(tooLate.getControl("save_btn")));
        assertEquals("“结账时间”不能超过31。", tooLate.lastMessage().text);
        assertFalse(tooLate.isClosed());
        assertEquals(1, ORM.storeLoad("gl_closebooktimedata", null).size());

        // Company 2 has no day, so its row is incomplete; after saving, only company 1 with day 25
        // is stored, and company 5's old record is gone.
        FormView view = open(org1, 25, org2, null);
        ((CompanyCloseTimePlugin) view.getPlugins().get(0)).click(new EventObject(view.getControl("save_btn")));
        assertTrue(view.isClosed());
        List<DynamicObject> stored = ORM.storeLoad("gl_closebooktimedata", null);
        assertEquals(1, stored.size());
        assertEquals(1L, stored.get(0).getLong("company_id"));
        assertEquals(25, stored.get(0).getInt("closeday"));
    }

    @Test
    void theMonitorsPeriodPickerListsThePeriodsOfThePeriodTypeChosenLast() {
        FormView view = new FormView("gl_periodclosemonitor", new FormDataModel("gl_periodclosemonitor"));
        PeriodclosemonitorPlugin plugin = view.addPlugin(new PeriodclosemonitorPlugin());
        plugin.registerListener(new EventObject(view));
        // Period type 3 is chosen on the monitor before the picker is opened, so the picker must
        // reflect that choice.
        view.getModel().setValue("periodtype", saved("bd_periodtype", "id", 3L));

        ListShowParameter picker = (ListShowParameter) ((BasedataEdit) view.getControl("periodfield")).showF7(-1).getFormShowParameter();

        // The picker's first filter carries the chosen period type's id, 3.
        assertEquals(3L, picker.getListFilterParameter().getQFilters().get(0).getValue());
    }
}
