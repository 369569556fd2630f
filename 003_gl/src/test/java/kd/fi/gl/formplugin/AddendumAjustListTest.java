/*
 * Walks the supplementary-adjustment list plugin through its guards in order. An operation with no
 * organisation filter is cancelled with a tip. The organisation and book-type filters add a period
 * lower bound taken from the book. An adjustment before any account setting is cancelled, and the
 * setting button opens the setting form in add-new mode. Once a matching setting is stored the
 * adjustment passes and a success tip follows. Records live in the in-memory ORM store and the
 * thread cache, both cleared after the test.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AddendumAjustListTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    /**
     * Saves a record of the entity with the id and alternating name/value pairs; the pairs must be
     * complete, since an odd count makes fields[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        ORM.storeSave(o);
        return o;
    }

    /**
     * Builds one setting row that links a cash-flow item to accounts, each account wrapped in its
     * own row of the "accounts" collection under "fbasedataid".
     */
    private static DynamicObject mapping(DynamicObject suppItem, DynamicObject... accounts) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
        row.set("suppitem", suppItem);
        DynamicObjectCollection accs = new DynamicObjectCollection(new DynamicObjectType("accounts"), row);
        for (DynamicObject a : accounts) {
            DynamicObject acc = new DynamicObject(accs.getDynamicObjectType());
            acc.set("fbasedataid", a);
            accs.add(acc);
        }
        row.set("accounts", accs);
        return row;
    }

    /**
     * Wraps an operate key in a before-operation event, with the second argument left null.
     */
    private static BeforeDoOperationEventArgs before(String key) {
        FormOperate op = new FormOperate();
        op.setOperateKey(key);
        return new BeforeDoOperationEventArgs(op, null);
    }

    @Test
    void adjustIsStoppedUntilTheAccountsAreSetAndReportsItsSuccess() {
        // Book 100 ties organisation 1 to book type 9 and carries period 202401 as its cash init
        // period; the filter step below finds it by those two ids.
        stored("gl_accountbook", 100L, "org", stored("bos_org", 1L), "bookstype", stored("bd_accountbookstype", 9L),
                "cashinitperiod", stored("bd_period", 202401L));
        ListView view = new ListView("gl_voucher");
        AddendumAjustList plugin = view.addPlugin(new AddendumAjustList());
        BeforeDoOperationEventArgs noOrg = before("canceladjust");
        // No setFilter has run yet, so the plugin knows no organisation and cancels this
        // operation.
        plugin.beforeDoOperation(noOrg);
        assertEquals("请选择核算组织。", view.lastMessage().text);
        assertTrue(noOrg.isCancel());
        // Organisation 1 and book type 9 match book 100, so the plugin adds a period filter
        // starting at its cash init period 202401.
        SetFilterEvent filter = new SetFilterEvent(view, new ArrayList<>(List.of(new QFilter("org.id", "=", 1L),
                new QFilter("booktype.id", "=", 9L))));
        plugin.setFilter(filter);
        assertTrue(filter.getQFilters().toString().contains("period >= 202401"), filter.getQFilters().toString());

        // The organisation is now known but no gl_accedit record exists for it, so the cash-flow
        // adjustment is refused.
        BeforeDoOperationEventArgs noSetting = before("cfadjust");
        plugin.beforeDoOperation(noSetting);
        assertEquals("请先进行科目设置。", view.lastMessage().text);
        assertTrue(noSetting.isCancel());

        plugin.itemClick(new ItemClickEvent(view, "ctlsetting", "ctlsetting"));
        // The setting form is the first form shown, and the book type is passed as the string "9",
        // not as a long.
        BillShowParameter setting = (BillShowParameter) view.shownForms.get(0);
        assertEquals("gl_accedit", setting.getFormId());
        assertEquals(OperationStatus.ADDNEW, setting.getStatus());
        assertEquals("9", setting.getCustomParam("booktype"));

        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
        rows.add(mapping(stored("gl_cashflowitem", 31L), stored("bd_accountview", 1001L)));
        stored("gl_accedit", 700L, "org", 1L, "booktype", 9L, "entryentity", rows); // the setting form saved
        // Counts messages instead of reading the last one, because the earlier tips stay in the
        // list.
        int shown = view.messages.size();
        BeforeDoOperationEventArgs set = before("cfadjust");
        plugin.beforeDoOperation(set);
        assertEquals(shown, view.messages.size());
        assertFalse(set.isCancel());

        OperationResult adjusted = new OperationResult();
        adjusted.setSuccess(true);
        // Only the success flag is set on the result, and the plugin answers with its success tip.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "cfadjust", adjusted));
        assertEquals("成功。", view.lastMessage().text);
    }
}
