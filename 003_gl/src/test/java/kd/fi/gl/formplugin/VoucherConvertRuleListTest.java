/*
 * Tests the plugins of voucher conversion rules. When a new rule is shown, the list plugin's
 * beforeShowBill needs an org in the page cache and passes that org and a book type on to the
 * bill. In the edit plugin, clearing the voucher filter resets the filter JSON while the
 * entry-merge setting stays as it was.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class VoucherConvertRuleListTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static BillShowParameter addNew() {
        BillShowParameter p = new BillShowParameter();
        p.setBillStatus(BillOperationStatus.ADDNEW);
        return p;
    }

    @Test
    void newRuleGetsListOrgAndMainBookTypeOrIsRefusedWithoutOrg() {
        // Each pair is {id, accounttype}. The book type expected later is 6, the one with account
        // type "1".
        for (long[] bt : new long[][] {{5L, 2L}, {6L, 1L}}) {
            DynamicObject t = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbookstype"));
            t.set("id", bt[0]);
            t.set("accounttype", String.valueOf(bt[1]));
            ORM.storeSave(t);
        }
        ListView view = new ListView("gl_voucher_rulecondition");
        VoucherConvertRuleList plugin = view.addPlugin(new VoucherConvertRuleList());

        // The page cache holds no org yet, so showing a new rule throws with the prompt to choose
        // an accounting org.
        KDBizException noOrg = assertThrows(KDBizException.class,
                () -> plugin.beforeShowBill(new BeforeShowBillFormEvent(view, addNew())));
        assertEquals("请选择核算组织。", noOrg.getMessage());

        // The org is cached as the string "100" and reaches the bill unchanged, still a string.
        view.getPageCache().put("org", "100");
        BillShowParameter param = addNew();
        plugin.beforeShowBill(new BeforeShowBillFormEvent(view, param));
        assertEquals(6L, (Long) param.getCustomParam("sourceaccbooktype"));
        assertEquals("100", param.getCustomParam("org"));
    }

    @Test
    void clearingARulesVoucherFilterKeepsItsEntryMergeSettings() {
        FormDataModel model = new FormDataModel("gl_voucher_rulecondition");
        model.createNewData();
        BillView view = new BillView("gl_voucher_rulecondition");
        view.setModel(model);
        view.addPlugin(new VoucherConvertRuleEdit());
        // The entry-merge value is set before the filter, so the last check shows that changing
        // the filter leaves it alone.
        model.setValue("entrymerge", "{\"mergeRow\":[\"account\"]}");
        model.setValue("voucherfilter", "摘要 = 工资");

        // An empty filter turns the JSON into an object whose filterRow array is empty.
        model.setValue("voucherfilter", "");
        assertEquals("{\"filterRow\":[]}", model.getValue("voucherfilterjson"));
        assertEquals("{\"mergeRow\":[\"account\"]}", model.getValue("entrymerge"));
    }
}
