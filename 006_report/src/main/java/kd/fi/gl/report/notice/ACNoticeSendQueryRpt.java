package kd.fi.gl.report.notice;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Data plug-in of the send list ("send") of the reciprocal (gl_acnotice) notice check report: the notices the org sent
 * (noticetype "1") joined with their vouchers, and a total row.
 */
public class ACNoticeSendQueryRpt extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        // "1" selects sent notices; the receive plug-in passes "0" for the same entity.
        return NoticeRptQueryUtils.getACNoticeAndVoucherJoinDataSet(new NoticeRptQueryParam(queryParam, "gl_acnotice", "1"));
    }
}
