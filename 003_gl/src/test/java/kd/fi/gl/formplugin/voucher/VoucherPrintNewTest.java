/*
 * Checks the voucher print plugin. beforeLoadData adds the currency and amount fields it needs to
 * the voucher and entry data sources. afterLoadData rewrites the entry rows: it numbers them from
 * 1, rounds amounts to the currency precision and attaches currency signs. Depending on the user's
 * sumfilter print setting it also merges rows. With "1" the two rows of account 1122 become one
 * and the assist column is dropped; with "2" rows sharing account and assist text become one and
 * the cash-flow item fields are dropped.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

class VoucherPrintNewTest {

    /**
     * Field values alternate name and Field. A value that is not a Field makes the cast throw a
     * ClassCastException.
     */
    private static DataRowSet row(Object... fields) {
        DataRowSet row = new DataRowSet();
        for (int i = 0; i < fields.length; i += 2) {
            row.put((String) fields[i], (Field) fields[i + 1]);
        }
        return row;
    }

    /**
     * Builds an entry with precision 2, the given currency number and sign, and equal local and
     * original amounts. descassgrp.descassgrp holds a null text.
     */
    private static DataRowSet entry(long id, String currency, String sign, String debit, String credit) {
        return row("id", new LongField(id), "currency.amtprecision", new IntegerField(2), "currency.number", new TextField(currency),
                "currency.sign", new TextField(sign), "debitlocal", new DecimalField(new BigDecimal(debit)), "creditlocal",
                new DecimalField(new BigDecimal(credit)), "debitori", new DecimalField(new BigDecimal(debit)), "creditori",
                new DecimalField(new BigDecimal(credit)), "descassgrp.descassgrp", new TextField((String) null));
    }

    @Test
    void theEntryGridGetsItsCurrencyFieldsAndPrintsRoundedSignedAmountsNumberedFromOne() {
        MainDataSource voucher = new MainDataSource("gl_voucher");
        PrtDataSource entries = new PrtDataSource("gl_voucher.entries"); // the template's entry grid
        // The entry source starts with account.number only, so the containsAll check shows which
        // fields the plugin added.
        entries.addField("account.number");
        voucher.getChildrenDs().add(entries);
        VoucherPrintNew plugin = new VoucherPrintNew();
        // This test stores no print setting for user 7.
        RequestContext.getOrCreate().setUserId("7");

        plugin.beforeLoadData(new BeforeLoadDataEvent(this, voucher));
        // The second argument prints the actual field list when the check fails.
        assertTrue(voucher.getQueryField().contains("localcur.sign"), String.valueOf(voucher.getQueryField()));
        assertTrue(entries.getQueryField().containsAll(List.of("currency.amtprecision", "currency.sign", "creditori", "debitori")),
                String.valueOf(entries.getQueryField()));

        // Entry 11 is a USD debit and entry 12 a CNY credit, each 700.125.
        List<DataRowSet> rows = new ArrayList<>(List.of(entry(11L, "USD", "$", "700.125", "0"), entry(12L, "CNY", "¥", "0", "700.125")));
        DataRowSet printed = row("id", new LongField(1L), "localcur.amtprecision", new IntegerField(2), "localcur.number",
                new TextField("CNY"), "localcur.sign", new TextField("¥"), "entries", new CollectionField(rows));
        plugin.afterLoadData(new AfterLoadDataEvent(this, voucher, List.of(printed)));

        List<String> lines = new ArrayList<>();
        for (DataRowSet e : printed.getCollectionField("entries").getValue()) {
            DecimalField debit = (DecimalField) e.getField("debitlocal");
            DecimalField ori = (DecimalField) e.getField("oriamount");
            lines.add(e.getField("seq").getValue() + " " + debit.getSymbol() + debit.getValue() + " " + ori.getSymbol() + ori.getValue());
        }
        // 700.125 at precision 2 rounds up to 700.13. debitlocal takes the local sign ¥. oriamount
        // takes the entry's own sign: $ for entry 11, and ¥ for entry 12, whose original amount
        // comes from its credit. seq runs 1 and 2.
        assertEquals(List.of("1 ¥700.13 $700.13", "2 ¥0.00 ¥700.13"), lines);
    }

    @Test
    void sumByAccountWithTheAssistColumnMergesTheAccountsRowsAndLeavesTheAssistTextEmpty() {
        MainDataSource voucher = new MainDataSource("gl_voucher");
        PrtDataSource entries = new PrtDataSource("gl_voucher.entries");
        entries.addField("assgrp.assgrp"); // the template names the assist column
        voucher.getChildrenDs().add(entries);
        RequestContext.getOrCreate().setUserId("110");
        // sumfilter "1" is stored for user 110 under gl_voucher_customprintsetting, and the
        // current context is set to that user.
        UserConfigServiceHelper.setSetting(110L, "gl_voucher_customprintsetting", "{\"sumfilter\":\"1\"}");
        List<DataRowSet> rows = new ArrayList<>();
        // Each triple is entry id, debit and assist text. Account, currency, unit and direction
        // are set the same on both rows.
        for (String[] e : new String[][] {{"31", "60", "Customer:Alpha"}, {"32", "40", "Customer:Beta"}}) {
            DataRowSet r = entry(Long.parseLong(e[0]), "CNY", "¥", e[1], "0");
            r.put("account.id", new LongField(1122L));
            r.put("currency.id", new LongField(1L));
            // A LongField holding null means neither row has a unit.
            r.put("measureunit.id", new LongField(null));
            r.put("entrydc", new TextField("1"));
            r.put("assgrp.assgrp", new TextField(e[2]));
            rows.add(r);
        }
        DataRowSet printed = row("id", new LongField(3L), "localcur.amtprecision", new IntegerField(2), "localcur.number",
                new TextField("CNY"), "localcur.sign", new TextField("¥"), "entries", new CollectionField(rows));
        new VoucherPrintNew().afterLoadData(new AfterLoadDataEvent(this, voucher, List.of(printed)));
        // The setting is cleared before the assertions, so a failing assertion does not leave it
        // stored.
        UserConfigServiceHelper.clearSetting(110L, "gl_voucher_customprintsetting");

        List<DataRowSet> out = printed.getCollectionField("entries").getValue();
        assertEquals(1, out.size());
        // 60 + 40 = 100, shown at precision 2 as 100.00.
        assertEquals(new BigDecimal("100.00"), out.get(0).getField("debitlocal").getValue());
        // The merged row has no assgrp field.
        assertNull(out.get(0).getField("assgrp"));
    }

    @Test
    void sumByAccountAndAssistMergesRowsOfTwoCashFlowItemsWithoutEitherItem() {
        RequestContext.getOrCreate().setUserId("111");
        UserConfigServiceHelper.setSetting(111L, "gl_voucher_customprintsetting", "{\"sumfilter\":\"2\"}");
        List<DataRowSet> rows = new ArrayList<>();
        // Each cash-flow id also serves as the entry id, so the two rows are 501 and 502.
        for (long cf : new long[] {501L, 502L}) {
            DataRowSet r = entry(cf, "CNY", "¥", "50", "0");
            for (String id : new String[] {"account.id", "currency.id", "measureunit.id"}) {
                // Account, currency and unit are all 1002, so the rows differ only in their
                // cash-flow item.
                r.put(id, new LongField(1002L));
            }
            r.put("entrydc", new TextField("1"));
            r.put("assgrp.assgrp", new TextField("Customer:Alpha"));
            r.put("maincfitem", new LongField(cf));
            r.put("maincfitem.number", new TextField("CF" + cf));
            rows.add(r);
        }
        DataRowSet printed = row("id", new LongField(4L), "localcur.amtprecision", new IntegerField(2), "localcur.number",
                new TextField("CNY"), "localcur.sign", new TextField("¥"), "entries", new CollectionField(rows));
        // Unlike the earlier tests, no entry data source is attached to the main source.
        new VoucherPrintNew().afterLoadData(new AfterLoadDataEvent(this, new MainDataSource("gl_voucher"), List.of(printed)));
        UserConfigServiceHelper.clearSetting(111L, "gl_voucher_customprintsetting");

        List<DataRowSet> out = printed.getCollectionField("entries").getValue();
        assertEquals(1, out.size());
        // 50 + 50 = 100.00, and the shared assist text Customer:Alpha is kept.
        assertEquals(List.of(new BigDecimal("100.00"), "Customer:Alpha"),
                List.of(out.get(0).getField("debitlocal").getValue(), out.get(0).getField("assgrp.assgrp").getValue()));
        // Both cash-flow item fields are removed from the merged row, which combines items CF501
        // and CF502.
        assertNull(out.get(0).getField("maincfitem"));
        assertNull(out.get(0).getField("maincfitem.number"));
    }
}
