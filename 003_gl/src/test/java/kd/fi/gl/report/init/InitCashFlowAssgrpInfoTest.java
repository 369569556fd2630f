/*
 * Tests the opening cash-flow entry form. Each confirmed entry stores a year amount per cash-flow
 * item in gl_initcashflow. Entering the same item again and answering Yes replaces its amount. An
 * item whose enable is false is refused with a message. enter drives the plugin through
 * afterCreateNewData, registerListener, beforeBindData, a year amount and a click on btnok, the
 * order in which the form opens and submits. clear empties the in-memory store, the thread cache,
 * the request context, and the book cache key for org 4501 and book type 4502.
 */
package kd.fi.gl.report.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class InitCashFlowAssgrpInfoTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // The key joins org id 4501 and book type id 4502. Removing it stops book data cached
        // during this test from reaching the next one.
        CacheHelper.getDistributeCache(CacheModule.book).remove("4501-4502");
    }

    /**
     * Builds an object from alternating property names and values and stores it. kv must hold an
     * even number of items, or kv[i + 1] runs past the end.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    private static FormView enter(long cfItem, String amount) {
        FormView view = new FormView("gl_initcashflowassgrp", null);
        // The form reads its context from these custom parameters: opkey "new", org, book type,
        // currency 1, and the cash-flow item being entered.
        view.getFormShowParameter().setCustomParam("opkey", "new");
        view.getFormShowParameter().setCustomParam("org", 4501L);
        view.getFormShowParameter().setCustomParam("booktype", 4502L);
        view.getFormShowParameter().setCustomParam("currency", 1L);
        view.getFormShowParameter().setCustomParam("cfitem", cfItem);
        InitCashFlowAssgrpInfo plugin = view.addPlugin(new InitCashFlowAssgrpInfo());
        plugin.afterCreateNewData(new EventObject(view));
        plugin.registerListener(new EventObject(view));
        plugin.beforeBindData(new EventObject(view));
        view.getModel().setValue("yearamount", new BigDecimal(amount));
        plugin.click(new EventObject(view.getControl("btnok")));
        return view;
    }

    @Test
    void openingAmountsAreStoredPerCashFlowItemAndADisabledItemIsRefused() {
        RequestContext.getOrCreate().setUserId("1");
        // The registered type gives the form its four base-data fields, so references to org, book
        // type, currency and item can be set on it.
        MainEntityType form = new MainEntityType("gl_initcashflowassgrp"); // the form's base-data fields
        for (String[] field : new String[][] {{"org", "bos_org"}, {"booktype", "bd_accountbookstype"},
                {"currency", "bd_currency"}, {"cfitem", "gl_cashflowitem"}}) {
            BasedataProp p = new BasedataProp();
            p.setName(field[0]);
            p.setBaseEntityId(field[1]);
            form.addProperty(p);
        }
        EntityMetadataCache.register(form);
        DynamicObject org = saved("bos_org", "id", 4501L, "number", "C1", "name", "C1");
        DynamicObject type = saved("bd_accountbookstype", "id", 4502L, "number", "MAIN");
        // The book for org 4501 and book type 4502 is enabled, with both its cash initialisation
        // period and current period at 202401.
        saved("gl_accountbook", "id", 4503L, "org", org, "bookstype", type, "accounttable", 4504L,
                "cashinitperiod", 202401L, "curperiod", 202401L, "enable", "1");
        saved("gl_cashflowitem", "id", 4510L, "number", "CI01", "name", "sales", "isleaf", true, "enable", true);
        saved("gl_cashflowitem", "id", 4511L, "number", "CI02", "name", "taxes", "isleaf", true, "enable", true);
        // CI03 is a leaf like the other two items but has enable set to false, so entering it must
        // be refused.
        saved("gl_cashflowitem", "id", 4512L, "number", "CI03", "name", "old", "isleaf", true, "enable", false);

        enter(4510L, "1200.50");
        enter(4511L, "300");
        // A second entry for item 4510 asks for confirmation before overwriting. Answering Yes
        // replaces 1200.50 with 1500.
        FormView again = enter(4510L, "1500");
        again.answerConfirm(MessageBoxResult.Yes);
        FormView refused = enter(4512L, "80");

        assertEquals("现金流量项目已禁用。", refused.lastMessage().text);
        Map<Long, String> stored = new TreeMap<>();
        for (DynamicObject row : ORM.storeLoad("gl_initcashflow", null)) {
            stored.put(row.getLong("cfitem_id"), row.getBigDecimal("yearamount").toPlainString());
        }
        // Only two rows are stored: 4510 at 1500 after the replacement and 4511 at 300, with none
        // for the refused 4512. toPlainString keeps 1500 from printing in exponent form.
        assertEquals(Map.of(4510L, "1500", 4511L, "300"), stored);
    }
}
