/*
 * Drives the form that manages the OLAP balance store: its saved sync info and its init and
 * force-init buttons. Before each test a sync-status record under SYNC_INFO_ID is stored with an
 * empty value. open creates new data and runs beforeBindData, so stored settings reach the model
 * before buttons are clicked. The last test also stores a period, an account book and a balance so
 * a forced init has data to sync, and then reads the result back through the OLAP query service.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.business.service.olap.AcctOlapServiceImpl;
import kd.fi.gl.interfaces.service.olap.MeasureType;

class OlapBalanceManagerFormPluginTest {

    /**
     * Id of the gl_sysstatus record whose value holds the form's sync info as JSON; setUp stores
     * it empty and the force-init test overwrites it.
     */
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
        // The force-init test sets this property, and clearing it here keeps its connection
        // setting out of the other tests.
        System.clearProperty("fi.gl.acct.shrek.connectParam");
        ORM.storeClear();
    }

    /**
     * The plugin comes back through a one-element array because the method already returns the
     * view; calling open again puts a new plugin, bound to the new view, into holder[0].
     */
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
        // With the empty stored value from setUp, the status starts at 0.
        assertEquals(0, view.getModel().getValue("initstatus"));
        view.getModel().setValue("initmonth", 5);
        view.getModel().setValue("yearcount", 2);
        view.getModel().setValue("initstatus", 1);
        view.getModel().setValue("synctime", new Date(1_700_000_000_000L));
        // Saving writes the four settings into the sync-status record, and the second open reads
        // them back into a new model.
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
        // A status of -1 is saved as the running state, so both init buttons must refuse
        // afterwards; only the plain init's message is checked.
        view.getModel().setValue("initstatus", -1);
        view.getModel().setValue("synctime", new Date());
        p[0].click(new EventObject(view.getControl("save")));

        KDBizException e = assertThrows(KDBizException.class, () -> p[0].click(new EventObject(view.getControl("init"))));
        assertEquals("In the process of initialization.", e.getMessage());
        assertThrows(KDBizException.class, () -> p[0].click(new EventObject(view.getControl("forceinit"))));
    }

    @Test
    void forceInitOfOneBookTypeSyncsThatTypesBooks() {
        System.setProperty("fi.gl.acct.shrek.connectParam", "datasource=mem");
        YearMonth month = YearMonth.now();
        // The period id is the year times 100 plus the month, so May 2024 gives 202405; the same
        // id serves as the book's current period and the balance's period.
        long period = month.getYear() * 100L + month.getMonthValue();
        // The period runs from midnight of the first day to midnight of the last day of the month,
        // in the system time zone.
        ZoneId zone = ZoneId.systemDefault();
        ORM.storeSave(stored("bd_period", "id", period, "periodyear", month.getYear(), "periodnumber", month.getMonthValue(),
            "periodtype", 5L, "begindate", Date.from(month.atDay(1).atStartOfDay(zone).toInstant()),
            "enddate", Date.from(month.atEndOfMonth().atStartOfDay(zone).toInstant()), "isadjustperiod", false));
        ORM.storeSave(stored("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "periodtype", 5L, "accounttable", 30L,
            "curperiod", period));
        DynamicObject balance = stored("gl_balance", "id", 1L, "org", 1L, "booktype", 9L, "account", 81L, "period", period,
            "endperiod", 99999999999L, "currency", 1L, "assgrp", 0L, "comassist1", 0L, "comassist2", 0L, "measureunit", 0L);
        // Every measure is set to zero first and then endlocal to ten, so endlocal is the only
        // nonzero amount for account 81.
        for (MeasureType measure : MeasureType.values()) {
            balance.set(measure.name(), BigDecimal.ZERO);
        }
        balance.set("endlocal", BigDecimal.TEN);
        ORM.storeSave(balance);
        // A yearCount of 1 replaces the empty sync info stored by setUp under the same id.
        ORM.storeSave(stored("gl_sysstatus", "id", SYNC_INFO_ID, "value", "{\"yearCount\":1}"));
        OlapBalanceManagerFormPlugin[] p = new OlapBalanceManagerFormPlugin[1];
        FormView view = open(p);
        // The params string limits the forced init to org 1 and book type 9, which is the book
        // stored above.
        view.getModel().setValue("params", "org=1&booktype=9");
        p[0].click(new EventObject(view.getControl("forceinit")));

        // Filters are sets of strings keyed by dimension, so this asks for account rows of org 1,
        // book type 9 and the current period; a first row for account 81 shows that the balance
        // reached the cube.
        DataSet cube = new AcctOlapServiceImpl().queryData(new String[] {"account"}, new MeasureType[] {MeasureType.endlocal},
            new HashMap<>(Map.of("org", new HashSet<>(Set.of("1")), "booktype", new HashSet<>(Set.of("9")),
                "period", new HashSet<>(Set.of(String.valueOf(period))))));
        assertEquals("81", cube.next().getString("account"));
    }

    /**
     * Sets name and value pairs in order and returns the object unsaved, so the caller can add
     * fields before storing it.
     */
    private static DynamicObject stored(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
