/*
 * Covers two picker forms of the formula editor: accounts with a dimension, and cash-flow items
 * with a dimension. Each test stores its base data, builds the picker's entity type in code with
 * form(), and opens it through open() with org 71, book type 72 and the formula as custom
 * parameters. It then clicks confirm and reads what the view returns. The formula text is three
 * '|'-separated parts: the item numbers, the dimension number and the member, as in "CF01|A1|c01".
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** The account + dimension and cash-flow item + dimension pickers of the formula editor. */
class FormulaPickerTest {

    /**
     * Builds an object from alternating field and value pairs without saving it, so callers can
     * nest it inside another object or save it themselves.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * A base-data property that is known only by its name and its target entity id.
     */
    private static BasedataProp ref(String name, String entity) {
        BasedataProp p = new BasedataProp();
        p.setName(name);
        p.setBaseEntityId(entity);
        return p;
    }

    /** The picker's layout: its base-data fields and the dimension entry. */
    private static MainEntityType form(String formId, BasedataProp... fields) {
        // Every picker gets the same dimension entry, assgrpentity, whose asstacttype column
        // points to dimension types. Callers add their own header fields first.
        MainEntityType form = new MainEntityType(formId);
        for (BasedataProp field : fields) {
            form.addProperty(field);
        }
        EntryType entry = new EntryType("assgrpentity");
        entry.addProperty(ref("asstacttype", "bd_asstacttype"));
        form.addProperty(new EntryProp("assgrpentity", entry));
        return form;
    }

    private static <T extends AbstractFormPlugin> FormView open(MainEntityType form, T plugin, String param, String formula) {
        // The plugin reads these custom parameters when the form opens. param names the formula
        // parameter, "account" or "cashflow", depending on the picker.
        FormView view = new FormView(form.getName(), new FormDataModel(form));
        view.getFormShowParameter().setCustomParam("org", "71");
        view.getFormShowParameter().setCustomParam("accountbookstype", "72");
        view.getFormShowParameter().setCustomParam(param, formula);
        view.addPlugin(plugin);
        // Opening fires the plugin's open events, so the formula has already been spread into the
        // form's fields when the view is returned.
        view.open();
        return view;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // Only the account test creates this table. "if exists" keeps the drop harmless after the
        // other tests.
        DB.execute(DBRoute.meta, "drop table if exists t_meta_formdesign");
    }

