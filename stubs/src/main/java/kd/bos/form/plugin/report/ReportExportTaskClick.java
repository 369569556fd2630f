// Stand-in for the platform type kd.bos.form.plugin.report.ReportExportTaskClick: not the real platform, only what the general ledger names
// (the click class of ReportExportAllProcessFormPlugin's export in the background task list).
package kd.bos.form.plugin.report;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;

/** A click on an ended report export: its file (the task data's downloadurl) is downloaded, or its failure shown, and the task leaves the list. */
public class ReportExportTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        TaskInfo task = queryTask();
        if (task == null || !task.isTaskEnd()) {
            return;
        }
        IFormView view = getParentView() != null ? getParentView() : getMainView();
        if (task.isFailure() || task.getData() == null) {
            view.showErrMessage(task.getFailureReason() == null ? "" : task.getFailureReason(), "");
        } else {
            Object url = JSON.parseObject(task.getData(), Map.class).get("downloadurl");
            for (Object u : url instanceof Collection ? (Collection<?>) url : url == null ? Collections.emptyList() : Collections.singleton(url)) {
                view.download(String.valueOf(u));
            }
        }
        TaskClientProxy.delTask(getMainView(), getTaskId());
        e.setClearTask(true);
    }
}
