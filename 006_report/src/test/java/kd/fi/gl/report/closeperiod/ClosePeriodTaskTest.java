package kd.fi.gl.report.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodOperationService;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Job 142: the scheduled close of the books' periods, up to the period awaited. */
class ClosePeriodTaskTest {

    private static final DBRoute GL = DBRoute.of("gl");

    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        RequestContext.getOrCreate().setUserId("7");
        DB.execute(GL, "create table if not exists t_gl_transaction (fid varchar(200), fmodifytime timestamp)");
        // the close operation of the general ledger's close form, as its metadata names it
        OperationServiceHelper.registerService("gl_autocloseperiod", "closeperiod", ClosePeriodOperationService.class);
        for (long p = 120240001L; p <= 120240003L; p++) {
            store("bd_period", "id", p, "periodtype", 1L, "isadjustperiod", false);
        }
        store("gl_accountbook", "id", 1421L, "org", 142001L, "bookstype", 1L, "curperiod", 120240002L, "isbizunit", true, "isendinit", true);
    }

    @AfterEach
    void tearDown() {
        DB.execute(GL, "drop table if exists t_gl_transaction");
        ORM.storeClear();
        RequestContext.remove();
    }

    @Test
    void eachBookIsClosedUpToTheAwaitedPeriodAndAnOrgWithoutABookIsRecordedAsFailed() {
        String closeInfo = "{\"bizapp\":\"gl\",\"formId\":\"gl_accountbook\",\"typeFieldName\":\"bookstype\",\"awaitPeriodId\":120240003,"
                + "\"orgAndBookType\":[\"142001_1\",\"142009_1\"],\"requestId\":\"r142\",\"pageId\":\"p142\"}";
        JobInfo job = new JobInfo();
        job.setTaskClassname(ClosePeriodTask.class.getName());
        job.setParams(Map.of("closeInfo", closeInfo));
        TaskInfo info = TaskRunner.queryTask(TaskRunner.dispatch(job));

        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        assertEquals(2, JSON.parseArray(JSON.parseObject(info.getData()).getString("closeresult")).size());
        assertEquals(120240003L, ORM.storeGet("gl_accountbook", 1421L).getLong("curperiod_id"));
        List<String> states = ORM.storeLoad("gl_closestate", null).stream()
                .map(s -> s.getLong("company") + ":" + s.getLong("period") + ":" + s.getString("closestate") + ":" + s.getString("closeuser"))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("142001:120240003:1:7", "142009:120240003:2:7"), states);
    }
}
