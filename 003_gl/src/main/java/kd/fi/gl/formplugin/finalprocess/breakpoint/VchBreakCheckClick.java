/*
 * Handles a click on the notice for the voucher break check job started by
 * VchBreakCheckDispatcher. A finished task is cleared and a success notification is shown. An
 * unfinished one reopens the modal progress form on the starting view, or shows a message if that
 * view is closed. The progress form carries the job's caption, app id, serialized job form info,
 * task id and close callback.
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
 * 断号检查后续任务点击事件
 */
public class VchBreakCheckClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		if (taskInfo.isTaskEnd()) {
			// 若任务结束则关闭进度页面
			e.setClearTask(true);
			// 任务结束后，提示用户断号检查成功
			getMainView().showSuccessNotification(ResManager.loadKDString("“断号检查”成功。", "VchBreakPointList_14", "fi-gl-formplugin"));
		} else {
			// 任务未结束打开任务进度页面
			if (parentView == null) {
				// 这里判断一下启动任务的页面是否已经关闭
				getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。",
						"BreakPointAdjustmentClick_2", "fi-gl-formplugin", new Object[0]));
			} else {
				showProgressForm(parentView);
			}
		}
	}

	/**
	 * Skips when a progress form is already tracked. The page id stored at the end is what
	 * isExistProgressForm checks on later clicks.
	 */
	private void showProgressForm(IFormView view) {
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
		// This is the callback passed to VchBreakCheckDispatcher.dispatch, so the caller's handler
		// gets the result from either path.
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
		view.showForm(showParameter);
		getMainView().sendFormAction(view);
		this.setProgressPageId(showParameter.getPageId());
	}

}
