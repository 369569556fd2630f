/*
 * Describes the sub-ledger export that runs once per chosen org, naming it and giving
 * MultipleOrgReportExportTask as its work.
 */
package kd.fi.gl.report.exportall.multiorg.info;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;
import kd.fi.gl.util.GLApp;

/**
 * The sub-ledger exported once per chosen org.
 */
public class SubLedgerMultiOrgExportJobInfo implements JobExecuteInfo {

  @Override
  public JobFormMetaData jobMetaData() {
    // The name is loaded as a localized resource by key. The dialog shows it, and
    // DefaultJobExecuteListener puts it into its notifications.
    return new JobFormMetaData(ResManager.loadKDString("明细账多组织导出", "SubLedgerMultiOrgExportJobInfo_0",
        GLApp.instance.formpluginModule()));
  }

  @Override
  public Class<?> taskClazz() {
    // The class the job execution dialog dispatches as the scheduled task.
    return MultipleOrgReportExportTask.class;
  }
}
