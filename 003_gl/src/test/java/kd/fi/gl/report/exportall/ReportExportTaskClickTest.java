package kd.fi.gl.report.exportall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.schedule.form.event.ClickEventArgs;

class ReportExportTaskClickTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void aRunningExportWhoseListPageIsClosedTellsTheUserInsteadOfOpeningProgress() {
        RequestContext.getOrCreate();
        JobInfo job = new JobInfo();
        job.setTaskClassname("no.such.ExportTask");
        String taskId = TaskRunner.dispatch(job);
        TaskRunner.queryTask(taskId).setStatus("RUNNING");
        FormView main = new FormView();
        ReportExportTaskClick click = new ReportExportTaskClick();
        click.init(taskId, null, main, null);
        click.click(new ClickEventArgs(this));
        assertEquals("启动引出任务的列表界面已关闭，无法再打开引出进度界面。", main.lastMessage().text);
    }
}
