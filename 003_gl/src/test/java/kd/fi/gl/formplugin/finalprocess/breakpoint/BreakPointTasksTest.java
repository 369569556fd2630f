/*
 * Covers the voucher-number gap check and the gap adjustment, both run as scheduled tasks through
 * TaskRunner, and the check button of the gap list. setUp stores two orgs, one period, one voucher
 * type, a book for each org in that period, and submitted vouchers. Org O1 holds 0001, 0002 and
 * 0004, so 0003 is missing. Org O2 holds 0001 and 0002, stored in reverse order. Each task test
 * runs once with no code rule, expecting a failure, then calls submitCodeRule and runs again.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

/** The background voucher-number gap adjustment and gap check, and the gap list's check button. */
class BreakPointTasksTest {

    /**
     * Used as the period id, as each book's current period and inside the task parameters.
     */
    private static final long PERIOD = 120240003L;
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Builds an object from alternating field and value pairs and returns the saved object.
     */
    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Adds one segment to a code rule. Every segment is visible and uses mode "3". The segment is
     * a sort item unless its type is "16".
     */
    private static void ruleEntry(DynamicObjectCollection rows, int seq, String type, String field, String split, int length) {
        DynamicObject row = rows.addNew();
        row.set("seq", seq);
        row.set("attributetype", type);
        row.set("valueatribute", field);
        row.set("splitsignentry", split);
        row.set("length", length);
        row.set("attusingmode", "3");
        row.set("isvisable", true);
        row.set("issortitem", !"16".equals(type));
    }

