/*
 * Tests CashflowDesignServiceImpl's preset and presetCf calls over the vouchers of a period. Data
 * is kept twice: as entities in the ORM store and as matching rows inserted by SQL into tables on
 * the gl route, whose schema comes from /kd/fi/gl/schema.sql. The second test registers a
 * gl_voucher type whose entries carry cash-flow fields. Teardown therefore drops the tables,
 * re-registers the plain type, and clears the store, the thread cache and the request context.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

/** The cash-flow presets of a period as a micro-service. */
class CashflowDesignServiceImplTest {
    /**
     * Captured when the class loads, before any test registers its own gl_voucher type, so
     * teardown can put this one back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");

    private final CashflowDesignService service = new CashflowDesignServiceImpl();

    @AfterEach
    void clear() throws Exception {
        tables(false);
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    /**
     * Sets alternating name/value pairs on a new entity of the given type and saves it in the ORM
     * store.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * GregorianCalendar counts months from zero, so month 5 becomes index 4; day(5, 10) is 10 May
     * 2024.
     */
    private static Date day(int month, int day) {
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }

    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    /**
     * Acts only on the script's CREATE TABLE IF NOT EXISTS lines. Each named table is dropped
     * first. When create is true, the table is then rebuilt from the line cut before its last
     * semicolon, so a false call only removes the tables.
     */
    private static void tables(boolean create) throws Exception {
        try (InputStream in = CashflowDesignServiceImplTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Split on single spaces, word 5 is the one right after EXISTS, the table
                    // name.
                    sql("drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        sql(line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @Test
    void presettingForAnOrgWithoutABookIsRefused() {
        // No book is saved for org 85001, so both calls must refuse with the same message,
        // whatever the dates.
        Date day = new Date(0L);
        KDBizException main = assertThrows(KDBizException.class, () -> service.preset(85001L, 85002L, day, day));
        assertEquals("未找到相应账簿。", main.getMessage());
        KDBizException cf = assertThrows(KDBizException.class, () -> service.presetCf(85001L, 85002L, day, day));
        assertEquals("未找到相应账簿。", cf.getMessage());
    }

    /**
     * Org 1's book in May 2024: 100 of receivables 1221 collected in cash, its main item (operating) designated; the
     * supplementary preset of 1221's credit side is S0101.
     */
    @Test
    void theSupplementaryPresetOfAPeriodDesignatesItsItemOnTheVouchersOfThePeriod() throws Exception {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        rc.setOrgId(1L);
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        tables(true);
        DynamicObject org = save("bos_org", "id", 1L, "number", "ORG1");
        // Org 1 is a leaf in view scheme 10 of tree type 10. That scheme is the main view of
        // accounting system 20, which book 100 references below.
        save("bos_org_structure", "id", 501L, "org", org, "view", save("bos_org_viewschema", "id", 10L, "treetype", "10"), "isleaf", true);
        save("bd_accountingsysviewsch", "id", 10L, "accountingsys", save("bd_accountingsys", "id", 20L), "ismainview", true);
        DynamicObject type = save("bd_periodtype", "id", 1L);
        // Periods 120240004 and 120240005 are April and May 2024, each ending one second before
        // the next month starts.
        for (int m = 4; m <= 5; m++) {
            save("bd_period", "id", 120240000L + m, "number", "20240" + m, "periodyear", 2024, "periodnumber", m, "periodtype", type,
                    "begindate", day(m, 1), "enddate", new Date(day(m + 1, 1).getTime() - 1000), "isadjustperiod", false);
        }
        DynamicObject cny = save("bd_currency", "id", 11L, "number", "CNY", "amtprecision", 2);
        DynamicObject table = save("bd_accounttable", "id", 5L);
        // Accounts 1001 and 1221 are saved as account views and also inserted as t_bd_account
        // rows, with the cash flag set only for 1001.
        for (long account : new long[] {1001L, 1221L}) {
            save("bd_accountview", "id", account, "masterid", account, "number", "" + account, "name", "A" + account, "level", 1,
                    "longnumber", "" + account, "isleaf", true, "accounttable", table, "accounttype", save("bd_accounttype", "id", 21L,
                    "accounttype", "0"), "iscash", account == 1001L, "isbank", false, "iscashequivalent", false, "pltype", "0",
                    "startdate", day(1, 1), "enddate", day(12, 31));
            sql("insert into t_bd_account (fid, fmasterid, fnumber, flevel, faccounttableid, fisleaf, fiscash, fstartdate, fenddate, "
                    + "fctrlstrategy, fcreateorgid, forgid, fstatus) values (?, ?, ?, 1, 5, '1', ?, ?, ?, '5', 1, 1, 'C')",
                    account, account, "" + account, account == 1001L ? "1" : "0", day(1, 1), day(12, 31));
        }
        // Book 100 of org 1 and book type 9 uses table 5 and CNY, starts and cash-inits in April,
        // and has May as its current period; t_bd_accountbooks gets the same book.
        save("gl_accountbook", "id", 100L, "org", org, "bookstype", save("bd_accountbookstype", "id", 9L, "accounttype", "1"),
                "accounttable", table, "periodtype", type, "basecurrency", cny, "startperiod", ORM.storeGet("bd_period", 120240004L),
                "curperiod", ORM.storeGet("bd_period", 120240005L), "cashinitperiod", ORM.storeGet("bd_period", 120240004L),
                "isendinit", true, "enable", true, "isbizunit", "1", "accountingsys", ORM.storeGet("bd_accountingsys", 20L));
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fisbizunit, faccounttableid, "
                + "fbasecurrencyid) values (100, 1, 9, 1, 120240005, '1', 5, 11)");
        // Item 9202 (number 0101, type 1) is the main item already on the credit entry, while item
        // 9212 (S0101, type 3) is the one the supplementary preset should assign.
        DynamicObject sales = save("gl_cashflowitem", "id", 9202L, "masterid", 9202L, "number", "0101", "type", "1", "direction", "i",
                "isdealactivity", true, "isleaf", true, "createorg", org, "enable", "1", "startdate", day(1, 1), "enddate", day(12, 31));
        DynamicObject receivables = save("gl_cashflowitem", "id", 9212L, "masterid", 9212L, "number", "S0101", "type", "3",
                "direction", "i", "isdealactivity", false, "isleaf", true, "createorg", org, "enable", "1", "startdate", day(1, 1),
                "enddate", day(12, 31), "assistentry", new DynamicObjectCollection());
        // The preset links item 9212 to the credit side (dc -1) of account 1221 in table 5.
        DynamicObject preset = save("gl_presetcashflowitem", "id", 9302L, "group", receivables, "createorg", org, "accounttable", table);
        DynamicObject presetRow = preset.getDynamicObjectCollection("entryentity").addNew();
        presetRow.set("account", ORM.storeGet("bd_accountview", 1221L));
        presetRow.set("dc", "-1");
        ORM.storeSave(preset);
        // The entry type gets four basedata fields; the two ending in assgrp point to gl_assist,
        // the other two to gl_cashflowitem.
        EntryType rowType = new EntryType("entries");
        for (String item : new String[] {"maincfitem", "suppcfitem", "maincfassgrp", "assgrp"}) {
            BasedataProp p = new BasedataProp();
            p.setName(item);
            p.setBaseEntityId(item.endsWith("assgrp") ? "gl_assist" : "gl_cashflowitem");
            rowType.addProperty(p);
        }
        // Registering this type replaces the cached gl_voucher metadata until teardown restores
        // PLAIN.
        MainEntityType voucher = new MainEntityType("gl_voucher");
        voucher.addProperty(new EntryProp("entries", rowType));
        EntityMetadataCache.register(voucher);
        BigDecimal amount = new BigDecimal(100);
        DynamicObject bill = save("gl_voucher", "id", 1L, "billno", "0001", "org", org, "booktype", ORM.storeGet("bd_accountbookstype", 9L),
                "book", ORM.storeGet("gl_accountbook", 100L), "period", ORM.storeGet("bd_period", 120240005L), "bookeddate", day(5, 10),
                "billstatus", "B", "sourcetype", "0", "mainstatus", "3", "suppstatus", "1", "localcur", cny);
        DynamicObjectCollection entries = new DynamicObjectCollection(rowType, bill);
        for (long account : new long[] {1001L, 1221L}) {
            // Entry 101 debits cash 1001 by 100 with no main item. Entry 102 credits 1221 by 100
            // with main item 9202 and a main amount of 100. Both entries start with a zero
            // supplementary amount.
            boolean debit = account == 1001L;
            DynamicObject e = entries.addNew();
            for (Object[] kv : new Object[][] {{"id", debit ? 101L : 102L}, {"account", ORM.storeGet("bd_accountview", account)},
                {"currency", cny}, {"maincfitem", debit ? null : sales}, {"maincfamount", debit ? BigDecimal.ZERO : amount},
                {"suppcfamount", BigDecimal.ZERO}, {"debitlocal", debit ? amount : BigDecimal.ZERO},
                {"creditlocal", debit ? BigDecimal.ZERO : amount}, {"entrydc", debit ? "1" : "-1"}}) {
                e.set((String) kv[0], kv[1]);
            }
            sql("insert into t_gl_voucherentry (fid, fentryid, forgid, fperiodid, faccountid, fcurrencyid) values (1, ?, 1, 120240005, ?, 11)",
                    e.get("id"), account);
        }
        bill.set("entries", entries);
        ORM.storeSave(bill);
        sql("insert into t_gl_voucher (fid, forgid, fbookid, fbooktypeid, fperiodid, fbookeddate, fbillstatus) values (1, 1, 100, 9, 120240005, ?, 'B')",
                day(5, 10));

        // Running presetCf for org 1 and book type 9 over May must put item 9212 on the credit
        // entry, second in the list, with the full 100 as its supplementary amount.
        assertTrue(service.presetCf(1L, 9L, day(5, 1), day(5, 31)));
        DynamicObject collected = ORM.storeGet("gl_voucher", 1L).getDynamicObjectCollection("entries").get(1);
        assertEquals(9212L, collected.getDynamicObject("suppcfitem").getLong("id"));
        assertEquals(0, amount.compareTo(collected.getBigDecimal("suppcfamount")));
    }
}
