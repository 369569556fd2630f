/*
 * Singleton that submits FDA KPI work tasks to ThreadService under the GL_FDA_TASK_EXECUTOR task
 * type and returns the resulting Future.
 */
package kd.fi.gl.kpi.thread;

import java.util.concurrent.Future;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public class FdaWorkTaskManager {

	private static final FdaWorkTaskManager instance = new FdaWorkTaskManager();
	protected FdaWorkTaskManager() {

	}

	public static FdaWorkTaskManager getInstance() {
		return instance;
	}

	public <T> Future<T> submit(FdaKpiWorkTask workTask) {

		return ThreadService.submit(workTask, TaskType.GL_FDA_TASK_EXECUTOR);
	}

}
