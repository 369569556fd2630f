/*
 * Tests the import of account books. beforeImportData turns each base-data reference given by
 * number into an id marked with importprop "id", fills an empty current period from the start
 * period and adds the multiplechoiceorg key. The second test registers book metadata with its
 * base-data fields and a form that carries the import plugin, runs a save through a
 * NoUpdateImportPlugin subclass and reads the stored book back. The original entity type is
 * registered again in finally.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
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

    /**
     * A reference as an import row holds it: a map with only a number.
     */
    private static Map<String, Object> number(String number) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", number);
        return m;
    }

    @Test
    @SuppressWarnings("unchecked")
    void anImportedRowIsBoundByIdAndItsCurrentPeriodIsItsStartPeriod() {
        saved("bd_period_type", "id", 7L, "number", "PT01");
        // Two periods share the number 202401 but differ in period type. Only 202400002, of type 7
        // like PT01, is expected.
        saved("bd_period", "id", 202400001L, "number", "202401", "periodtype", 8L);
        saved("bd_period", "id", 202400002L, "number", "202401", "periodtype", 7L);
        saved("bd_accounttable", "id", 30L, "number", "T01");
        saved("bos_org", "id", 1L, "number", "ORG1");
        saved("bd_currency", "id", 40L, "number", "CNY", "enable", true);

        Map<String, Object> row = new HashMap<>();
        row.put("periodtype", number("PT01"));
        row.put("startperiod", number("202401"));
        // An empty number leaves the current period for the plugin to fill.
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
        // Ids come back as strings and not as longs.
        assertEquals("202400002", start.get("id"));
        assertEquals("id", start.get("importprop"));
        assertEquals("202400002", ((Map<String, Object>) row.get("curperiod")).get("id"));
        assertEquals("40", ((Map<String, Object>) row.get("basecurrency")).get("id"));
        // Only the presence of the key is checked, not its value.
        assertTrue(row.containsKey("multiplechoiceorg"));
    }

    @Test
    void aBatchImportOfBooksRaisesTheBillsImportEvents() {
        saved("bd_period_type", "id", 7L, "number", "PT01");
        saved("bd_period", "id", 202400002L, "number", "202401", "periodtype", 7L);
        saved("bd_accounttable", "id", 30L, "number", "T01");
        saved("bos_org", "id", 1L, "number", "ORG1");
        saved("bd_accountingsys", "id", 20L, "number", "SYS");
        saved("bd_currency", "id", 40L, "number", "CNY", "enable", true);
        // Keeps the cached type so finally can register it again, since register replaces the type
        // for every later lookup.
        MainEntityType before = EntityMetadataCache.getDataEntityType("gl_accountbook");
        MainEntityType book = new MainEntityType("gl_accountbook"); // the book's base-data fields, as its metadata has them
        // The array holds field names and base entities in turn, one BasedataProp for each pair.
        String[] fields = {"org", "bos_org", "periodtype", "bd_period_type", "startperiod", "bd_period", "curperiod", "bd_period",
            "accounttable", "bd_accounttable", "accountingsys", "bd_accountingsys", "basecurrency", "bd_currency"};
        for (int i = 0; i < fields.length; i += 2) {
            BasedataProp field = new BasedataProp();
            field.setName(fields[i]);
            field.setBaseEntityId(fields[i + 1]);
            book.addProperty(field);
        }
        MulBasedataProp orgs = new MulBasedataProp();
        orgs.setName("multiplechoiceorg");
        orgs.setBaseEntityId("bos_org");
        book.addProperty(orgs);
        EntityMetadataCache.register(book);
        FormMetadata form = new FormMetadata();
        // Listing ImportGLAccountBook in the form metadata lets the save path raise the bill's
        // import events through it.
        form.getPlugins().add(new Plugin(ImportGLAccountBook.class.getName()));
        MetadataDao.register("gl_accountbook", "gl_accountbook", form);
        try {
            Map<String, Object> row = new HashMap<>(); // an empty current period, as the template leaves it
            row.put("number", "B1");
            for (String[] f : new String[][] {{"org", "ORG1"}, {"periodtype", "PT01"}, {"startperiod", "202401"}, {"curperiod", ""},
                {"accounttable", "T01"}, {"accountingsys", "SYS"}, {"basecurrency", "CNY"}}) {
                row.put(f[0], number(f[1]));
            }
            // The anonymous subclass declares importRows, which sets the bill form before calling
            // save, and the call is made straight on the new instance.
            ApiResult result = new NoUpdateImportPlugin() {
                ApiResult importRows(List<ImportBillData> rows) {
                    setBillFormId("gl_accountbook");
                    return save(rows, new ImportLogger());
                }
            }.importRows(List.of(new ImportBillData(row)));

            // The result data is the list of saved ids, and the only row's id loads the stored
            // book.
            DynamicObject imported = ORM.storeGet("gl_accountbook", ((List<?>) result.getData()).get(0));
            assertEquals(202400002L, imported.getDynamicObject("curperiod").getPkValue());
            // ORG1 has become org 1 as the first base-data entry of multiplechoiceorg.
            assertEquals(1L, imported.getDynamicObjectCollection("multiplechoiceorg").get(0).getDynamicObject("fbasedataid").getPkValue());
        } finally {
            EntityMetadataCache.register(before);
        }
    }
}
