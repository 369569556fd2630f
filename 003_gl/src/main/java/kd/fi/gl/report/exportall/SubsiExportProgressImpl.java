package kd.fi.gl.report.exportall;

import kd.bos.mvc.export.ExportProgressImpl;

/**
 * Progress of a background export of the subsidiary ledger, fed back to the report view under the
 * export task's id.
 */
public class SubsiExportProgressImpl extends ExportProgressImpl {

	/**
	 * The task id keys the progress that the report view reads back.
	 */
	public SubsiExportProgressImpl(String taskId) {
		super(taskId);
	}
}
