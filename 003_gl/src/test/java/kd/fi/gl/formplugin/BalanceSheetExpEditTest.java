/*
 * Tests four report-editing paths. BalanceSheetExpEdit's confirm must close only when every
 * expression row is complete. TaxReportFormHelper.collectBal must compute a sheet row from its
 * stored formulas and balances. Saving BalanceSheetEdit after a row's item is cleared must delete
 * that row's stored formulas. In IncomeEdit and BalanceSheetEdit, swapping one total item for
 * another must clear the row's formula cell. Tests that register their own form metadata
 * re-register the plain type in finally, and the tests that store data clear the store.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.util.TaxReportFormHelper;

class BalanceSheetExpEditTest {

    /**
     * Builds the expression form with one entry row per triple of project, sign and fetch rule,
     * clicks btnok through a BalanceSheetExpEdit plug-in, and returns the view so the caller can
     * read its message and closed state.
     */
    private static FormView confirm(String... projectSignRule) {
        FormDataModel model = new FormDataModel("gl_balancesheetexpression");
        FormView view = new FormView("gl_balancesheetexpression", model);
        model.setValue("isTotalRow", "false");
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        DynamicObjectType rowType = rows.getDynamicObjectType();
        // id and seq are added to the row type so rows can carry them; seq is filled below from 1.
        rowType.addProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        rowType.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
        // Arguments are consumed three at a time: the triple starting at index 3 becomes row 2
        // with seq 3 / 3 + 1 = 2.
        for (int i = 0; i < projectSignRule.length; i += 3) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("seq", i / 3 + 1, row);
            model.setValue("project", projectSignRule[i], row);
            model.setValue("sign", projectSignRule[i + 1], row);
            model.setValue("fetchrule", projectSignRule[i + 2], row);
        }
        BalanceSheetExpEdit plugin = view.addPlugin(new BalanceSheetExpEdit());
        plugin.click(new EventObject(view.getControl("btnok")));
        return view;
    }

    @Test
    void theExpressionIsReturnedOnlyWhenEveryRowIsComplete() {
        // Row 2 lacks a fetch rule, so the message names row 2 and the form stays open.
        FormView incomplete = confirm("1001", "+", "1", "1002", "-", null);
        assertEquals("表达式第2行未填写完整。", incomplete.lastMessage().text);
        assertFalse(incomplete.isClosed());

        FormView complete = confirm("1001", "+", "1", "1002", "-", "2");
        assertTrue(complete.isClosed());
    }

    /**
     * Builds but does not store the object, unlike the helpers in the other tests; callers call
     * ORM.storeSave where a stored row is needed.
     */
    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return o;
    }

    /** Runs a statement on each table of the application's schema ("%s" for its name), or the CREATE lines themselves. */
    static void schema(String statement) throws Exception {
        // Reads the schema resource as UTF-8 and handles it line by line.
        try (InputStream in = BalanceSheetExpEditTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Only CREATE TABLE lines are used; with a null statement the line itself runs,
                // otherwise the token at index 5 of the space-split line is put in place of %s.
                if (line.startsWith("CREATE TABLE")) {
                    DB.execute(DBRoute.of("fi"), statement == null ? line : String.format(statement, line.split(" ")[5]));
                }
            }
        }
    }

    @Test
    void theSheetsCashRowIsComputedFromItsStoredFormulasAndTheBalances() throws Exception {
        // Creates every table of the schema; the finally block drops them all again.
        schema(null);
        try {
            // Account 1001 is given the end date from AccountVersionUtil.getEndDate.
            DynamicObject cash = ORM.storeSave(store("bd_accountview", "id", 1001L, "masterid", 1001L, "number", "1001",
                    "dc", "1", "accounttable", 91L, "enddate", kd.fi.bd.util.AccountVersionUtil.getEndDate()));
            // cash: 50 at the start of 2024-02, 100 in
            ORM.storeSave(store("gl_balance", "org", 1L, "booktype", 9L, "accounttable", 91L, "account", cash, "currency", 1L,
                    "period", 2L, "endperiod", 99999999999L, "beginlocal", new BigDecimal(50), "debitlocal", new BigDecimal(100),
                    "creditlocal", BigDecimal.ZERO, "yeardebitlocal", new BigDecimal(100), "yearcreditlocal", BigDecimal.ZERO,
                    "endlocal", new BigDecimal(150)));
            // The sheet has one asset row, tagged r1 with item 100001; the expressions below find
            // it through that tag.
            DynamicObject sheet = store("gl_balancesheetedit", "org", 1L, "accounttable", 91L, "booktype", 9L);
            DynamicObject row = sheet.getDynamicObjectCollection("assetentryentity").addNew();
            row.set("assetrowid", "r1");
            row.set("asset", 100001L);
            ORM.storeSave(sheet);
            // the cash row's formulas as the editor saves them: the year's opening and the closing balance of 1001
            for (String[] colRule : new String[][] {{"1", "1"}, {"2", "2"}}) {
                DynamicObject exp = store("gl_balancesheetexpression", "org", 1L, "accounttable", 91L, "booktype", 9L,
                        "rowtag", "r1", "columnkey", colRule[0], "istotalrow", false);
                DynamicObject term = exp.getDynamicObjectCollection("entryentity").addNew();
                term.set("project", cash);
                term.set("sign", "+");
                term.set("fetchrule", colRule[1]);
                ORM.storeSave(exp);
            }

            // Expected one row: 50 from beginlocal for column 1, and 150 for column 2, which is 50
            // opening + 100 debit - 0 credit as stored in endlocal.
            List<List<BigDecimal>> rows = TaxReportFormHelper.collectBal(List.of(1L), Set.of(1L), 10L, 9L, 91L, 3L, 2L,
                    "balancesheet", "assetentryentity", 2, true);
            assertEquals(List.of(List.of(new BigDecimal(50), new BigDecimal(150))), rows);
        } finally {
            // Runs even when an assertion fails, so later tests start without these tables or
            // stored rows.
            schema("drop table if exists %s");
            ORM.storeClear();
        }
    }

    @Test
    void clearingARowsItemInTheEditorDeletesTheRowsStoredFormulasOnSave() {
        // Kept so the plain metadata can be put back in finally after the editor's form type is
        // registered.
        MainEntityType plain = EntityMetadataCache.getDataEntityType("gl_balancesheetedit");
        try {
            MainEntityType form = new MainEntityType("gl_balancesheetedit"); // the editor's fields, as its metadata gives them
            // Pairs of field name and basedata entity; the two report-item fields become entry
            // collections (assetentryentity, equityentryentity) holding the item, rowid, begin and
            // close text and seq, and the others become header fields.
            for (String[] field : new String[][] {{"org", "bos_org"}, {"orgview", "bos_org_viewschema"}, {"booktype", "bd_accountbookstype"},
                {"accounttable", "bd_accounttable"}, {"asset", "gl_manage_rptitem"}, {"equity", "gl_manage_rptitem"}}) {
                BasedataProp prop = new BasedataProp();
                prop.setName(field[0]);
                prop.setBaseEntityId(field[1]);
                if (field[1].equals("gl_manage_rptitem")) {
                    EntryType rows = new EntryType(field[0] + "entryentity");
                    rows.addProperty(prop);
                    for (String text : new String[] {"rowid", "begin", "close"}) {
                        rows.addProperty(new DynamicSimpleProperty(field[0] + text, String.class, null));
                    }
                    rows.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
                    form.addProperty(new EntryProp(field[0] + "entryentity", rows));
                } else {
                    form.addProperty(prop);
                }
            }
            EntityMetadataCache.register(form);
            DynamicObject sheet = store("gl_balancesheetedit", "id", 500L, "org", 1L, "orgview", 10L, "booktype", 9L, "accounttable", 91L);
            // One row per side, with row ids asset1 and equity1 and non-total items 100001 and
            // 100040.
            for (String side : new String[] {"asset", "equity"}) {
                DynamicObject row = sheet.getDynamicObjectCollection(side + "entryentity").addNew();
                row.set("seq", 1);
                row.set(side + "rowid", side + "1");
                row.set(side, ORM.storeSave(store("gl_manage_rptitem", "id", "asset".equals(side) ? 100001L : 100040L, "istotalrow", false)));
            }
            ORM.storeSave(sheet);
            // Both stored expressions carry rowtag asset1, so they belong to the asset row.
            for (String column : new String[] {"1", "2"}) { // the asset row's begin and close formulas
                ORM.storeSave(store("gl_balancesheetexpression", "org", 1L, "accounttable", 91L, "booktype", 9L, "rowtag", "asset1",
                        "columnkey", column, "istotalrow", false));
            }
            BillView view = new BillView("gl_balancesheetedit");
            // Text controls for the begin and close cells of both sides are added to the view.
            for (String cell : new String[] {"assetbegin", "assetclose", "equitybegin", "equityclose"}) {
                TextEdit edit = new TextEdit();
                edit.setKey(cell);
                view.addControl(edit);
            }
            // Alternating name and value pairs give the form its org, org view, book type and
            // account table.
            Object[] params = {"orgId", 1L, "orgViewId", 10L, "bookTypeId", 9L, "accTableId", 91L};
            for (int i = 0; i < params.length; i += 2) {
                view.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
            }
            view.addPlugin(new BalanceSheetEdit());
            view.open();

            // A header field is changed as well as the asset item of row 0 being cleared before
            // the save.
            view.getModel().setValue("orgview", 11L); // a header field
            view.getModel().setValue("asset", null, 0);
            view.getControl("toolbarap").itemClick("save", "");

            // Expects no expression left for the entity, so both of asset1's formulas were deleted
            // by the save.
            assertEquals(List.of(), ORM.storeLoad("gl_balancesheetexpression", null));
        } finally {
            EntityMetadataCache.register(plain);
            ORM.storeClear();
        }
    }

    @Test
    void replacingATotalRowsItemByAnotherTotalItemClearsTheRowsFormulas() {
        // Kept so the plain income metadata can be re-registered in finally.
        MainEntityType plain = EntityMetadataCache.getDataEntityType("gl_showincome");
        try {
            MainEntityType form = new MainEntityType("gl_showincome");
            EntryType rows = new EntryType("entryentity");
            BasedataProp item = new BasedataProp();
            item.setName("project");
            item.setBaseEntityId("gl_manage_rptitem");
            rows.addProperty(item);
            for (String text : new String[] {"rowid", "currentperiod", "yearcount"}) {
                rows.addProperty(new DynamicSimpleProperty(text, String.class, null));
            }
            form.addProperty(new EntryProp("entryentity", rows));
            EntityMetadataCache.register(form);
            BillView view = new BillView("gl_showincome");
            // The custom parameter "type" is set to "income" before the IncomeEdit plug-in is
            // added.
            view.getFormShowParameter().setCustomParam("type", "income");
            view.addPlugin(new IncomeEdit());
            int row = view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("rowid", "r1", row);
            // The row first gets total item 1, then a formula in currentperiod.
            view.getModel().setValue("project", store("gl_manage_rptitem", "id", 1L, "istotalrow", true), row);
            view.getModel().setValue("currentperiod", "Revenue-Cost", row); // the first total's formula

            view.getModel().setValue("project", store("gl_manage_rptitem", "id", 2L, "istotalrow", true), row);

            // Swapping in total item 2 must leave currentperiod empty.
            assertEquals(null, view.getModel().getValue("currentperiod", row));
        } finally {
            EntityMetadataCache.register(plain);
        }
    }

    @Test
    void replacingATotalRowsItemByAnotherTotalItemClearsTheBalanceSheetRowsFormulas() {
        // Same swap as the income test, on the balance sheet's asset entry: total item 1 with a
        // formula in assetbegin, then total item 2, after which assetbegin must be null.
        MainEntityType plain = EntityMetadataCache.getDataEntityType("gl_balancesheetedit");
        try {
            MainEntityType form = new MainEntityType("gl_balancesheetedit");
            EntryType rows = new EntryType("assetentryentity");
            BasedataProp item = new BasedataProp();
            item.setName("asset");
            item.setBaseEntityId("gl_manage_rptitem");
            rows.addProperty(item);
            for (String text : new String[] {"assetrowid", "assetbegin", "assetclose"}) {
                rows.addProperty(new DynamicSimpleProperty(text, String.class, null));
            }
            rows.addProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
            form.addProperty(new EntryProp("assetentryentity", rows));
            EntityMetadataCache.register(form);
            BillView view = new BillView("gl_balancesheetedit");
            view.addPlugin(new BalanceSheetEdit());
            int row = view.getModel().createNewEntryRow("assetentryentity");
            view.getModel().setValue("assetrowid", "a1", row);
            view.getModel().setValue("asset", store("gl_manage_rptitem", "id", 1L, "istotalrow", true), row);
            view.getModel().setValue("assetbegin", "Cash+Bank", row); // the first total's formula

            view.getModel().setValue("asset", store("gl_manage_rptitem", "id", 2L, "istotalrow", true), row);

            assertEquals(null, view.getModel().getValue("assetbegin", row));
        } finally {
            EntityMetadataCache.register(plain);
        }
    }
}
