// Stand-in for the platform type kd.bos.report.filter.ReportFilter: not the real platform, only what the general ledger calls.
package kd.bos.report.filter;

import kd.bos.form.container.Container;

public class ReportFilter extends Container {
}
