// Stand-in for the platform type kd.bos.entity.report.ReportExportDataResult: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

public class ReportExportDataResult {
}
