/*
 * Runs CheckFlexDataFormplugin inside a FormView whose model comes from hand-built MainEntityType
 * metadata, seeds rows through ORM.storeSave or raw SQL via DB.execute, and checks what each
 * console action writes. The voucher check runs in the background, so its test polls
 * VoucherCheckCacheManager with the page id before it reads the progress bar and the entryentity1
 * grid. The cash-flow and balance checks finish inside itemClick, and their findings are read from
 * the assvals column of entryentity. After each test, clear() drops the two tables the tests may
 * create and empties the ORM store and ThreadCache, so every test starts with no data.
 */
package kd.fi.gl.formplugin.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor.VoucherCheckCacheManager;

class CheckFlexDataFormpluginTest {

    /**
     * Builds an unsaved DynamicObject of the named entity from alternating name/value pairs. Each
     * name is cast to String, and an odd-length kv makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Because of "if exists", this runs safely after tests that never created a table; the
     * cash-flow test creates neither table.
     */
    @AfterEach
    void clear() {
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_voucherentry");
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_transaction");
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void theVoucherCheckListsTheEntryWhoseDimensionItsAccountDoesNotHave() throws Exception {
        // Entry 11 has assist group 0, entry 12 puts group 61 on account 81, and entry 21 puts the
        // same group 61 on account 82.
        DB.execute(DBRoute.of("fi"), "create table t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint, fassgrpid bigint)");
        DB.execute(DBRoute.of("fi"), "insert into t_gl_voucherentry values (1, 11, 81, 0), (1, 12, 81, 61), (2, 21, 82, 61)");
        // Assist type 31 ties flex field f0001 to customers. Only account 82 (number 1122) lists
        // it under checkitementry, and account 81 (number 1001) has no check items at all.
        DynamicObject customer = obj("bd_asstacttype", "id", 31L, "number", "A1", "flexfield", "f0001", "valuetype", "1",
                "valuesource", obj("bos_entityobject", "id", "bd_customer", "number", "bd_customer"));
        ORM.storeSave(customer);
        ORM.storeSave(obj("bd_accountview", "id", 81L, "number", "1001"));
        DynamicObject receivable = obj("bd_accountview", "id", 82L, "number", "1122");
        receivable.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", customer);
        ORM.storeSave(receivable);
        // Group 61 carries a value for f0001. That fits account 82 but names a dimension account
        // 81 lacks, so entry 12 is the only row expected below and entry 21 is not.
        ORM.storeSave(obj("gl_assist", "id", 61L, "assvals", "{\"f0001\":501}"));
        MainEntityType form = new MainEntityType("gl_checkflexdata"); // the console's org and period pickers
        // Both pickers are multi-basedata fields, based on the org entity and the period entity.
        // They exist in the model but are left empty in this test.
        for (String[] field : new String[][] {{"orgs", "bos_org"}, {"periods", "bd_period"}}) {
            MulBasedataProp picker = new MulBasedataProp();
            picker.setName(field[0]);
            picker.setBaseEntityId(field[1]);
            form.addProperty(picker);
        }
        FormView view = new FormView("gl_checkflexdata", new FormDataModel(form));
        CheckFlexDataFormplugin console = view.addPlugin(new CheckFlexDataFormplugin());
        // Calls initialize and then registerListener, in the form's own order, before the first
        // click.
        console.initialize();
        console.registerListener(new EventObject(view));

        console.click(new EventObject(view.getControl("checkvoucher")));
        // Polls at most 100 times at 50 ms, about five seconds in all. If the page never reports
        // success, the loop simply ends and the assertions below fail instead of hanging.
        for (int i = 0; i < 100 && !VoucherCheckCacheManager.isSuccess(view.getPageId()); i++) {
            Thread.sleep(50);
        }
        ProgressBar bar = view.getControl("progressbarap");
        // A finished run leaves the progress bar at 100.
        assertEquals(100, bar.tick());
        // Each row is rendered as "voucherid errortype". Here the voucherid column holds 12, the
        // entry id, while the voucher itself has id 1.
        List<String> rows = view.getModel().getEntryEntity("entryentity1").stream()
                .map(r -> r.get("voucherid") + " " + r.get("errortype")).collect(Collectors.toList());
        assertEquals(List.of("12 nonexistent assist item from account"), rows);

        // The org picker was never filled, so the fix action stops at a prompt. The test compares
        // the view's last message text with that prompt.
        console.itemClick(new ItemClickEvent(view, "fixvouchercount", "fixvouchercount"));
        assertEquals("请选择“组织”。", view.lastMessage().text);
    }

    @Test
    void theCashFlowCheckListsTheLastVoucherWhoseDealingCashFlowDiffersFromItsProfit() {
        // Book 100 belongs to org 1 and book type 9, the same org and book type the voucher below
        // uses.
        ORM.storeSave(obj("gl_accountbook", "id", 100L, "org", obj("bos_org", "id", 1L), "bookstype",
                obj("bd_accountbookstype", "id", 9L)));
        // Item 5 is a dealing-activity cash-flow item with direction "i". In the loop below, only
        // the entry whose pltype is "0" gets it.
        DynamicObject sales = obj("gl_cashflowitem", "id", 5L, "isdealactivity", true, "direction", "i");
        DynamicObject voucher = obj("gl_voucher", "id", 1L, "billno", "V-0001", "org", obj("bos_org", "id", 1L), "booktype",
                obj("bd_accountbookstype", "id", 9L), "period", obj("bd_period", "id", 202405L), "sourcetype", "0");
        // account, pltype, debit, credit, the sale's cash flow: 80 against a profit of 100
        String[][] entries = {{"1001", "0", "100", "0", "80"}, {"6001", "1", "0", "100", "0"}};
        // Account ids are parsed from the number strings, so 1001 and 6001 serve as ids. The
        // profit entry has pltype "1", a null cash-flow item and a cash-flow amount of 0, which
        // leaves 80 of dealing cash flow against 100 of profit.
        for (String[] e : entries) {
            DynamicObject entry = voucher.getDynamicObjectCollection("entries").addNew();
            entry.set("account", obj("bd_accountview", "id", Long.valueOf(e[0]), "pltype", e[1]));
            entry.set("debitlocal", new BigDecimal(e[2]));
            entry.set("creditlocal", new BigDecimal(e[3]));
            entry.set("maincfitem", "0".equals(e[1]) ? sales : null);
            entry.set("maincfamount", new BigDecimal(e[4]));
            entry.set("suppcfamount", BigDecimal.ZERO);
        }
        ORM.storeSave(voucher);
        MainEntityType form = new MainEntityType("gl_checkflexdata"); // the console's grid of vouchers found
        // A single String column, assvals, is enough because the check writes its finding text
        // there.
        EntryType found = new EntryType("entryentity");
        found.addProperty(new DynamicSimpleProperty("assvals", String.class, null));
        form.addProperty(new EntryProp("entryentity", found));
        FormView view = new FormView("gl_checkflexdata", new FormDataModel(form));
        CheckFlexDataFormplugin console = view.addPlugin(new CheckFlexDataFormplugin());
        // Gives each picker one row whose fbasedataid points at org 1 or at period 202405, the
        // same values the voucher carries.
        for (String[] picked : new String[][] {{"orgs", "bos_org", "1"}, {"periods", "bd_period", "202405"}}) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addNew().set("fbasedataid", obj(picked[1], "id", Long.valueOf(picked[2])));
            view.getModel().setValue(picked[0], rows);
        }
        // Set to false before the click. The assertion below reads the grid as soon as itemClick
        // returns, with no polling.
        view.getModel().setValue("openprogress", false);

        console.itemClick(new ItemClickEvent(view, "checkvouchercashflow", "checkvouchercashflow"));

        List<Object> listed = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("assvals"))
                .collect(Collectors.toList());
        // The expected finding text joins org 1, period 202405, bill number V-0001 and a trailing
        // 1 with hyphens.
        assertEquals(List.of("1-202405-V-0001-1"), listed);
    }

    @Test
    void theBalanceCheckListsTheBooksLastBalanceWhoseChainStopsBeforeTheOpenEnd() {
        // Made on the gl route with only an fid and an fmodifytime column; clear() drops it again.
        DB.execute(DBRoute.of("gl"), "create table t_gl_transaction (fid varchar(200), fmodifytime timestamp)"); // the balance lock
        // The book of org 1 and type 9 is flagged as a business unit ("1"), starts in period
        // 202405 and has isendinit set to false.
        ORM.storeSave(obj("gl_accountbook", "id", 100L, "org", obj("bos_org", "id", 1L), "bookstype",
                obj("bd_accountbookstype", "id", 9L), "isbizunit", "1", "startperiod", 202405L, "isendinit", false));
        // the book's only balance: a sale of 100 in May whose record ends in May instead of running on
        DynamicObject balance = obj("gl_balance", "id", 1L, "org", 1L, "booktype", 9L, "comassist1", 0L, "comassist2", 0L, "account", 1001L,
                "assgrp", 0L, "currency", 1L, "measureunit", 0L, "period", 202405L, "endperiod", 202405L);
        // Amounts whose name contains "debit", and the end amount, get 100; the others get 0. So
        // begin 0 + debit 100 − credit 0 gives end 100, and the amounts agree.
        for (String amount : new String[] {"begin", "credit", "yearcredit", "debit", "yeardebit", "end"}) {
            balance.set(amount + "local", new BigDecimal(amount.contains("debit") || amount.equals("end") ? 100 : 0));
        }
        ORM.storeSave(balance);
        MainEntityType form = new MainEntityType("gl_checkflexdata"); // the console's grid of balances found
        EntryType found = new EntryType("entryentity");
        found.addProperty(new DynamicSimpleProperty("assvals", String.class, null));
        form.addProperty(new EntryProp("entryentity", found));
        FormView view = new FormView("gl_checkflexdata", new FormDataModel(form));
        CheckFlexDataFormplugin console = view.addPlugin(new CheckFlexDataFormplugin());

        // Unlike the cash-flow test, no org or period picker is filled before this click.
        console.itemClick(new ItemClickEvent(view, "checkbalall", "checkbalall"));

        List<Object> listed = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("assvals"))
                .collect(Collectors.toList());
        // The finding is a select statement keyed on the balance's org, book type, account, both
        // common assists, assist group and currency. Period and measure unit are not part of it.
        assertEquals(List.of("select * from t_gl_balance where forgid=1 and fbooktypeid=9 and faccountid=1001 and fcomassist1id=0"
                + " and fcomassist2id=0 and fassgrpid=0 and fcurrencyid=1;"), listed);
    }
}
