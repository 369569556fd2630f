// Stand-in for the platform type kd.bos.mvc.report.ReportListModel: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report;

import kd.bos.report.AbstractReportListModel;

public class ReportListModel extends AbstractReportListModel {
}
