// Stand-in for the platform type kd.bos.servicehelper.schedule.ScheduleServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

public class ScheduleServiceHelper {
    public static String dispatch(JobInfo jobInfo) {
        return TaskRunner.dispatch(jobInfo);
    }

    public static TaskInfo queryTask(String taskId) {
        return TaskRunner.queryTask(taskId);
    }

    public static void stopTask(String taskId) {
        TaskRunner.stopTask(taskId);
    }
}
