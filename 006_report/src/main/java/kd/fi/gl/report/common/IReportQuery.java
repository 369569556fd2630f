/*
 * Bundles the per-report state that selectors read: the query parameters, the output row layout,
 * the output field positions and lookup maps from master id, account number or id to account tree
 * nodes.
 */
package kd.fi.gl.report.common;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * 报表查询变量：查询参数、输出行结构、字段下标和科目映射
 */
public interface IReportQuery {

    QueryParamRpt getQueryParam();

    RowMeta getRowMeta();

    OutPutIndex getOutPutIndex();

    Map<Object, TreeNode> getMasterIdMap();

    Map<Object, TreeNode> getAllMasterIdMap();

    Map<String, TreeNode> getAccNumIdMap();

    Map<Object, TreeNode> getIdMap();

    /**
     * 分组字段：输出行里的维度 id 列（长整型列）
     */
    default String[] getGroupByFields() {
        // Every long-typed column of the output row becomes a grouping field, in row order, so any
        // long column added to a row meta is grouped on too.
        RowMeta rowMeta = getRowMeta();
        return Arrays.stream(rowMeta.getFields()).filter(f -> f.getDataType() == DataType.LongType)
                .map(Field::getName).toArray(String[]::new);
    }

    /**
     * 汇总结构；按日/期间分别汇总的报表（明细账）没有统一的汇总结构，为 null
     */
    default SumSchema getSumSchema() {
        return null;
    }
}
