// Stand-in for the platform type kd.bos.schedule.form.JobForm: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.executor.TaskRunner;

public class JobForm {
    private static final Map<String, JobFormInfo> DISPATCHED = new ConcurrentHashMap<>();

    /** Runs the job of the form info and returns the task id (the stand-in shows no progress form). */
    public static String dispatch(JobFormInfo info, IFormView view) {
        String taskId = TaskRunner.dispatch(info.getJobInfo());
        DISPATCHED.put(taskId, info);
        return taskId;
    }

    public static String dispatch(kd.bos.schedule.api.JobInfo jobInfo, IFormView view, kd.bos.form.CloseCallBack closeCallBack) {
        JobFormInfo info = new JobFormInfo(jobInfo);
        info.setCloseCallBack(closeCallBack);
        return dispatch(info, view);
    }

    public static JobFormInfo getJobFormInfo(String taskId) {
        return taskId == null ? null : DISPATCHED.get(taskId);
    }
}
