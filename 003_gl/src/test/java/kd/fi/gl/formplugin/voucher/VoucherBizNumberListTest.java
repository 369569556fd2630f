/*
 * Checks the business-number list built over gl_acccurrent records. Each row shows the voucher its
 * number came from: bill number, period name, voucher type and the entry's debit and credit. A
 * number with no voucher takes its account from the matching opening record and shows its balance
 * on one side. Rows are filtered by the assist-group values passed as "assgrp", and the list data
 * provider pages through them one number per page.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class VoucherBizNumberListTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    /**
     * Saves a record with the given id plus alternating field/value pairs, and returns it so later
     * records can reference it.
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

    @Test
    void listShowsTheVoucherOfEachNumberAndTheBalanceSideOfAnOpeningOne() {
        DynamicObject receivable = stored("bd_accountview", 1122L, "number", "1122", "dc", 1);
        stored("bd_accountview", 1123L, "number", "1123", "dc", 1);
        DynamicObject entry = stored("gl_voucherentry", 11L, "account", receivable, "debitlocal", new BigDecimal("100"),
                "creditlocal", BigDecimal.ZERO);
        DynamicObjectCollection entries = new DynamicObjectCollection(entry.getDynamicObjectType(), null);
        entries.add(entry);
        stored("gl_voucher", 1L, "billno", "0007", "period", stored("bd_period", 202405L, "name", "2024-05"),
                "vouchertype", stored("gl_vouchertype", 5L, "name", "记"), "entries", entries);
        // Assist group 71 holds customer 42, which matches the assgrp filter. Group 72 holds 43,
        // so INV-9 is filtered out and never listed.
        DynamicObject customer42 = stored("gl_assist", 71L, "value", "{\"f0001\":42}");
        // INV-1 points at voucher 1 and its entry 11. Its row therefore shows bill number 0007,
        // period 2024-05, type 记, and the entry's 100/0 on account 1122.
        stored("gl_acccurrent", 501L, "businessnum", "INV-1", "voucherid", 1L, "voucherentry", 11L,
                "account", receivable, "amountbal", new BigDecimal("100"), "assgrp", customer42);
        // Voucher id and entry id 0 mark INV-0 as having no voucher. Its text columns come out
        // empty, which gives the run of spaces in the expected string.
        stored("gl_acccurrent", 502L, "businessnum", "INV-0", "voucherid", 0L, "voucherentry", 0L,
                "account", receivable, "amountbal", new BigDecimal("-50"), "assgrp", customer42);
        stored("gl_acccurrent", 503L, "businessnum", "INV-9", "voucherid", 0L, "voucherentry", 0L, "account", receivable,
                "amountbal", new BigDecimal("70"), "assgrp", stored("gl_assist", 72L, "value", "{\"f0001\":43}"));
        // The opening record points at INV-0 through reciprocalrecord 502 and names account 1123,
        // so that row shows 1123 rather than 1122. Its balance of -50 appears as debit 0 and
        // credit 50.
        stored("gl_initacccurrent", 601L, "reciprocalrecord", 502L, "account", 1123L);

        ListView view = new ListView("gl_acccurrent");
        view.getFormShowParameter().setCustomParam("org", "not a number"); // no book: no common assist columns
        view.getFormShowParameter().setCustomParam("assgrp", Map.of("f0001", List.of(42L))); // the entry's customer
        view.addPlugin(new VoucherBizNumberList());
        view.open();

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            rows.add(row.getString("businessnum") + " " + row.getString("billno") + " " + row.getString("periodname")
                    + " " + row.getString("vouchertype") + " " + row.getBigDecimal("debitlocal") + "/"
                    + row.getBigDecimal("creditlocal") + " " + row.getDynamicObject("account").getLong("id"));
        }
        // Rows come in the order INV-1 and then INV-0. In "INV-0    0/50 1123" the bill number,
        // period name and voucher type are each empty strings.
        assertEquals(List.of("INV-1 0007 2024-05 记 100/0 1122", "INV-0    0/50 1123"), rows);

        List<String> secondPage = new ArrayList<>(); // pages of one row: the second holds the second number
        for (DynamicObject row : view.getListDataProvider().getData(1, 1)) {
            secondPage.add(row.getString("businessnum"));
        }
        assertEquals(List.of("INV-0"), secondPage);
    }
}
