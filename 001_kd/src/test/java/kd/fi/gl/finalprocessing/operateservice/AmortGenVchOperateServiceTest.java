/*
 * Tests voucher generation from an amortization scheme. Each case seeds the in-memory store with
 * an org, an account table, two periods, a book, two leaf accounts and a scheme. It saves the
 * scheme through a save operation carrying AmortSaveOp, then runs the createvoucher operation with
 * AmortGenVchOperateService and reads back the stored voucher's entries. The two cases differ only
 * in the amortization style code and the rate on the scheme's source row, and both expect the same
 * debit and credit. The ORM store, thread cache, request context and distributed book cache are
 * shared static state, which clear() resets after every test.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AmortGenVchOperateServiceTest {
    /**
     * Registered again by generate() before any record is built, so the scheme is typed as a bill
     * entity; clear() puts a plain MainEntityType under the same name back afterwards.
     */
    private static final MainEntityType TYPE = new BillEntityType("gl_voucheramortacheme");

    /**
     * Builds a record of the given entity from alternating field-name/value pairs and stores it,
     * returning what storeSave gives back so callers can use it as a reference in other records;
     * kv must have even length with a String at each even index, or the cast or the i + 1 index
     * fails.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @AfterEach
    void clear() {
        EntityMetadataCache.register(new MainEntityType("gl_voucheramortacheme"));
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        // The key joins the org id and books type id seeded in generate() (60001 and 60002);
        // without removing it, a book cached during one test would be served to the next.
        CacheHelper.getDistributeCache(CacheModule.book).remove("60001-60002");
    }

    @Test
    void theVoucherOfAPeriodAmortizesThePeriodsAmountFromTheScheme() throws Exception {
        // Entries read as account, debit, credit: style "3" with rate one, for a scheme of 1200
        // over 12 planned periods at 100 a period, gives May's voucher a 100.00 credit to the 1801
        // source account and a 100.00 debit to the 6602 destination.
        assertEquals(List.of("1801 0 100.00", "6602 100.00 0"), generate("3", BigDecimal.ONE));
        // Generating the voucher also moves the scheme's amortized-period count from 0 to 1.
        assertEquals(1, ORM.storeGet("gl_voucheramortacheme", 600L).getInt("amortperiod"));
    }

    @Test
    void aCustomSchemeWhoseSourceRowHasNoRateStillCreditsItsTarget() throws Exception {
        // Style "4" with a zero rate on the source row; the custompolicies row gives May 100, and
        // the expected entries are the same as in the first case.
        assertEquals(List.of("1801 0 100.00", "6602 100.00 0"), generate("4", BigDecimal.ZERO));
    }

    /**
     * Seeds every record the run uses, saves a scheme with the given style and source-row rate,
     * runs voucher creation, and returns each entry of the first stored voucher as "account debit
     * credit"; accounts take their number as id, so account_id reads as the account number.
     */
    private static List<String> generate(String style, BigDecimal rate) throws Exception {
        // The save and voucher operations run under a request context with user 7, which clear()
        // removes.
        RequestContext.getOrCreate().setUserId("7");
        EntityMetadataCache.register(TYPE);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = saved("bos_org", "id", 60001L, "number", "C1", "name", "C1");
        DynamicObject table = saved("bd_accounttable", "id", 60003L, "number", "T");
        DynamicObject currency = saved("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2);
        // Periods 202405 and 202406 get ids 120240005 and 120240006; May then serves as the book's
        // start and current period and as the scheme's start period.
        for (int m = 5; m <= 6; m++) {
            saved("bd_period", "id", 120240000L + m, "number", "20240" + m, "periodyear", 2024, "periodnumber", m,
                    "periodtype", 1L, "isadjustperiod", "0", "begindate", day.parse("2024-0" + m + "-01"),
                    "enddate", day.parse("2024-0" + m + "-28"));
        }
        DynamicObject may = ORM.storeGet("bd_period", 120240005L);
        // Book 60004 for org 60001 and books type 60002, with initialization ended and enabled.
        saved("gl_accountbook", "id", 60004L, "org", org, "bookstype", saved("bd_accountbookstype", "id", 60002L, "number", "MAIN"),
                "accounttable", table, "curperiod", may, "startperiod", may, "basecurrency", currency, "isendinit", true, "enable", true);
        // Both accounts are leaves of table T with direction "1", valid from 2000 to 2999, with id
        // and masterid equal to their number.
        for (String number : new String[] {"1801", "6602"}) {
            saved("bd_accountview", "id", Long.valueOf(number), "masterid", Long.valueOf(number), "number", number, "isleaf", true,
                    "dc", "1", "accounttable", table, "startdate", day.parse("2000-01-01"), "enddate", day.parse("2999-12-31"),
                    "enable", "1", "useorg", org);
        }
        DynamicObject scheme = new DynamicObject(TYPE);
        // Approved (billstatus C) scheme of 1200 over 12 planned periods at 100 per period,
        // nothing amortized yet, starting in May, with voucher type JZ.
        Object[] head = {"id", 600L, "billno", "AM01", "billstatus", "C", "status", "1", "org", org, "accountbooks",
            ORM.storeGet("bd_accountbookstype", 60002L), "vouchertype", saved("bd_vouchertype", "id", 60005L, "number", "JZ"),
            "currency", currency, "amortstyle", style, "totalamount", new BigDecimal("1200"), "amortamount", BigDecimal.ZERO,
            "periodamortamount", new BigDecimal("100"), "planperiod", 12, "amortperiod", 0, "startperiod", may,
            "description", "Rent", "amortabstract", "Rent"};
        for (int i = 0; i < head.length; i += 2) {
            scheme.set((String) head[i], head[i + 1]);
        }
        DynamicObject target = scheme.getDynamicObjectCollection("targetaccounts").addNew();
        // Source row: the full 1200 on account 1801 with plan direction -1; the rate comes from
        // the caller.
        Object[] targetRow = {"targetrowid", "t1", "targetaccount", ORM.storeGet("bd_accountview", 1801L), "targetcurrency", currency,
            "planamount", new BigDecimal("1200"), "targetlocal", new BigDecimal("1200"), "rate", rate, "plantype", "1",
            "plandirection", "-1"};
        for (int i = 0; i < targetRow.length; i += 2) {
            target.set((String) targetRow[i], targetRow[i + 1]);
        }
        DynamicObject policy = scheme.getDynamicObjectCollection("custompolicies").addNew();
        policy.set("cperiod", may);
        policy.set("camount", new BigDecimal("100"));
        DynamicObject dest = scheme.getDynamicObjectCollection("destaccounts").addNew();
        // Destination row: ratio 100 to account 6602 with direction 1.
        Object[] destRow = {"destrowid", "d1", "destaccount", ORM.storeGet("bd_accountview", 6602L), "destcurrency", currency,
            "desttype", "1", "destratio", new BigDecimal("100"), "destdirection", "1"};
        for (int i = 0; i < destRow.length; i += 2) {
            dest.set((String) destRow[i], destRow[i + 1]);
        }
        // The scheme is saved through the save operation with AmortSaveOp, not straight into the
        // store, so the plug-in acts on it before the voucher run reads it.
        new OperationRunner("save", TYPE, null).addPlugIn(new AmortSaveOp()).setAction(SaveServiceHelper::save)
                .execute(new DynamicObject[] {scheme});

        // Runs voucher creation on the same in-memory scheme object that was just saved.
        OperationRunner.run("createvoucher", TYPE, new DynamicObject[] {scheme}, null, new AmortGenVchOperateService());

        // Only the first voucher is read; the store is cleared after each test, so it is the one
        // this run generated.
        return ORM.storeLoad("gl_voucher", null).get(0).getDynamicObjectCollection("entries").stream()
                .map(e -> e.getLong("account_id") + " " + e.getBigDecimal("debitlocal") + " " + e.getBigDecimal("creditlocal"))
                .collect(Collectors.toList());
    }
}
