/*
 * Stores one user, organisation, book and two accounts, each account with two balance rows, then
 * opens the account-care card under a gl_home parent view. The card fills its year-compare entry
 * with each watched account's current ending amount against the same period a year earlier, plus a
 * percent change and a flag. Deleting a row first demands a selection, then removes that account
 * from the stored attention record. The after-each hook clears the store, the thread cache, the
 * granted permissions and the request context so tests share no state.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.PermissonType;

class CardAccountCarePluginTest {

    /**
     * Builds an unsaved object of the entity from alternating name/value pairs, which must come in
     * complete pairs.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        PermissionServiceHelper.revokeAll();
        RequestContext.remove();
    }

    @Test
    void theCardComparesEachWatchedAccountWithTheSamePeriodLastYearAndForgetsTheSelectedOne() {
        // User 7 in organisation 71 is granted view permission on gl_home, the form id of the
        // card's parent view.
        RequestContext.getOrCreate().setUserId("7");
        RequestContext.get().setOrgId(71L);
        PermissionServiceHelper.grant(7L, 71L, "gl_home", PermissonType.VIEW.getPermId());
        DynamicObject org = obj("bos_org", "id", 71L);
        DynamicObject bookType = obj("bd_accountbookstype", "id", 72L, "accounttype", "1");
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        ORM.storeSave(org);
        ORM.storeSave(bookType);
        // The book's current period is 7720240002; the year-earlier period 7720230002 is stored
        // just below.
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", bookType, "accounttable", table,
                "basecurrency", obj("bd_currency", "id", 1L), "isbizunit", true, "curperiod", obj("bd_period", "id", 7720240002L)));
        for (long p : new long[] {7720230002L, 7720240002L}) {
            // The period year is taken from the id: 7720240002 / 10000 = 772024, and 772024 %
            // 10000 = 2024; both periods have number 2.
            ORM.storeSave(obj("bd_period", "id", p, "periodyear", (int) (p / 10000 % 10000), "periodnumber", 2,
                    "periodtype", obj("bd_periodtype", "id", 77L)));
        }
        DynamicObject[] accounts = {obj("bd_accountview", "id", 81L, "number", "1001", "accounttable", table),
                obj("bd_accountview", "id", 82L, "number", "1002", "accounttable", table)};
        DynamicObject care = obj("gl_myattention", "id", 5L, "creator", obj("bos_user", "id", 7L), "org", org, "type", "endlocal");
        // For each account: the ending amount of the row starting at last year's period, then that
        // of the row starting at 7720240001.
        int[][] ends = {{100, 130}, {50, 50}};
        for (int i = 0; i < 2; i++) {
            ORM.storeSave(accounts[i]);
            care.getDynamicObjectCollection("account").addNew().set("fbasedataid", accounts[i]);
            // Two balance rows per account, with ids 90 to 93.
            ORM.storeSave(obj("gl_balance", "id", 90L + 2 * i, "org", org, "booktype", bookType, "accounttable", table,
                    "account", accounts[i], "period", 7720230002L, "endperiod", 7720240001L, "endlocal", new BigDecimal(ends[i][0])));
            ORM.storeSave(obj("gl_balance", "id", 91L + 2 * i, "org", org, "booktype", bookType, "accounttable", table,
                    "account", accounts[i], "period", 7720240001L, "endperiod", 99999999999L, "endlocal", new BigDecimal(ends[i][1])));
        }
        ORM.storeSave(care);
        MainEntityType form = new MainEntityType("gl_cardaccountcare"); // the card's layout: account is an account field
        EntryType entry = new EntryType("yearcompareentry");
        BasedataProp account = new BasedataProp();
        account.setName("account");
        account.setBaseEntityId("bd_accountview");
        entry.addProperty(account);
        form.addProperty(new EntryProp("yearcompareentry", entry));
        FormView view = new FormView("gl_cardaccountcare", new FormDataModel(form));
        view.setParentView(new FormView("gl_home", new FormDataModel("gl_home")));
        Tab tab = new Tab();
        tab.setKey("tabap");
        view.addControl(tab);
        CardAccountCarePlugin card = view.addPlugin(new CardAccountCarePlugin());
        // Listeners are registered before new data is created, matching the order the form raises
        // these events.
        card.registerListener(new EventObject(view));
        card.afterCreateNewData(new EventObject(view));

        // For account 81, (130 − 100) / 100 gives 30.00% with flag 1; for account 82, 50 against
        // 50 gives an empty range text and flag 0.
        assertEquals(List.of("81 endlocal 130/100 30.00% 1", "82 endlocal 50/50  0"),
                view.getModel().getEntryEntity("yearcompareentry").stream().map(r -> r.getLong("account.id") + " "
                        + r.getString("type") + " " + r.getBigDecimal("curamount").stripTrailingZeros().toPlainString() + "/"
                        + r.getBigDecimal("yearamount").stripTrailingZeros().toPlainString() + " " + r.getString("rangetext")
                        + " " + r.getInt("rangecombo")).collect(Collectors.toList()));

        // With no row selected the delete only shows a tip and changes nothing.
        card.click(new EventObject(view.getControl("delrow")));
        assertEquals("请选择要删除的数据。", view.lastMessage().text);

        ((EntryGrid) view.getControl("yearcompareentry")).selectRows(0);
        // Row 0 is account 81, so deleting it leaves only 82 in the attention record read back
        // from the store.
        card.click(new EventObject(view.getControl("delrow")));
        DynamicObject stored = ORM.storeGet("gl_myattention", 5L);
        assertNotNull(stored);
        assertEquals(List.of(82L), stored.getDynamicObjectCollection("account").stream()
                .map(r -> r.getLong("fbasedataid.id")).collect(Collectors.toList()));
    }
}
