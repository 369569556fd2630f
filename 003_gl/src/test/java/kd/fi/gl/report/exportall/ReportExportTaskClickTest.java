/*
 * Tests that clicking an export task whose job names a class that does not exist shows the failure
 * on the main view passed to init, when no list page is given. The job is dispatched through
 * ScheduleServiceHelper to get a real task id for the click to look up.
 */
package kd.fi.gl.report.exportall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class ReportExportTaskClickTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void aClickOnAnExportThatFailedShowsWhyOnTheMainPageWhenItsListPageIsClosed() {
        RequestContext.getOrCreate();
        JobInfo job = new JobInfo();
        job.setTaskClassname("no.such.ExportTask");
        String taskId = ScheduleServiceHelper.dispatch(job);
        FormView main = new FormView();
        ReportExportTaskClick click = new ReportExportTaskClick();
        // The main view is the third argument, and the other three are null, so the message can
        // only land on the main view.
        click.init(taskId, null, main, null);
        click.click(new ClickEventArgs(this));
        // For this failure the message shown is the name of the missing task class.
        assertEquals("no.such.ExportTask", main.lastMessage().text);
    }
}
