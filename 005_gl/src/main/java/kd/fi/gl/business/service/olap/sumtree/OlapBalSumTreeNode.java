/*
 * Sums balance rows under one account long number. Rows routed to this node are appended to its
 * builder as leaf data. getAllData combines the leaf rows with the summary rows of direct children
 * into one summed row per group key, stamps it with the node's long number and level, and then
 * appends the output of every descendant. Nodes use the context's meta, groups and sums.
 */
package kd.fi.gl.business.service.olap.sumtree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;

/**
 * 科目余额表内存汇总的树节点
 * 按照科目长编码汇总
 */
public class OlapBalSumTreeNode extends AbstractSumTreeNode<String, AccountBalRow, DataSet> {

    private final String acctLongNum;
    private final AccBalSumContext context;
    private final DataSetBuilder dsBuilder;
    /**
     * Name of the column that records each output row's tree level.
     */
    private static final String LEVEL = "level";

    public OlapBalSumTreeNode(String acctLongNum, AccBalSumContext context) {
        // Each node has its own builder, laid out with the context's meta in which account is a
        // string.
        this.dsBuilder = Algo.create("AcctBalSumTreeNode").createDataSetBuilder(context.getRowMeta());
        this.acctLongNum = acctLongNum;
        this.context = context;
    }

    @Override
    public String getValue() {
        return acctLongNum;
    }

    @Override
    protected void setLeafData(AccountBalRow accountBalRow) {
        dsBuilder.append(accountBalRow.getBalRow());
    }

    /**
     * Returns this node's summed row tagged with its level, followed by all descendant rows. The
     * sum uses only the leaf rows plus the rows of direct children, picked by long number, so deeper
     * rows are not counted twice.
     */
    @Override
    public DataSet getAllData() {
        DataSet leafData = dsBuilder.build();
        DataSet curDs = leafData.addField(String.valueOf(getLevel()), LEVEL);
        DataSet childDs = null;
        Optional<DataSet> childDataOpt = getChildren().values().stream()
                .map(ISumNode::getAllData)
                .reduce(DataSet::union);
        if (childDataOpt.isPresent()) {
            childDs = childDataOpt.get();
            Map<String, Object> childNums = new HashMap<>(1);
            // Child keys are the long numbers of the direct children, and each child writes its
            // key into the account column of its summary row. The filter therefore keeps only
            // those summary rows and leaves deeper rows out of the sum. The copy is taken because
            // childDs is unioned again at the end.
            childNums.put("childNums", new HashSet<>(getChildren().keySet()));
            curDs = curDs.union(childDs.copy().filter("account in childNums", childNums));
        }
        // Setting account to "0" makes rows that differ only by account fall into one group. For
        // example, summary rows for A_1 and A_2 with matching other group fields merge into a
        // single summed row.
        GroupbyDataSet grpDs = curDs.updateField("account", "0")
                .groupBy(context.getGrpFields());
        for (String sumField : context.getSumFields()) {
            grpDs = grpDs.sum(sumField);
        }
        RowMeta rowMeta = context.getRowMeta();
        int accountIdx = rowMeta.getFieldIndex("account");
        // 科目列写回长编码，其余列按行元数据类型转换
        curDs = grpDs.finish().map(new MapFunction() {

            private static final long serialVersionUID = -5887422868708464669L;

            @Override
            public Object[] map(Row row) {
                // The grouped row's values array is reused in place and read by index against the
                // context meta.
                Object[] values = ((AbstractRow) row).values();
                for (int i = 0; i < rowMeta.getFields().length; i++) {
                    if (i == accountIdx) {
                        values[accountIdx] = acctLongNum;
                    } else {
                        // Each non-account value is converted to its field's declared type, so
                        // summed results match the meta returned below.
                        values[i] = rowMeta.getField(i).getDataType().convertValue(values[i]);
                    }
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        }).addField(String.valueOf(getLevel()), LEVEL);
        // This node's own summed rows come first, followed by all descendant rows.
        return childDs == null ? curDs : curDs.union(childDs);
    }

    @Override
    public void close() {
        // do nothing
    }
}
