// Stand-in for the platform type kd.sdk.fi.gl.extpoint.report.RowType: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.report;

public enum RowType {
    ROW_TYPE_BEGIN, ROW_TYPE_LEAF, ROW_TYPE_DAILY, ROW_TYPE_PERIOD, ROW_TYPE_YEAR, ROW_TOTAL_SUMMARY
}
