/*
 * Handles a click on the background job notice for the voucher break-point adjustment job. If the
 * queried task has ended, the task is cleared and a success notification is shown on the main
 * view. Otherwise the modal progress form is reopened on the view that started the job, or the
 * user is told that view is closed. The progress form reuses the job form info, so it keeps the
 * job's caption, app id, task id and close callback.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 断号调整后续任务点击事件
 */
public class BreakPointAdjustmentClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		// The task state is read at click time, so the same notice can lead to either branch
		// depending on when it is clicked.
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		if (taskInfo.isTaskEnd()) {
			// 若任务结束则关闭进度页面
			e.setClearTask(true);
			// 任务结束后，提示用户断号调整成功
			this.getMainView().showSuccessNotification(
					ResManager.loadKDString("“断号调整”成功。", "BreakPointAdjustmentClick_1", "fi-gl-formplugin", new Object[0]));
		} else {
			// 任务未结束打开任务进度页面
			if (parentView == null) {
				// 这里判断一下启动任务的页面是否已经关闭
				this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
						"BreakPointAdjustmentClick_2", "fi-gl-formplugin", new Object[0]));
			} else {
				this.showProgressForm(parentView);
			}
		}
	}

	/**
	 * Returns early when a progress form is already tracked, so repeated clicks do not stack modal
	 * forms. Storing the new page id at the end is what lets the next isExistProgressForm check
	 * find it.
	 */
	protected void showProgressForm(IFormView view) {
		// 判断当前页面是否有任务进度界面，若有则不再新建
		if (this.isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}

		showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", getTaskId());
		// Reusing the job's close callback means the starter gets the same callback whether the
		// progress form was opened at dispatch or from this click.
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		// The form was queued on the parent view, so that view's actions are sent out through the
		// main view.
		this.getMainView().sendFormAction(view);
		this.setProgressPageId(showParameter.getPageId());
	}

}
