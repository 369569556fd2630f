// Stand-in for the platform type kd.sdk.fi.gl.extpoint.cashflow.ICashFlowQueryExtPlugin: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public interface ICashFlowQueryExtPlugin {
    List<QFilter> buildExtraCashFlowItemFilter(ReportQueryParam param);
}
