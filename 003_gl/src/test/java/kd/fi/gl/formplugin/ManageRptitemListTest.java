/*
 * Covers two behaviours of the report-item list plug-in and one of the financial index form. The
 * first is refusing or filling in the organisation for a new report item; the second is the
 * financial index form computing a balance-sheet indicator from items found by number. addNew
 * imitates opening a new bill from the list. It builds an ADDNEW show parameter, passes it through
 * beforeShowBill and returns it, so the test can read the custom parameters the plug-in wrote.
 * Each test that needs a request context sets one up itself, and tearDown removes it. The
 * indicator test builds its tables and records in a try block and drops and clears them in
 * finally.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.fi.gl.util.GLUtil;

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
        // With nothing in the page cache and no organisation filter, opening a new item throws
        // instead of returning a parameter.
        KDBizException refused = assertThrows(KDBizException.class, () -> addNew(view, plugin));
        assertEquals("请选择核算组织。", refused.getMessage());

        // Once the page cache holds organisation 92001, the new item opens with exactly three
        // custom params: datasource 2, that org and addnew 1. Map.of equality rules out any extra
        // key.
        view.getPageCache().put("org", "92001");
        BillShowParameter param = addNew(view, plugin);
        assertEquals(Map.of("datasource", 2, "org", "92001", "addnew", 1), param.getCustomParams());
    }

    @Test
    void aNewReportItemOpensForTheOrgTheListWasOpenedFor() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ListView view = new ListView("gl_manage_rptitem");
        // The list is opened for organisation 92002, which is the second of the two entries the
        // filter column offers below, not the first.
        view.getFormShowParameter().setCustomParam("useorg", "92002");
        ManageRptitemList plugin = view.addPlugin(new ManageRptitemList());
        CommonFilterColumn org = new CommonFilterColumn("useorg.id");
        // Both combo items have a null caption and carry only the organisation id as value.
        org.setComboItems(List.of(new ComboItem(null, "92001"), new ComboItem(null, "92002")));
        plugin.filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(view, List.of(org), List.of())));

        // The new item takes 92002 from the list's useorg parameter, even though 92001 comes first
        // in the filter.
        assertEquals("92002", addNew(view, plugin).getCustomParams().get("org"));
    }

    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void aBalanceSheetIndicatorReadsTheSheetsItemsByTheirNumbers() throws Exception {
        // Sets up the tables the indicator queries need. The finally block calls the same helper
        // with a drop format and clears the store, so a failing assertion still leaves nothing
        // behind.
        BalanceSheetExpEditTest.schema(null);
        try {
            DynamicObject cash = store("bd_accountview", "id", 1001L, "masterid", 1001L, "number", "1001", "dc", "1",
                    "accounttable", 91L, "enddate", kd.fi.bd.util.AccountVersionUtil.getEndDate());
            // The cash balance is consistent: opening 50 plus debit 100 minus credit 0 gives the
            // closing 150 that both indicator terms read.
            store("gl_balance", "org", 1L, "booktype", 9L, "accounttable", 91L, "account", cash, "currency", 1L,
                    "period", 2L, "endperiod", 99999999999L, "beginlocal", new BigDecimal(50), "debitlocal", new BigDecimal(100),
                    "creditlocal", BigDecimal.ZERO, "yeardebitlocal", new BigDecimal(100), "yearcreditlocal", BigDecimal.ZERO,
                    "endlocal", new BigDecimal(150));
            // the sheet's items: ids 100001 and 100040, numbers 100001 and 300040 (the numbers the indicators name)
            DynamicObject asset = store("gl_manage_rptitem", "id", 100001L, "number", "100001", "rptunit", "gl_balancesheet");
            DynamicObject equity = store("gl_manage_rptitem", "id", 100040L, "number", "300040", "rptunit", "gl_balancesheet");
            // The sheet has one asset row tagged r1 and one equity row tagged e1; the expressions
            // below are keyed by these tags.
            DynamicObject sheet = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_balancesheetedit"));
            sheet.set("org", 1L);
            sheet.set("accounttable", 91L);
            sheet.set("booktype", 9L);
            DynamicObject assetRow = sheet.getDynamicObjectCollection("assetentryentity").addNew();
            assetRow.set("seq", 1);
            assetRow.set("assetrowid", "r1");
            assetRow.set("asset", asset);
            DynamicObject equityRow = sheet.getDynamicObjectCollection("equityentryentity").addNew();
            equityRow.set("seq", 1);
            equityRow.set("equityrowid", "e1");
            equityRow.set("equity", equity);
            ORM.storeSave(sheet);
            // the cash row's closing balance (column 2) and the equity row's (column 4): both 1001's closing balance
            for (String[] rowCol : new String[][] {{"r1", "2"}, {"e1", "4"}}) {
                DynamicObject exp = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_balancesheetexpression"));
                exp.set("org", 1L);
                exp.set("accounttable", 91L);
                exp.set("booktype", 9L);
                exp.set("rowtag", rowCol[0]);
                exp.set("columnkey", rowCol[1]);
                exp.set("istotalrow", false);
                DynamicObject term = exp.getDynamicObjectCollection("entryentity").addNew();
                term.set("project", cash);
                term.set("sign", "+");
                term.set("fetchrule", "2");
                ORM.storeSave(exp);
            }
            // The indicator record's desp holds the formula that combines the two items, and
            // reporttype balancesheet matches the tag passed to the form.
            store("gl_business_analskpi", "id", 502L, "name", "Equity to asset", "desp", "3000402/1000012", "kpitype", "1",
                    "reporttype", "balancesheet", "tradestandard", new BigDecimal("0.5"));

            FormView view = new FormView("gl_financialindex", new FormDataModel("gl_financialindex"));
            Map<String, Object> params = view.getFormShowParameter().getCustomParams();
            // The orgs list and childOrgSet both hold only organisation 1, the same as the stored
            // balance. amtprecision 2 gives the two decimals in the expected text.
            params.putAll(Map.of("tag", "balancesheet", "orgs", GLUtil.toSerializedString(List.of(1L)), "orgView", "10",
                    "bookType", "9", "accTable", "91", "periodType", "3", "period", "2", "amtprecision", "2"));
            params.put("childOrgSet", GLUtil.toSerializedString(Set.of(1L)));
            // The result is read from the text of a progress bar keyed probar1, so the bar is
            // added before the form opens.
            ProgressBar bar = new ProgressBar();
            bar.setKey("probar1");
            view.addControl(bar);
            view.addPlugin(new FinancialMainIndex());
            view.open();

            // equity 150 over assets 150
            assertEquals("100.00%", bar.getText());
        } finally {
            BalanceSheetExpEditTest.schema("drop table if exists %s");
            ORM.storeClear();
        }
    }
}
