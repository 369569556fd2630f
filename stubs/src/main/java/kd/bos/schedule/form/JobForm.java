// Stand-in for the platform type kd.bos.schedule.form.JobForm: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

public class JobForm {
    private static final Map<String, JobFormInfo> DISPATCHED = new ConcurrentHashMap<>();

    /**
     * Runs the job of the form info and shows its progress form on the view; once the task has ended, the progress
     * form closes and hands the task's TaskInfo (JSON under "taskinfo") to the form info's close call-back.
     */
    public static String dispatch(JobFormInfo info, IFormView view) {
        String taskId = TaskRunner.dispatch(info.getJobInfo());
        DISPATCHED.put(taskId, info);
        if (view != null) {
            FormShowParameter progress = new FormShowParameter();
            progress.setCaption(info.getCaption());
            progress.setCloseCallBack(info.getCloseCallBack());
            progress.setCustomParam("taskid", taskId);
            view.showForm(progress);
            TaskInfo task = TaskRunner.queryTask(taskId);
            if (view instanceof FormView && task.isTaskEnd()) {
                FormView form = ((FormView) view).openShownForm(progress);
                form.returnDataToParent(Collections.singletonMap("taskinfo", SerializationUtils.toJsonString(task)));
                form.close();
            }
        }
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
