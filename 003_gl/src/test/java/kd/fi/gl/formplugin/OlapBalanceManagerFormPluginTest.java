package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.EventObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class OlapBalanceManagerFormPluginTest {

    private static final long SYNC_INFO_ID = 2088645805056777216L;

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        DynamicObject status = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_sysstatus"));
        status.set("id", SYNC_INFO_ID);
        status.set("value", "");
        ORM.storeSave(status);
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static FormView open(OlapBalanceManagerFormPlugin[] holder) {
        FormDataModel model = new FormDataModel("gl_olapbalmanager");
        model.createNewData();
        FormView view = new FormView("gl_olapbalmanager", model);
        holder[0] = view.addPlugin(new OlapBalanceManagerFormPlugin());
        holder[0].beforeBindData(new EventObject(view));
        return view;
    }

    @Test
    void savedSyncInfoIsShownWhenTheFormOpensAgain() {
        OlapBalanceManagerFormPlugin[] p = new OlapBalanceManagerFormPlugin[1];
        FormView view = open(p);
        assertEquals(0, view.getModel().getValue("initstatus"));
        view.getModel().setValue("initmonth", 5);
        view.getModel().setValue("yearcount", 2);
        view.getModel().setValue("initstatus", 1);
        view.getModel().setValue("synctime", new Date(1_700_000_000_000L));
        p[0].click(new EventObject(view.getControl("save")));

        FormView again = open(p);
        assertEquals(5, again.getModel().getValue("initmonth"));
        assertEquals(2, again.getModel().getValue("yearcount"));
        assertEquals(1, again.getModel().getValue("initstatus"));
        assertEquals(new Date(1_700_000_000_000L), again.getModel().getValue("synctime"));
    }

    @Test
    void initIsRefusedWhileAnInitIsRunning() {
        OlapBalanceManagerFormPlugin[] p = new OlapBalanceManagerFormPlugin[1];
        FormView view = open(p);
        view.getModel().setValue("initstatus", -1);
        view.getModel().setValue("synctime", new Date());
        p[0].click(new EventObject(view.getControl("save")));

        KDBizException e = assertThrows(KDBizException.class, () -> p[0].click(new EventObject(view.getControl("init"))));
        assertEquals("In the process of initialization.", e.getMessage());
        assertThrows(KDBizException.class, () -> p[0].click(new EventObject(view.getControl("forceinit"))));
    }
}
