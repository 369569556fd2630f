package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class ImportGLAccountBookTest {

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

    private static Map<String, Object> number(String number) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", number);
        return m;
    }

    @Test
    @SuppressWarnings("unchecked")
    void anImportedRowIsBoundByIdAndItsCurrentPeriodIsItsStartPeriod() {
        saved("bd_period_type", "id", 7L, "number", "PT01");
        saved("bd_period", "id", 202400001L, "number", "202401", "periodtype", 8L);
        saved("bd_period", "id", 202400002L, "number", "202401", "periodtype", 7L);
        saved("bd_accounttable", "id", 30L, "number", "T01");
        saved("bos_org", "id", 1L, "number", "ORG1");
        saved("bd_currency", "id", 40L, "number", "CNY", "enable", true);

        Map<String, Object> row = new HashMap<>();
        row.put("periodtype", number("PT01"));
        row.put("startperiod", number("202401"));
        row.put("curperiod", number(""));
        row.put("accounttable", number("T01"));
        row.put("org", number("ORG1"));
        row.put("accountingsys", number("SYS"));
        row.put("basecurrency", number("CNY"));

        FormView view = new FormView("gl_accountbook", new FormDataModel("gl_accountbook"));
        ImportGLAccountBook plugin = view.addPlugin(new ImportGLAccountBook());
        BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view, row, new HashMap<>());
        plugin.beforeImportData(e);

        assertFalse(e.isCancel());
        Map<String, Object> start = (Map<String, Object>) row.get("startperiod");
        assertEquals("202400002", start.get("id"));
        assertEquals("id", start.get("importprop"));
        assertEquals("202400002", ((Map<String, Object>) row.get("curperiod")).get("id"));
        assertEquals("40", ((Map<String, Object>) row.get("basecurrency")).get("id"));
        assertTrue(row.containsKey("multiplechoiceorg"));
    }
}
