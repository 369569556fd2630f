/*
 * Runs the notice check report end to end. It stores three notices with their vouchers, wires the
 * send and receive lists to their data plug-ins under the NoticeCheckFormRpt form plug-in, and
 * then searches twice. A search without a currency must be refused. With a currency, both lists
 * fill, the form gets send and receive totals, and selecting rows recomputes the receive subtotal.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.fi.gl.report.LedgerFixture;

/** The notice check report's send and receive lists, each run by its data plug-in over the stored notices. */
class NoticeCheckFormRptTest {

    @AfterEach
    void tearDown() {
        LedgerFixture.clear();
    }

    /**
     * Sets alternating key and value arguments on a new object of the entity, so kv must have an
     * even length.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** Org 1's notice of the given side (noticetype "1" sent) on its voucher's entry, booked on the voucher id + 5th of May. */
    private static void notice(long id, String noticeType, long voucher, String dc, String amount) {
        DynamicObject org1 = obj("bos_org", "id", 1L);
        DynamicObject org2 = obj("bos_org", "id", 2L);
        // For a sent notice, org 1 sends and org 2 receives; any other notice type swaps the
        // roles.
        boolean sent = "1".equals(noticeType);
        DynamicObject cny = obj("bd_currency", "id", 11L);
        // The entry id voucher * 10 + 1 (31 for voucher 3) matches the single entry saved below.
        // Month 4 is May because GregorianCalendar counts months from 0.
        ORM.storeSave(obj("gl_acnotice", "id", id, "billno", "AC-" + id, "noticetype", noticeType, "org", org1, "peerorg", org2,
                "sendorg", sent ? org1 : org2, "receiveorg", sent ? org2 : org1, "booktype", obj("bd_accountbookstype", "id", 9L),
                "voucher", obj("gl_voucher", "id", voucher), "voucherentry", voucher * 10 + 1,
                "bookeddate", new GregorianCalendar(2024, 4, (int) voucher + 5).getTime(), "currency", cny, "localcur", cny, "entrydc", dc,
                "amount", new BigDecimal(amount), "locamount", new BigDecimal(amount), "checkstatus", "0", "checkout", "0"));
        DynamicObject v = obj("gl_voucher", "id", voucher, "billno", "V-" + voucher, "period", obj("bd_period", "id", 202405L));
        DynamicObjectCollection entries = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entries"), v);
        entries.add(obj("entries", "id", voucher * 10 + 1, "seq", 1, "edescription", "entry of V-" + voucher));
        v.set("entries", entries);
        ORM.storeSave(v);
    }

    @Test
    void queryNeedsOrgAndCurrencyThenListsTheSentAndReceivedNoticesWithTheirVouchersAndTotals() {
        // Book type 9, which every notice references, is stored with account type 1 before any
        // notice.
        ORM.storeSave(obj("bd_accountbookstype", "id", 9L, "accounttype", "1"));
        // One sent notice of 100 and two received ones: 30 with entrydc -1 and 5 with entrydc 1.
        notice(9001L, "1", 3L, "1", "100");
        notice(9002L, "0", 4L, "-1", "30");
        notice(9003L, "0", 5L, "1", "5");
        ReportView view = new ReportView("gl_rpt_acnotice");
        ReportList send = new ReportList("send");
        ReportList receive = new ReportList("receive");
        send.setDataPlugin(new ACNoticeSendQueryRpt());
        receive.setDataPlugin(new ACNoticeReceiveQueryRpt());
        view.addControl(send);
        view.addControl(receive);
        view.addPlugin(new NoticeCheckFormRpt());
        view.open();
        view.getModel().setValue("startdate", new GregorianCalendar(2024, 4, 1).getTime());
        view.getModel().setValue("enddate", new GregorianCalendar(2024, 4, 31).getTime());

        // With only the org set, the search stops at the currency check: the prompt asks for a
        // currency (币种), the send list gets no query parameter and flexpanel stays hidden.
        view.getModel().setValue("org", obj("bos_org", "id", 1L));
        view.search();
        assertEquals("请选择“币种”。", view.lastMessage().text);
        assertNull(send.getReportModel().getReportQueryParam());
        assertFalse(view.isVisible("flexpanel"));

        view.getModel().setValue("currencyfield", obj("bd_currency", "id", 11L));
        assertTrue(view.search());
        // Row 1 of the send list is notice AC-9001 on voucher V-3, with its entry description and
        // receiving org 2.
        DynamicObject sent = send.getReportModel().getRowData(1);
        assertEquals("AC-9001 V-3 entry of V-3 2", sent.getString("billno") + " " + sent.getString("voucherno") + " "
                + sent.getString("descprition") + " " + sent.getString("receiveorg"));
        // Receive row 3 is the total row (rowtype 2). The expected receive total of -25 is -30 +
        // 5, so the entrydc -1 notice counts negative.
        assertEquals("2", receive.getReportModel().getRowData(3).getString("rowtype"));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("sendalltotal")));
        assertEquals(0, new BigDecimal("-25").compareTo((BigDecimal) view.getModel().getValue("receivealltotal")));

        receive.selectRows(new int[] {1, 3}, 1); // a notice and the total row: only the notice counts
        // So receive row 1 holds the notice of 5, ahead of the notice of 30 in row 2.
        assertEquals(0, BigDecimal.valueOf(5).compareTo((BigDecimal) view.getModel().getValue("receivetotal")));
    }
}
