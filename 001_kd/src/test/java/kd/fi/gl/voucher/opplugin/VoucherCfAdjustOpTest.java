/*
 * Tests the cash-flow adjust plugin on vouchers loaded from the store. It checks which entries
 * receive a supplementary cash-flow item from the account setting, the supplementary status each
 * voucher ends with, and that a voucher whose period is not opened is refused. ref saves every
 * object it makes so loads can resolve references by id. setting appends account-to-item rows to
 * one gl_accedit record, and voucher stores a two-entry voucher. Store, thread cache and one
 * cached book entry are cleared both before and after the test.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class VoucherCfAdjustOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    /**
     * Saves each object it builds; calling it again with the same entity and id saves it again.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        ORM.storeSave(o);
        return o;
    }

    /** A stored voucher of two entries: debit on the first account, credit on the second. */
    private static void voucher(long id, long period, long debitAcc, long creditAcc, int amount) {
        DynamicObject v = ref("gl_voucher", id);
        v.set("org", ref("bos_org", 1L));
        v.set("booktype", ref("bd_accountbookstype", 9L));
        v.set("period", ref("bd_period", period));
        v.set("billstatus", "B");
        // Every voucher starts at suppstatus "a". The test expects "c" when all entries are
        // mapped, "b" when only some are, and "a" again for the refused voucher.
        v.set("suppstatus", "a");
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        for (long acc : new long[] {debitAcc, creditAcc}) {
            DynamicObject entry = entries.addNew();
            // Entry ids follow id * 10 + size after addNew, so voucher 1 gets entries 11 and 12
            // and voucher 2 gets 21 and 22.
            entry.set("id", id * 10 + entries.size());
            entry.set("account", ref("bd_accountview", acc));
            // The debit account's entry carries the amount as debit and the other as credit. If
            // both account ids were equal, both entries would become debits.
            entry.set("debitlocal", BigDecimal.valueOf(acc == debitAcc ? amount : 0));
            entry.set("creditlocal", BigDecimal.valueOf(acc == debitAcc ? 0 : amount));
            // Supplementary item and amount start empty, so any value found later was written by
            // the adjust.
            entry.set("suppcfitem", null);
            entry.set("suppcfamount", BigDecimal.ZERO);
        }
        ORM.storeSave(v);
    }

    /** The account setting of org 1 / book type 9: its rows map accounts to a supplementary item. */
    private static void setting(long item, long... accounts) {
        // One setting row: a supplementary item plus the accounts it covers, held in an "accounts"
        // collection whose values sit under fbasedataid.
        DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
        row.set("suppitem", ref("gl_cashflowitem", item));
        DynamicObjectCollection accs = new DynamicObjectCollection(new DynamicObjectType("accounts"), row);
        for (long a : accounts) {
            DynamicObject acc = new DynamicObject(accs.getDynamicObjectType());
            acc.set("fbasedataid", ref("bd_accountview", a));
            accs.add(acc);
        }
        row.set("accounts", accs);
        // Reuses the stored setting 700 if present, so each call adds a row to the same record for
        // org 1 and book type 9 instead of replacing it.
        DynamicObject accedit = ORM.storeGet("gl_accedit", 700L) != null ? ORM.storeGet("gl_accedit", 700L) : ref("gl_accedit", 700L);
        accedit.set("org", 1L);
        accedit.set("booktype", 9L);
        accedit.getDynamicObjectCollection("entryentity").add(row);
        ORM.storeSave(accedit);
    }

    @BeforeEach
    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        // Removes key "1-9" from the distributed book cache, so book data cached by another test
        // is not reused here.
        CacheHelper.getDistributeCache(CacheModule.book).remove("1-9"); // a book another test cached for org 1 / type 9
    }

    @Test
    void adjustingFillsTheMappedSupplementaryItemsAndRefusesAClosedPeriod() {
        // Only period 202405 is opened for org 1 and book type 9, so voucher 3 in 202404 falls on
        // the closed-period rule.
        DynamicObject opened = ref("gl_openedperiod", 1L);
        opened.set("org", ref("bos_org", 1L));
        opened.set("booktype", ref("bd_accountbookstype", 9L));
        opened.set("period", ref("bd_period", 202405L));
        ORM.storeSave(opened);
        // Maps accounts 1601 and 1602 to item 31, and account 1122 to item 32; account 2202 stays
        // unmapped.
        setting(31L, 1601L, 1602L);
        setting(32L, 1122L);
        voucher(1L, 202405L, 1602L, 1601L, 80); // both sides mapped: adjusted
        voucher(2L, 202405L, 2202L, 1122L, 50); // one side mapped: partly adjusted
        voucher(3L, 202404L, 1602L, 1601L, 20); // closed period

        // Loads the three vouchers from the store, so the plugin sees their saved entries and
        // references.
        OperationResult result = OperationRunner.run("cfadjust", TYPE,
                BusinessDataServiceHelper.load(new Object[] {1L, 2L, 3L}, TYPE), null, new VoucherCfAdjustOp());

        // Exactly one message is expected, for voucher 3; vouchers 1 and 2 pass without any
        // message.
        assertEquals(List.of("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数。"),
                result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.toList()));
        DynamicObject adjusted = ORM.storeGet("gl_voucher", 1L);
        assertEquals("c", adjusted.getString("suppstatus"));
        DynamicObject debit = adjusted.getDynamicObjectCollection("entries").get(0);
        assertEquals(31L, debit.getLong("suppcfitem_id"));
        // The debit entry of voucher 1 is debitlocal 80 on account 1602, and its supplementary
        // amount is expected as -80.
        assertEquals(0, new BigDecimal("-80").compareTo(debit.getBigDecimal("suppcfamount")));
        DynamicObject partly = ORM.storeGet("gl_voucher", 2L);
        assertEquals("b", partly.getString("suppstatus"));
        // In voucher 2 the first entry, account 2202, has no mapping and keeps a null item. The
        // second entry, account 1122, gets item 32, which yields status "b".
        assertNull(partly.getDynamicObjectCollection("entries").get(0).get("suppcfitem"));
        assertEquals(32L, partly.getDynamicObjectCollection("entries").get(1).getLong("suppcfitem_id"));
        assertEquals("a", ORM.storeGet("gl_voucher", 3L).getString("suppstatus"));
    }
}
