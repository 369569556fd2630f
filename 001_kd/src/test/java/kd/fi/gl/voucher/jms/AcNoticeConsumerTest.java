/*
 * Checks AcNoticeConsumer.onMessage. A non-string payload is acknowledged without being handled.
 * Bad JSON is acknowledged and then rethrown. A SEND_ALL request writes a pair of notices for each
 * debit on a notice account whose org assist value names another org that has a book. The store
 * and request context are cleared after each test.
 */
package kd.fi.gl.voucher.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.ORM;

class AcNoticeConsumerTest {

    /**
     * Sets alternating key and value arguments without saving, so the caller decides what goes
     * into the store.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The collection carries the entity type and parent so its rows belong to that parent.
     */
    private static DynamicObjectCollection rows(String entity, DynamicObject parent, DynamicObject... rows) {
        DynamicObjectCollection c = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), parent);
        c.addAll(List.of(rows));
        return c;
    }

    /**
     * A "1" debit entry uses receivable 1122; any other value is a credit on 6001. side picks the
     * "debit" or "credit" prefix for the original and local amounts, both set to the given amount.
     */
    private static DynamicObject entry(long id, long assgrp, String dc, int amount) {
        String side = "1".equals(dc) ? "debit" : "credit";
        return obj("entries", "id", id, "account", ORM.storeGet("bd_accountview", "1".equals(dc) ? 1122L : 6001L),
                "assgrp", assgrp, "currency", 11L, "entrydc", dc, side + "ori", new BigDecimal(amount),
                side + "local", new BigDecimal(amount));
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        RequestContext.remove();
    }

    @Test
    void nonStringPayloadIsAckedWithoutDispatch() {
        MessageAcker acker = new MessageAcker();
        // An Integer payload is not a string.
        new AcNoticeConsumer().onMessage(42, "m1", false, acker);
        assertTrue(acker.isAcked("m1"));
    }

    @Test
    void badJsonIsRethrownButStillAcked() {
        MessageAcker acker = new MessageAcker();
        // The error still reaches the caller, and the message is acknowledged as well.
        assertThrows(RuntimeException.class,
                () -> new AcNoticeConsumer().onMessage("{not json", "m2", false, acker));
        assertTrue(acker.isAcked("m2"));
    }

    /** Org 1's voucher 3 debits the internal receivable of org 2 (sent) and of org 1 itself (no notice to oneself). */
    @Test
    void sendAllSendsTheNoticesOfTheInternalPartner() {
        RequestContext.getOrCreate().setUserId("7");
        // Book type 9, with accounttype "1", serves both org 2's book and the voucher.
        DynamicObject mainBook = obj("bd_accountbookstype", "id", 9L, "accounttype", "1");
        // Org 2 is a business unit with an enabled book starting in April 2024, before the
        // voucher's 10 May 2024 date; GregorianCalendar month 3 is April.
        ORM.storeSave(obj("gl_accountbook", "id", 200L, "org", 2L, "bookstype", mainBook, "isbizunit", true, "enable", true,
                "startperiod", obj("bd_period", "id", 202404L, "begindate", new GregorianCalendar(2024, 3, 1).getTime())));
        // Assist type 60 maps flex field f0002 to org values, which lets the consumer read a
        // partner org from an assist group.
        ORM.storeSave(obj("bd_asstacttype", "id", 60L, "flexfield", "f0002", "valuetype", "1",
                "valuesource", obj("bos_entityobject", "id", "bos_org", "number", "bos_org")));
        DynamicObject receivable = obj("bd_accountview", "id", 1122L, "acnotice", true);
        // The receivable has notices enabled and one check item on assist type 60; account 6001
        // has notices turned off.
        receivable.set("checkitementry", rows("checkitementry", receivable,
                obj("checkitementry", "seq", 1, "asstactitem", ORM.storeGet("bd_asstacttype", 60L))));
        ORM.storeSave(receivable);
        ORM.storeSave(obj("bd_accountview", "id", 6001L, "acnotice", false));
        // Assist group 5001 names org 2 and group 5002 names org 1.
        ORM.storeSave(obj("gl_assist_bd", "id", 1L, "hg", 5001L, "asstype", "f0002", "assval", 2L));
        ORM.storeSave(obj("gl_assist_bd", "id", 2L, "hg", 5002L, "asstype", "f0002", "assval", 1L));
        DynamicObject voucher = obj("gl_voucher", "id", 3L, "org", 1L, "booktype", mainBook, "sourcetype", "0",
                "bookeddate", new GregorianCalendar(2024, 4, 10).getTime(), "localcur", 11L);
        // Entry 301 debits 100 against org 2 and entry 302 debits 30 against org 1 itself. Entry
        // 303 credits 130 on 6001. Only 301 leads to notices.
        voucher.set("entries", rows("entries", voucher, entry(301L, 5001L, "1", 100), entry(302L, 5002L, "1", 30),
                entry(303L, 0L, "-1", 130)));
        ORM.storeSave(voucher);

        // Voucher 4 is not in the store, so only voucher 3's entries produce notices.
        new AcNoticeConsumer().onMessage("{\"voucherIdSet\":[3,4],\"noticeAction\":\"SEND_ALL\"}", "m3", false,
                new MessageAcker());

        List<String> notices = ORM.storeLoad("gl_acnotice", null).stream()
                .map(x -> x.getString("noticetype") + ":" + x.getLong("org") + ">" + x.getLong("peerorg") + ":"
                        + x.getLong("voucherentry") + ":" + x.getBigDecimal("amount").intValue())
                .sorted().collect(Collectors.toList());
        // Each string reads noticetype:org>peerorg:entry:amount. Entry 301 gives a type-0 notice
        // from org 2 to org 1 and a type-1 notice from org 1 to org 2, both for 100.
        assertEquals(List.of("0:2>1:301:100", "1:1>2:301:100"), notices);
    }
}
