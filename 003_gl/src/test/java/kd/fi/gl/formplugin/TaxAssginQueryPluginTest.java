/*
 * Covers three paths of the tax report tooling, each fed straight into the ORM store, which
 * clear() empties afterwards. Unassigning orgs on the assignment query form removes their
 * assignments and their income formulas and also drops their grid rows.
 * TaxReportFormHelper.collectBal computes a report row from the stored formulas and balances, and
 * that test also creates the SQL tables and drops them again in its finally block.
 * TaxReportTemplatePlugin limits the account table choices to each org's newest book version.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportTemplatePlugin;

class TaxAssginQueryPluginTest {

    /**
     * A bare entity that holds only an id, used as a base-data reference.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    /**
     * Loads every row of the entity through an empty filter array and returns their primary keys
     * in ascending order.
     */
    private static List<Object> ids(String entity) {
        return ORM.storeLoad(entity, new QFilter[0]).stream().map(DynamicObject::getPkValue).sorted()
                .collect(Collectors.toList());
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void unassigningRemovesTheSelectedOrgsAssignmentsAndTheirIncomeFormulas() {
        // Each use org gets an assignment whose id is the org id and an income formula whose id is
        // the org id plus 1000, so 93101 pairs with 94101.
        for (long useOrg : new long[] {93101L, 93102L}) {
            saved("gl_taxassigntable", "id", useOrg, "createorg", ref("bos_org", 93001L), "useorg", ref("bos_org", useOrg),
                    "accounttable", ref("bd_accounttable", 93500L), "type", "income");
            saved("gl_incomeedit", "id", useOrg + 1000, "org", ref("bos_org", useOrg),
                    "accounttable", ref("bd_accounttable", 93500L), "type", "income");
        }

        FormDataModel model = new FormDataModel("gl_taxassignquery");
        FormView view = new FormView("gl_taxassignquery", model);
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("type", "income");
        param.setCustomParam("orgId", 93001L);
        param.setCustomParam("accTableId", "93500");
        view.setFormShowParameter(param);
        TaxAssginQueryPlugin plugin = view.addPlugin(new TaxAssginQueryPlugin());

        // The grid has no rows yet, so the click only shows the prompt to choose orgs to unassign.
        plugin.click(new EventObject(view.getControl("btnok")));
        assertEquals("请选择要取消分配的组织。", view.lastMessage().text);

        // Rows are added only after the first click, one for each use org in order, so row 0 holds
        // 93101.
        for (long useOrg : new long[] {93101L, 93102L}) {
            int row = model.createNewEntryRow("entryentity");
            model.setValue("useorg", ref("bos_org", useOrg), row);
        }
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0}, 0);
        plugin.click(new EventObject(view.getControl("btnok")));

        assertEquals("取消分配成功", view.lastMessage().text);
        // Only org 93102 keeps its assignment and its formula 94102, and the unassigned row leaves
        // the grid with one row.
        assertEquals(List.of(93102L), ids("gl_taxassigntable"));
        assertEquals(List.of(94102L), ids("gl_incomeedit"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
    }

    @Test
    void theTaxReportsRowIsComputedFromItsStoredFormulaAndTheBalances() throws Exception {
        // Paired with the drop call in the finally block, so the tables go away even when an
        // assertion fails.
        BalanceSheetExpEditTest.schema(null);
        try {
            saved("bd_accountview", "id", 6403L, "masterid", 6403L, "number", "6403", "dc", "1", "accounttable", 93500L,
                    "enddate", kd.fi.bd.util.AccountVersionUtil.getEndDate());
            // The account just saved is the only one, and the stored instance serves as the
            // reference for both the balance and the formula terms.
            DynamicObject taxes = ORM.storeLoad("bd_accountview", new QFilter[0]).get(0);
            // taxes and surcharges: 13 booked in this period, the first of the year
            saved("gl_balance", "org", 93001L, "booktype", 9L, "accounttable", 93500L, "account", taxes,
                    "currency", 1L, "period", 2L, "endperiod", 99999999999L, "beginlocal", BigDecimal.ZERO,
                    "debitlocal", new BigDecimal(13), "creditlocal", BigDecimal.ZERO, "yeardebitlocal", new BigDecimal(13),
                    "yearcreditlocal", BigDecimal.ZERO, "endlocal", new BigDecimal(13));
            // A taxshow report for org 93001 with one row, tagged t1, for project 100301.
            DynamicObject report = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_incomeedit"));
            report.set("org", 93001L);
            report.set("accounttable", 93500L);
            report.set("booktype", 9L);
            report.set("type", "taxshow");
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("rowid", "t1");
            row.set("project", 100301L);
            ORM.storeSave(report);
            // the row's formulas as the editor saves them: this period's and the year's profit and loss debit of 6403
            for (String[] colRule : new String[][] {{"1", "3"}, {"2", "5"}}) {
                DynamicObject exp = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_incomeexpression"));
                exp.set("org", 93001L);
                exp.set("accounttable", 93500L);
                exp.set("booktype", 9L);
                exp.set("type", "taxshow");
                exp.set("rowtag", "t1");
                exp.set("columnkey", colRule[0]);
                exp.set("istotalrow", false);
                DynamicObject term = exp.getDynamicObjectCollection("entryentity").addNew();
                term.set("project", taxes);
                term.set("sign", "+");
                term.set("fetchrule", colRule[1]);
                ORM.storeSave(exp);
            }

            // Both columns should come out at 13, since the single balance row holds 13 as
            // debitlocal and also as yeardebitlocal.
            List<List<BigDecimal>> rows = TaxReportFormHelper.collectBal(List.of(93001L), Set.of(93001L), 10L, 9L, 93500L,
                    3L, 2L, "taxshow", 2, 2);
            assertEquals(List.of(new BigDecimal(13), new BigDecimal(13)), rows.get(0).subList(0, 2));
        } finally {
            BalanceSheetExpEditTest.schema("drop table if exists %s");
        }
    }

    @Test
    void eachOrgIsOfferedTheAccountTableOfItsNewestVersionEnabledByThePeriod() {
        // Each org gets two versions: enabling in 202401 moves table org*10 to org*10+1, and
        // enabling in 202402 moves it to org*10+2. For org 93001 that gives 930010, then 930011,
        // then 930012.
        for (long org : new long[] {93001L, 93002L}) {
            long table = org * 10;
            saved("gl_book_version", "org", org, "booktype", 9L, "enableperiod", 202401L, "oldaccttab", table, "accounttable", table + 1);
            saved("gl_book_version", "org", org, "booktype", 9L, "enableperiod", 202402L, "oldaccttab", table + 1, "accounttable", table + 2);
        }
        FormDataModel model = new FormDataModel("gl_taxshow");
        FormView view = new FormView("gl_taxshow", model);
        for (long org : new long[] {93001L, 93002L}) {
            model.getDataEntity().getDynamicObjectCollection("orgs").addNew().set("fbasedataid", ref("bos_org", org));
        }
        model.setValue("booktype", ref("bd_accountbookstype", 9L));
        view.addPlugin(new TaxReportTemplatePlugin());

        // Setting the period triggers the plugin. Both versions take effect by 202403, so the
        // newer one, enabled in 202402, decides the table.
        model.setValue("period", ref("bd_period", 202403L));

        // The first filter holds one table for each org in org order, 930012 and 930022, the
        // tables of the later versions.
        assertEquals(List.of(930012L, 930022L), ((BasedataEdit) view.getControl("accounttable")).getQFilters().get(0).getValue());
    }
}
