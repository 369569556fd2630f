package kd.fi.gl.report.subledger.export;

import kd.bos.mvc.export.ExportProgressImpl;

/**
 * Progress of a background export of the sub-ledger, fed back to the report view under the export
 * task's id.
 */
public class ExportAllProgressImpl extends ExportProgressImpl {

    /**
     * taskId keys the progress the report view reads.
     */
    public ExportAllProgressImpl(String taskId) {
        super(taskId);
    }
}
