/*
 * Builds the receivables scenario the aging tests run against. Part of it is raw rows in tables
 * recreated from the platform schema script; the rest is entities saved to the in-memory ORM
 * store. store must run first in each test, because it resets the request context, clears the
 * store and drops and recreates the tables. saved, record and day are the helpers that store and
 * the tests use to put data in.
 */
package kd.fi.gl.acccurrent;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

/**
 * Org ORG5 (book type BT5, May 2024) with receivables 1122 on the customer dimension, its reciprocal initialization
 * ended, a balance of 100 on customer Acme and two open records: 60 due on 05-10, 40 due on 06-15.
 */
public class ReceivablesFixture {

    /**
     * The gl route holds the rebuilt schema tables and the account and assist rows; only
     * t_bas_flex_property is written through the base route.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * kv alternates property names and values, so an odd length fails on kv[i + 1]. The method
     * returns what storeSave hands back, and callers use that as the reference for later entities.
     */
    static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    private static Date day(String text) {
        // Gives midnight at the start of the day in the JVM's default zone, so "2024-05-31"
        // becomes the first instant of 31 May.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void record(long id, DynamicObject book, DynamicObject account, DynamicObject assgrp, DynamicObject currency, int amount,
            String bizDate, String expireDate) {
        // The same amount fills the original and local amounts and both open balances, so each
        // record is still wholly unsettled.
        BigDecimal a = BigDecimal.valueOf(amount);
        // Org, book type and chart come from the book, and bizDate is used as the booked date as
        // well.
        saved("gl_acccurrent", "id", id, "org", book.get("org"), "booktype", book.get("bookstype"), "accounttable", book.get("accounttable"), "account", account,
            "assgrp", assgrp, "currency", currency, "localcurrency", currency, "entrydc", "1", "amount", a, "amountfor", a,
            "amountbal", a, "amountbalfor", a, "bizdate", day(bizDate), "bookeddate", day(bizDate),
            "expiredate", day(expireDate), "status", "0", "sourcetype", "0");
    }

    public static void store() throws Exception {
        // Sets user 1 as both the default context and the current thread's context, which is why
        // the tests clear both afterwards.
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        // Only these tables are rebuilt from the schema script; every other statement in it is
        // skipped.
        List<String> tables = List.of("t_bd_account", "t_bd_account_u", "t_bd_accountasstactitem", "t_bas_flex_property",
            "t_bd_comassistentry", "t_gl_sysstatus", "t_gl_assist_bd");
        try (InputStream in = ReceivablesFixture.class.getResourceAsStream("/kd/fi/gl/schema.sql")) { // the tables as the platform holds them
            // The script is split on semicolons, and the sixth whitespace-separated word of each
            // statement is read as its table name and compared in lower case. Statements with five
            // words or fewer, or whose sixth word is not a listed table, are ignored.
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                String[] words = statement.trim().split("\\s+");
                if (words.length > 5 && tables.contains(words[5].toLowerCase())) {
                    // Dropping the table first means each call to store starts from a new, empty
                    // table.
                    DB.execute(GL, "drop table if exists " + words[5]);
                    DB.execute(GL, statement);
                }
            }
        }
        // The account row is placed under chart 55004, which is the id chart T5 gets below.
        DB.execute(GL, "insert into t_bd_account (fid, fmasterid, flongnumber, fdc, faccounttableid, fctrlstrategy, fstatus, fisleaf, fstartdate, fenddate) "
            + "values (1, 1, '1122', '1', 55004, '5', 'C', '1', '2020-01-01', '2999-12-31')");
        // Account 1 checks assist type 31. The base route records f0001 as that type's flex field,
        // matching the customer type saved below.
        DB.execute(GL, "insert into t_bd_accountasstactitem (fid, fasstactitemid, fenaccheck) values (1, 31, '1')");
        DB.execute(DBRoute.base, "insert into t_bas_flex_property (fentryid, fflexfield) values (31, 'f0001')");
        DynamicObject period = saved("bd_period", "id", 120240005L, "number", "202405", "periodtype", 1L, "periodyear", 2024,
            "periodnumber", 5, "begindate", day("2024-05-01"), "enddate", day("2024-05-31"), "isadjustperiod", false);
        DynamicObject org = saved("bos_org", "id", 55001L, "number", "ORG5");
        DynamicObject bookType = saved("bd_accountbookstype", "id", 55002L, "number", "BT5", "accounttype", "1");
        DynamicObject cny = saved("bd_currency", "id", 1L, "number", "CNY");
        DynamicObject table = saved("bd_accounttable", "id", 55004L, "number", "T5");
        DynamicObject book = saved("gl_accountbook", "id", 55003L, "org", org, "bookstype", bookType, "accounttable", table, "periodtype", 1L,
            "basecurrency", cny, "curperiod", period, "startperiod", period, "isbizunit", true);
        DynamicObject customer = saved("bd_asstacttype", "id", 31L, "number", "customer", "flexfield", "f0001", "valuetype", "1");
        DynamicObject receivables = saved("bd_accountview", "id", 1L, "masterid", 1L, "number", "1122", "longnumber", "1122",
            "accounttable", table, "createorg", org, "isleaf", true, "accheck", true, "dc", "1", "parent", 0L,
            "startdate", day("2020-01-01"), "enddate", day("2999-12-31"));
        // Attaches the customer dimension to the account as an enabled check item, then saves the
        // account again so the stored account carries the entry.
        DynamicObject check = receivables.getDynamicObjectCollection("checkitementry").addNew();
        check.set("asstactitem", customer);
        check.set("enaccheck", true);
        ORM.storeSave(receivables);
        // Marks the reciprocal initialization of account 1122 as ended for org 55001 and book type
        // 55002, the ids of ORG5 and BT5.
        saved("gl_reci_init_state", "id", 9L, "org", 55001L, "booktype", 55002L, "account", receivables, "isendinit", true);
        // Assist group 701 holds customer 501 under f0001; the balance and both records below
        // point to it.
        DynamicObject acme = saved("gl_assist", "id", 701L, "value", "{\"f0001\":501}");
        BigDecimal hundred = BigDecimal.valueOf(100);
        // The closing balance of 100, in both local and original currency, equals the 60 plus the
        // 40 of the two records.
        saved("gl_balance", "id", 1L, "org", org, "booktype", bookType, "accounttable", table, "account", receivables,
            "assgrp", acme, "currency", cny, "period", period, "endperiod", 99999999999L, "endlocal", hundred, "endfor", hundred);
        // 60 fell due on 05-10 (overdue on 05-31), 40 falls due on 06-15
        record(81L, book, receivables, acme, cny, 60, "2024-05-01", "2024-05-10");
        record(82L, book, receivables, acme, cny, 40, "2024-05-10", "2024-06-15");
    }
}
