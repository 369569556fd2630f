/*
 * Runs a notice through its list, the check report it opens and back: setUp recreates the tables
 * from the schema script, stores three notices of org 1 both in the ORM store and as table rows,
 * and registers the check and cancel-check operation plugins. The test then picks one notice in
 * the list, checks a sent and a received notice in the report, follows the peer voucher link and
 * cancels checks on all three. tearDown drops the tables and clears the store, thread cache,
 * cached org list and request context so no state reaches the next test.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.notice.NoticeCancelCheckOp;
import kd.fi.gl.notice.NoticeCheckOp;
import kd.fi.gl.report.notice.ACNoticeFormRpt;
import kd.fi.gl.report.notice.ACNoticeReceiveQueryRpt;
import kd.fi.gl.report.notice.ACNoticeSendQueryRpt;
import kd.fi.gl.report.notice.NoticeCheckFormRpt;

/** A notice picked in its list opens the check report, is checked there, and its list cancels the check. */
class ACNoticeListTest {

    /**
     * Builds an unsaved object from key, value pairs; an odd count of arguments throws.
     */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Every statement runs on the "gl" route.
     */
    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws Exception {
        // Each CREATE TABLE IF NOT EXISTS statement must sit on one line; split on spaces, word 5
        // is the table name. The table is dropped first so rows from an earlier run do not stay,
        // then created from the text before the last ';'.
        try (InputStream in = ACNoticeListTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    sql("drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        sql(line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    /** Org 1's notice (sent when sendOrg is 1) on its voucher's entry, stored and in its tables. */
    private static void notice(long id, long sendOrg, long voucher, String dc, int amount) {
        // Org 1 always owns the notice: with sendOrg 1 it is a sent notice (type "1") from org 1
        // to org 2, otherwise a received one (type "0") from org 2. The entry id is voucher * 100
        // + 1, e.g. voucher 3 gives entry 301. Month 4 of GregorianCalendar is May, so the booked
        // date is 10 May 2024.
        DynamicObject org1 = obj("bos_org", "id", 1L);
        DynamicObject org2 = obj("bos_org", "id", 2L);
        DynamicObject cny = obj("bd_currency", "id", 11L);
        ORM.storeSave(obj("gl_acnotice", "id", id, "billno", "AC-" + id, "noticetype", sendOrg == 1L ? "1" : "0", "org", org1,
                "peerorg", org2, "sendorg", sendOrg == 1L ? org1 : org2, "receiveorg", sendOrg == 1L ? org2 : org1,
                "booktype", obj("bd_accountbookstype", "id", 9L), "voucher", obj("gl_voucher", "id", voucher), "voucherentry", voucher * 100 + 1,
                "bookeddate", new GregorianCalendar(2024, 4, 10).getTime(), "account", 1122L, "currency", cny, "localcur", cny,
                "entrydc", dc, "amount", new BigDecimal(amount), "locamount", new BigDecimal(amount), "checkstatus", "0", "checkout", "0"));
        DynamicObject v = obj("gl_voucher", "id", voucher, "billno", "V-" + voucher, "period", obj("bd_period", "id", 202405L));
        DynamicObjectCollection entries = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entries"), v);
        entries.add(obj("entries", "id", voucher * 100 + 1, "seq", 1));
        v.set("entries", entries);
        ORM.storeSave(v);
        // The same notice and entry go into the tables as well, unchecked, with the entry
        // description set to the voucher number.
        sql("insert into t_gl_acnotice (fid, fcheckstatus, fvoucherentryid, fvoucherid) values (?, '0', ?, ?)", id, voucher * 100 + 1, voucher);
        sql("insert into t_gl_voucherentry (fid, fentryid, fdescription) values (?, ?, ?)", voucher, voucher * 100 + 1, "V-" + voucher);
    }

    @BeforeEach
    void setUp() throws Exception {
        // User 7 in org 1 runs every operation of the test.
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        rc.setOrgId(1L);
        RequestContext.set(rc);
        tables(true);
        ORM.storeSave(obj("bd_accountbookstype", "id", 9L, "accounttype", "1"));
        OperationServiceHelper.registerPlugIn("gl_acnotice", "checkstatus", NoticeCheckOp.class);
        OperationServiceHelper.registerPlugIn("gl_acnotice", "cancelcheck", NoticeCancelCheckOp.class);
        HashMap<String, Object> open = new HashMap<>();
        open.put("type", "donothing");
        // Registered so the list has an operation of this key to invoke.
        EntityMetadataCache.getProvider().registerOperate("gl_acnotice", "checkstatusf7", open);
        // Two notices of 100 on opposite entry directions, one sent (voucher 3) and one received
        // (voucher 4), and a third sent one of 50 (voucher 5) that is never checked.
        notice(27501L, 1L, 3L, "1", 100);
        notice(27502L, 2L, 4L, "-1", 100);
        notice(27503L, 1L, 5L, "1", 50);
    }

    @AfterEach
    void tearDown() throws Exception {
        tables(false);
        ORM.storeClear();
        ThreadCache.clear();
        CacheHelper.getDistributeCache(CacheModule.accSys).remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString()); // the report's org list
        RequestContext.remove();
    }

    /**
     * The first key is the focused row, so at least one key is needed.
     */
    private static void select(ListView list, Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        list.getBillList().setSelectedRows(rows, rows.get(0), pks[0]);
    }

    /**
     * Scans from row 1 until the notice's id is found; the notice must be in the list.
     */
    private static int row(ReportList list, long noticeId) {
        int row = 1;
        while (list.getReportModel().getRowData(row).getLong("id") != noticeId) {
            row++;
        }
        return row;
    }

    /**
     * Check status of each stored notice, in store order 27501, 27502, 27503.
     */
    private static List<String> status() {
        return ORM.storeLoad("gl_acnotice", null).stream().map(x -> x.getString("checkstatus")).collect(Collectors.toList());
    }

    @Test
    void aNoticePickedInTheListIsCheckedInTheReportItOpensAndTheListCancelsTheCheck() {
        ListView list = new ListView("gl_acnotice");
        list.addPlugin(new ACNoticeList());
        select(list, 27501L);
        list.invokeOperation("checkstatusf7");
        FormShowParameter shown = list.shownForms.get(list.shownForms.size() - 1);
        assertEquals("gl_rpt_acnotice", shown.getFormId());
        FilterInfo filter = ((ReportShowParameter) shown).getQueryParam().getFilter();
        // The report is opened filtered to the picked notice's org 1, peer org 2 and currency 11.
        assertEquals(List.of(1L, 2L, 11L), List.of(filter.getLong("org"), filter.getLong("oporg"), filter.getLong("currencyfield")));

        ReportView report = new ReportView("gl_rpt_acnotice");
        ReportList send = new ReportList("send");
        ReportList receive = new ReportList("receive");
        send.setDataPlugin(new ACNoticeSendQueryRpt());
        receive.setDataPlugin(new ACNoticeReceiveQueryRpt());
        report.addControl(send);
        report.addControl(receive);
        report.addPlugin(new NoticeCheckFormRpt());
        report.addPlugin(new ACNoticeFormRpt());
        report.open();
        // Org 1, currency 11 and all of May 2024, so all three notices fall within the search.
        report.getModel().setValue("org", obj("bos_org", "id", 1L));
        report.getModel().setValue("currencyfield", obj("bd_currency", "id", 11L));
        report.getModel().setValue("startdate", new GregorianCalendar(2024, 4, 1).getTime());
        report.getModel().setValue("enddate", new GregorianCalendar(2024, 4, 31).getTime());
        report.search();
        // The sent notice 27501 and the received notice 27502, both of 100, are checked against
        // each other.
        send.selectRows(new int[] {row(send, 27501L)}, row(send, 27501L));
        receive.selectRows(new int[] {row(receive, 27502L)}, row(receive, 27502L));
        report.invokeOperation("checkstatus");
        // Only the two selected notices become checked.
        assertEquals(List.of("1", "1", "0"), status());

        select(list, 27501L);
        list.hyperLinkClick("peervoucherno", 0); // the counterpart's voucher, through the check log
        // Voucher 4 is the voucher of notice 27502, the counterpart checked with 27501.
        assertEquals(4L, ((BillShowParameter) list.shownForms.get(list.shownForms.size() - 1)).getPkId());

        select(list, 27501L, 27502L, 27503L);
        // Two of the three are checked and cancel; 27503 was never checked, so the message counts
        // 2 successes and 1 failure.
        list.invokeOperation("cancelcheck");
        assertEquals("反勾稽成功2条，失败1条。", list.lastMessage().text);
        assertEquals(List.of("0", "0", "0"), status());
    }
}
