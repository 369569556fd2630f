// Stand-in for the platform type kd.bos.schedule.form.TaskClientProxy: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/** The background task list: task id -> its form info and progress page id, in the order the tasks were added. */
public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void addTask(IFormView view, JobFormInfo info, TaskInfo taskInfo) {
        if (taskInfo != null && taskInfo.getId() != null) {
            TASKS.put(taskInfo.getId(), info);
        }
    }

    public static void delTask(String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
            PROGRESS_PAGES.remove(taskId);
        }
    }

    public static void delTask(IFormView view, String taskId) {
        delTask(taskId);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }

    /** Stand-in only: the ids of the tasks in the list. */
    public static java.util.Set<String> getTaskIds() {
        synchronized (TASKS) {
            return new java.util.LinkedHashSet<>(TASKS.keySet());
        }
    }

    public static JobFormInfo getJobFormInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }
}
