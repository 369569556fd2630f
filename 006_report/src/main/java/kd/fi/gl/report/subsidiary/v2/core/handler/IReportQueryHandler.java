package kd.fi.gl.report.subsidiary.v2.core.handler;

import java.util.Comparator;
import java.util.List;

import kd.fi.gl.report.subsidiary.v2.core.ResultField;
import kd.fi.gl.report.subsidiary.v2.core.model.IRptRow;

/**
 * 报表查询处理类
 */
public interface IReportQueryHandler<R extends IRptRow> {

    /**
     * Orders rows that share a result; a result of zero leaves the two rows in their existing
     * relative order.
     */
    Comparator<R> getRowComparator();

    /**
     * <p>
     * 在所有的数据加载、聚合、排序等工作完成后，且返回前调用此方法
     * <p>
     * 此方法可以进行以下操作：
     * 1. 过滤不想要的数据行，即{@code List<R> rows}中移除不需要的行
     * 2. 新增或删除列数据，在 {@link #getResultFields() } 中添加自己想要的列
     * 3. 对行数据按需排序，或其他优化
     */
    List<R> fireFinished(List<R> rows);

    /**
     * <p>获取执行最终执行查询的字段配置
     */
    List<ResultField<R>> getResultFields();

}
