/*
 * A collector takes source rows of the types getSourceTypes names and exposes its summary rows. By
 * default it ignores summary rows from other collectors and lists no post collectors.
 */
package kd.fi.gl.report.subsidiary.v2.core.collector;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.fi.gl.report.subsidiary.v2.core.model.IRptRow;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;

/**
 * 报表行收集器：接收其关心类型的数据源行，给出汇总行；汇总行还可交给后续收集器再汇总
 */
public interface IReportCollector<ROW extends IRptRow> {

    /**
     * 接收的数据源行类型
     */
    Set<RowType> getSourceTypes();

    void collectSourceRow(ROW row);

    /**
     * 接收其它收集器的汇总行（作为后续收集器时）
     */
    default void collectSummaryRow(ROW summaryRow) {
    }

    List<ROW> getSummaryRows();

    default List<IReportCollector<ROW>> getPostCollectors() {
        return Collections.emptyList();
    }
}
