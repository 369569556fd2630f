// Stand-in for the platform type kd.sdk.fi.gl.extpoint.report.IReportRowHideSpi: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.report;

public interface IReportRowHideSpi {
    boolean needHide(ReportParam reportParam, RowType rowType);
}
