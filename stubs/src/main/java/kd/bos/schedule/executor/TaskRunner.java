// Stand-in: the in-memory scheduler behind ScheduleServiceHelper (runs a job's task class at once, in the calling thread).
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class TaskRunner {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Set<String> STOP_REQUESTS = ConcurrentHashMap.newKeySet();

    public static String dispatch(JobInfo job) {
        String taskId = UUID.randomUUID().toString();
        if (job.getId() == null) {
            job.setId(UUID.randomUUID().toString());
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobId(job.getId());
        TASKS.put(taskId, info);
        kd.bos.dataentity.entity.DynamicObject record = kd.bos.orm.ORM.create().newDynamicObject("sch_job"); // the job as the scheduler records it
        record.set("id", job.getId());
        record.set("name", job.getName());
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.orm.ORM.create().newDynamicObject("bos_user");
        user.set("id", job.getRunByUserId());
        record.set("runbyuser", user);
        kd.bos.orm.ORM.storeSave(record);
        run(job, info);
        return taskId;
    }

    private static void run(JobInfo job, TaskInfo info) {
        info.setStatus(TaskInfo.RUNNING);
        info.setStartTime(System.currentTimeMillis());
        try {
            Class<?> clazz = Class.forName(job.getTaskClassname());
            AbstractTask task = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
            task.setTaskId(info.getId());
            RequestContext rc = RequestContext.get();
            task.requestContext = rc;
            task.execute(rc, job.getParams());
            if (!info.isTaskEnd()) { // a status the task (or a stop request) already ended it with stays
                info.setProgress(100);
                info.setStatus(TaskInfo.COMPLETED);
            }
        } catch (StopTaskException e) {
            info.setStatus(TaskInfo.STOPPED);
        } catch (ReflectiveOperationException | RuntimeException e) {
            info.setStatus(TaskInfo.FAILED);
            info.setFailureReason(e.getMessage() == null ? e.toString() : e.getMessage());
            kd.bos.logging.LogFactory.getLog(TaskRunner.class).error("task " + job.getTaskClassname() + " failed: " + info.getFailureReason(), e);
        } finally {
            info.setEndTime(System.currentTimeMillis());
        }
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static void stopTask(String taskId) {
        if (taskId == null) {
            return;
        }
        STOP_REQUESTS.add(taskId);
        TaskInfo info = TASKS.get(taskId);
        if (info != null && !info.isTaskEnd()) {
            info.setStatus(TaskInfo.STOPPED);
            info.setEndTime(System.currentTimeMillis());
        }
    }

    static boolean isStopRequested(String taskId) {
        return taskId != null && STOP_REQUESTS.contains(taskId);
    }

    public static void setData(String taskId, Map<String, ?> data) {
        TaskInfo info = queryTask(taskId);
        if (info != null) {
            info.setData(data == null ? null : JSON.toJSONString(data));
        }
    }
}