    @Test
    void theAccountPickerReopensAFormulaWithItsDimensionAndReturnsItOnConfirm() {
        // Created empty, for the account picker test only.
        DB.execute(DBRoute.meta, "create table if not exists t_meta_formdesign (fid varchar(36), fnumber varchar(255))");
        // Book 73 ties org 71 and book type 72, the picker's custom parameters, to chart 78. That
        // is how the picker reaches the chart.
        DynamicObject org = obj("bos_org", "id", 71L);
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        ORM.storeSave(org);
        ORM.storeSave(table);
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", obj("bd_accountbookstype", "id", 72L),
                "accounttable", table));
        // Dimension A1 with value type "1", the dimension number used in the formula.
        DynamicObject customer = obj("bd_asstacttype", "id", 31L, "number", "A1", "valuetype", "1");
        ORM.storeSave(customer);
        // Two level-1 accounts, 1122 and 2202, in chart 78. Each has A1 as a check item, and the
        // end date is set far in the future.
        for (String number : new String[] {"1122", "2202"}) {
            DynamicObject account = obj("bd_accountview", "id", Long.parseLong(number), "number", number, "level", 1,
                    "accounttable", table, "enddate", new GregorianCalendar(2999, 11, 31).getTime());
            account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", customer);
            ORM.storeSave(account);
        }
        MainEntityType form = form("gl_accountassgrpf7", ref("org", "bos_org"), ref("accounttable", "bd_accounttable"),
                ref("account", "bd_accountview"), ref("endaccount", "bd_accountview"));
        // A multi-value account field that can hold both accounts of the formula at once.
        MulBasedataProp accounts = new MulBasedataProp();
        accounts.setName("multiaccount");
        accounts.setBaseEntityId("bd_accountview");
        form.addProperty(accounts);
        form.addProperty(new DynamicSimpleProperty("displayproperty", Boolean.class, false));
        AccountAndAssgrpPlugin picker = new AccountAndAssgrpPlugin();
        FormView view = open(form, picker, "account", "1122,2202|A1|c01");

        // Confirming without edits should give back the formula the picker was opened with.
        picker.click(new EventObject(view.getControl("confirm")));

        Map<?, ?> returned = (Map<?, ?>) view.getReturnData();
        // Either order of the two account numbers is accepted. On failure the message shows the
        // whole returned map.
        assertTrue(returned.get("returnData").equals("1122,2202|A1|c01") || returned.get("returnData").equals("2202,1122|A1|c01"),
                String.valueOf(returned));
        // The chart id comes back as a String, "78", taken from the book that matches the org and
        // book type.
        assertEquals("78", returned.get("accounttable"));

        // With multi-account mode on and no start account chosen, opening the end account's
        // selector (row -1, a header field) is expected to show the "please select the start
        // account" message.
        view.getModel().setValue("ismultiaccount", "1");
        ((BasedataEdit) view.getControl("endaccount")).showF7(-1);
        assertEquals("请选择起始科目。", view.lastMessage().text);
    }

    @Test
    void theCashFlowItemPickerReturnsTheItemWithItsDimensionMember() {
        // Item CF01 lists dimension A1 in its assistentry, which is what the picker checks the
        // formula's dimension against.
        ORM.storeSave(obj("bos_org", "id", 71L));
        DynamicObject customer = obj("bd_asstacttype", "id", 31L, "number", "A1");
        DynamicObject item = obj("gl_cashflowitem", "id", 41L, "number", "CF01");
        item.getDynamicObjectCollection("assistentry").addNew().set("asstypeid", customer);
        ORM.storeSave(customer);
        ORM.storeSave(item);
        CashFlowItemAndAssgrpPlugin picker = new CashFlowItemAndAssgrpPlugin();
        FormView view = open(form("gl_cashflowitemassgrpf7", ref("org", "bos_org"), ref("cashflowitem", "gl_cashflowitem")),
                picker, "cashflow", "CF01|A1|c01");

        picker.click(new EventObject(view.getControl("confirm")));
        // The returned map holds only returnData. Unlike the account picker, no chart id is added.
        assertEquals(Map.of("returnData", "CF01|A1|c01"), view.getReturnData());

        // Clearing the item and confirming again must give the "cash flow item cannot be empty"
        // message instead of returning data.
        view.getModel().setValue("cashflowitem", null);
        picker.click(new EventObject(view.getControl("confirm")));
        assertEquals("现金流量项目不能为空。", view.lastMessage().text);
    }

    @Test
    void theCashFlowItemPickersMemberFieldShowsTheDimensionsValuesAndTakesThePickedOne() {
        ORM.storeSave(obj("bos_org", "id", 71L));
        // The entity-object record whose id, bd_customer, becomes the value source of dimension
        // A1.
        DynamicObject customers = obj("bos_entityobject", "id", "bd_customer");
        ORM.storeSave(customers);
        DynamicObject customer = obj("bd_asstacttype", "id", 31L, "number", "A1", "valuetype", "1", "valuesource", customers);
        DynamicObject item = obj("gl_cashflowitem", "id", 41L, "number", "CF01");
        item.getDynamicObjectCollection("assistentry").addNew().set("asstypeid", customer);
        ORM.storeSave(customer);
        ORM.storeSave(item);
        MainEntityType form = form("gl_cashflowitemassgrpf7", ref("org", "bos_org"), ref("cashflowitem", "gl_cashflowitem"));
        TextProp member = new TextProp();
        member.setName("asstmember");
        ((EntryProp) form.getProperty("assgrpentity")).getItemType().addProperty(member);
        CashFlowItemAndAssgrpPlugin picker = new CashFlowItemAndAssgrpPlugin();
        FormView view = open(form, picker, "cashflow", "CF01|A1|c01");
        // The member click acts on the current entry row, so row 0, the A1 row parsed from the
        // formula, is selected first.
        view.getModel().setEntryCurrentRowIndex("assgrpentity", 0);

        // Clicking the member shows a bos_listf7 list of bd_customer, the dimension's value
        // source. The last form shown is the one just opened.
        view.getControl("asstmember").click();
        ListShowParameter list = (ListShowParameter) view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("bos_listf7", list.getFormId());
        assertEquals("bd_customer", list.getBillFormId());
        // Acts as the user picking customer 902, numbered C02, in that list and returning it to
        // the picker before the list closes.
        ListSelectedRow picked = new ListSelectedRow(902L);
        picked.setNumber("C02");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(picked);
        FormView listView = view.openShownForm(list);
        listView.returnDataToParent(rows);
        listView.close();

        picker.click(new EventObject(view.getControl("confirm")));
        // The member part of the formula is replaced by the number of the row that was picked.
        assertEquals(Map.of("returnData", "CF01|A1|C02"), view.getReturnData());
    }
}