    /**
     * Static, but filled again in every setUp after the store is cleared.
     */
    private static DynamicObject org;
    private static DynamicObject period;
    private static DynamicObject type;

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.getOrCreate();
        DynamicObject org2 = store("bos_org", "id", 145002L, "number", "O2", "name", "二公司");
        org = store("bos_org", "id", 145001L, "number", "O1", "name", "一公司");
        period = store("bd_period", "id", PERIOD, "number", "202403");
        type = store("bd_vouchertype", "id", 1L, "name", "记");
        for (long o : new long[] {145001L, 145002L}) {
            store("gl_accountbook", "org", o, "bookstype", 1L, "curperiod", PERIOD);
        }
        // bookeddate is new Date(id), so booking order follows the ids. For O2, 1455 holds 0002
        // and 1456 holds 0001.
        voucher(1455L, org2, "O2-202403-0002");
        voucher(1456L, org2, "O2-202403-0001");
        voucher(1451L, org, "O1-202403-0001");
        voucher(1452L, org, "O1-202403-0002");
        voucher(1454L, org, "O1-202403-0004");
    }

    private static void voucher(long id, DynamicObject org, String number) {
        store("gl_voucher", "id", id, "org", org, "booktype", 1L, "period", period, "vouchertype", type, "billno", number,
                "billstatus", "B", "bookeddate", new java.util.Date(id));
    }

    /**
     * The three segments are the org number (2 characters), the period number (6) and a type-16
     * counter (4), joined with '-'. That is the shape of the stored numbers, as in O1-202403-0001.
     */
    private static void submitCodeRule() {
        DynamicObject rule = store("bos_coderule", "id", "R145", "bizobjectid", "gl_voucher");
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("ruleentry");
        ruleEntry(rows, 1, "8", "org.number", "", 2);
        ruleEntry(rows, 2, "8", "period.number", "-", 6);
        ruleEntry(rows, 3, "16", "", "-", 4);
    }

    @AfterEach
    void tearDown() {
        // Clears the plug-in registration that the adjustment test makes for the checkbreakpoint
        // operation.
        EntityMetadataCache.getProvider().registerOperate("gl_voucher", "checkbreakpoint", Map.of());
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_comassistentry");
        // These tables exist only after the adjustment test. "if exists" keeps the drop harmless
        // after the other tests.
        for (String table : new String[] {"t_gl_voucher", "t_gl_voucherbreakpoint", "t_gl_transaction"}) {
            DB.execute(GL, "drop table if exists " + table);
        }
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * Dispatches a job for the task class with the given parameters and reads back the resulting
     * task record.
     */
    private static TaskInfo run(Class<?> task, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(task.getName());
        job.setParams(params);
        return TaskRunner.queryTask(TaskRunner.dispatch(job));
    }

    @Test
    void theGapCheckReportsTheOrgsBreaksOnceACodeRuleIsSet() {
        // One task covers both orgs, book type "1" and PERIOD, sent as a serialized string under
        // the task's parameter key.
        Map<String, Object> params = Map.of(VchBreakCheckDispatcher.VchBreakCheckTask.PARAM_KEY,
                new VchBreakCheckTaskParam(List.of("145001", "145002"), "1", PERIOD).toSerializedString());
        TaskInfo noRule = run(VchBreakCheckDispatcher.VchBreakCheckTask.class, params);
        assertEquals(TaskInfo.FAILED, noRule.getStatus());
        // Without a code rule for submitted vouchers, the task fails and names the missing rule.
        assertEquals("当前组织未设置提交状态的凭证编码规则，请前往编码规则配置设置。", noRule.getFailureReason());

        submitCodeRule();
        TaskInfo info = run(VchBreakCheckDispatcher.VchBreakCheckTask.class, params);
        // The result array holds "0", a list of flags and a list of messages. Only O1 is reported,
        // because O2's numbers 0001 and 0002 leave no gap.
        Object[] result = VchBreakCheckDispatcher.getTaskInfo(Map.of("taskinfo", JSON.toJSONString(info)));
        assertEquals("0", result[0]);
        assertEquals(List.of("存在断号"), result[1]);
        // The gap is given as a range between the vouchers on each side of it, each prefixed by
        // the voucher type name.
        assertEquals(List.of("一公司下列凭证号之间存在断号：\n记 O1-202403-0002至记 O1-202403-0004\n"), result[2]);
    }

    @Test
    void theGapListsCheckButtonChecksTheOrgItsFilterHolds() {
        submitCodeRule();
        store("bd_accountbookstype", "id", 1L, "number", "MAIN");
        // A table without rows, so the list uses no common dimension.
        DB.execute(DBRoute.of("fi"), "create table t_bd_comassistentry (fid bigint, fentryid bigint)"); // no common assist in use
        ListView view = new ListView("gl_voucher");
        // The list is opened with one checked org, book type and period, given as JSON.
        view.getFormShowParameter().setCustomParam("orgBookTypePeriodList",
                "[{\"orgId\":145001,\"booktypeId\":1,\"periodId\":" + PERIOD + ",\"checked\":true}]");
        // Default values for the list's book type and period fields.
        MainEntityType list = new MainEntityType("gl_voucher"); // the list's book type and period fields
        for (String[] field : new String[][] {{"bookstype", "bd_accountbookstype"}, {"period", "bd_period"}}) {
            BasedataProp p = new BasedataProp();
            p.setName(field[0]);
            p.setBaseEntityId(field[1]);
            list.addProperty(p);
        }
        view.setDefaults(new DynamicObject(list));
        // The org is filtered by its name, which the button reads to find the org to check.
        view.getCommonFilterColumns().add(new CommonFilterColumn("org.name"));
        VchBreakPointList plugin = view.addPlugin(new VchBreakPointList());
        view.open();

        // baritemap is the check button. Its message wraps the gap text of the task test in
        // brackets.
        plugin.itemClick(new ItemClickEvent(view, "baritemap", "baritemap"));
        assertEquals("所选核算组织+期间存在断号：[一公司下列凭证号之间存在断号：\n记 O1-202403-0002至记 O1-202403-0004\n]",
                view.lastMessage().text);
    }

    @Test
    void theGapAdjustmentRenumbersTheVouchersInBookedOrderOnceACodeRuleIsSet() {
        // the operation's plug-in, as its metadata names it
        EntityMetadataCache.getProvider().registerOperate("gl_voucher", "checkbreakpoint",
                Map.of("plugins", List.of("kd.fi.gl.opplugin.CheckBreakPointOp")));
        // The tables the adjustment writes to: the transaction log, the voucher numbers and the
        // breakpoint records.
        DB.execute(GL, "create table t_gl_transaction (fid varchar(200), fmodifytime timestamp)");
        DB.execute(GL, "create table t_gl_voucher (fid bigint, fnumber varchar(30))");
        DB.execute(GL, "create table t_gl_voucherbreakpoint (fvoucherid bigint, fcurvoucherno varchar(30), fisadjust char(1))");
        DB.execute(GL, "insert into t_gl_voucher values (1451, 'O1-202403-0001'), (1452, 'O1-202403-0002'), (1454, 'O1-202403-0004')");
        BreakPointAdjustmentTaskParam param = new BreakPointAdjustmentTaskParam();
        param.setOrgId("145001");
        param.setBookTypeId("1");
        param.setPeriodId(String.valueOf(PERIOD));
        // Order type "1" comes back as the operation option bookeddateorder.
        param.setOrderType("1");

        TaskResult noRule = TaskResult.fromClosedCallBackEvent(new ClosedCallBackEvent(this, "adjust",
                Map.of("taskinfo", JSON.toJSONString(run(BreakPointAdjustmentTask.class, param.toParamMap())))));
        // With no code rule the operation fails, and no breakpoint record is written.
        assertEquals(false, noRule.getOperationResult().isSuccess());
        assertEquals(List.of(), ORM.storeLoad("gl_voucherbreakpoint", null));

        submitCodeRule();
        TaskResult adjusted = TaskResult.fromClosedCallBackEvent(new ClosedCallBackEvent(this, "adjust",
                Map.of("taskinfo", JSON.toJSONString(run(BreakPointAdjustmentTask.class, param.toParamMap())))));
        OperationResult result = adjusted.getOperationResult();
        assertEquals(true, result.isSuccess(), String.valueOf(result.getMessage()));
        assertEquals("1", adjusted.getOperateOption().getVariableValue("bookeddateorder"));
        // Renumbering in booked order closes the gap: voucher 1454 moves from 0004 to 0003, and
        // 1451 and 1452 keep their numbers.
        assertEquals(List.of("O1-202403-0001", "O1-202403-0002", "O1-202403-0003"),
                DB.query(GL, "select fnumber from t_gl_voucher order by fid", rs -> {
                    List<String> numbers = new java.util.ArrayList<>();
                    while (rs.next()) {
                        numbers.add(rs.getString(1));
                    }
                    return numbers;
                }));
        // One record, for the only voucher that was renumbered, with its old number 0004 and its
        // new number 0003.
        List<DynamicObject> points = ORM.storeLoad("gl_voucherbreakpoint", null);
        assertEquals(1, points.size());
        assertEquals("O1-202403-0004", points.get(0).getString("voucherno"));
        assertEquals("O1-202403-0003", points.get(0).getString("newvoucherno"));
    }
}
