// Stand-in for the platform type kd.bos.report.FlexColumnSplitService: not the real platform, only what the general ledger calls.
package kd.bos.report;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/** Splits flex (assist dimension) columns of a report for export; the stand-in keeps the columns as they are. */
public class FlexColumnSplitService {
    public List<AbstractReportColumn> splitFlextColumn(List<AbstractReportColumn> columns) {
        return columns;
    }
}
