package kd.fi.gl.report.assistbalance.export;

import kd.bos.mvc.export.ExportProgressImpl;

/**
 * Progress of a background export of the assist balance report, fed back to the report view under
 * the export task's id.
 */
public class AssistBalExportProgressImpl extends ExportProgressImpl {

    public AssistBalExportProgressImpl(String taskId) {
        // Only passes the task id to the base progress.
        super(taskId);
    }
}
