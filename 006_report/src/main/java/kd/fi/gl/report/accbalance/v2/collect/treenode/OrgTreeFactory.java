/*
 * Creates organization nodes for the summing tree from three caller-supplied lookups. A table
 * gives, for a detail org long number and a level, the ancestor long number at that level. Two
 * maps give the long number for an entity org id and the org id for a long number. Each created
 * node uses one unit of the query's row limit, and no node is made for the detail org itself.
 */
package kd.fi.gl.report.accbalance.v2.collect.treenode;

import com.google.common.collect.Table;

import java.util.Map;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.INodeFactory;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

public class OrgTreeFactory implements INodeFactory<String, BalanceRowList, BalanceRowList> {

    /**
     * Row key is a detail org's long number, column a tree level, and the value is that org's
     * ancestor at the level.
     */
    private final Table<String, Integer, String> longNum2Level2num;
    private final Map<Long, String> entityOrgId2LongNum;
    private final Map<String, Long> number2Id;
    private final int minParentLevel;
    private final AccBalQueryContext context;

    public OrgTreeFactory(Map<Long, String> entityOrgId2LongNum, Table<String, Integer, String> longNum2Level2num, Map<String, Long> longNum2Id,
                          AccBalQueryContext context) {
        this.longNum2Level2num = longNum2Level2num;
        this.entityOrgId2LongNum = entityOrgId2LongNum;
        this.number2Id = longNum2Id;
        this.minParentLevel = context.getMinParentLevel();
        this.context = context;
    }

    @Override
    public OrgSumTreeNode createRoot() {
        // The root sits one level above the minimum parent level, so its first children land on
        // that level.
        OrgSumTreeNode root = new OrgSumTreeNode("", 0L, minParentLevel - 1);
        root.setNodeFactory(this);
        return root;
    }

    /**
     * @param parentNode 上层节点
     * @param detailOrgRows  明细组织的余额行
     * @return 父节点下一级的组织长编码
     */
    @Override
    public String extractChildValue(ISumNode<BalanceRowList, BalanceRowList> parentNode, BalanceRowList detailOrgRows) {
        BalanceRow detailOrgSumRow = detailOrgRows.getSumData();
        String longNum = detailOrgSumRow.getOrgLongNum();
        // A missing org long number is filled from the org id and written back on the sum row.
        if (longNum.length() == 0) {
            longNum = entityOrgId2LongNum.get(detailOrgSumRow.getOrgId());
            detailOrgSumRow.setOrgLongNum(longNum);
        }
        return longNum2Level2num.get(longNum, parentNode.getLevel() + 1);
    }

    @Override
    public ISumNode<BalanceRowList, BalanceRowList> createChildNode(ISumNode<BalanceRowList, BalanceRowList> parentNode, BalanceRowList detailOrgRows) {
        OrgSumTreeNode parent = (OrgSumTreeNode) parentNode;
        int childLevel = parent.getLevel() + 1;
        BalanceRow detailOrgSumRow = detailOrgRows.getSumData();
        String longNum = detailOrgSumRow.getOrgLongNum();
        // Reads the long number as stored on the sum row. extractChildValue is the method that
        // fills it in when it is empty.
        String childNum = longNum2Level2num.get(longNum, childLevel);
        //若是末级，不创建子节点
        if (childNum == null || longNum.equals(childNum)) {
            return null;
        }
        // Every org node consumes one unit of the shared row limit. When it runs out, null is
        // returned and no further org nodes are built.
        if (!context.getRowLimit().tryDecrement()) {
            return null;
        }
        OrgSumTreeNode child = new OrgSumTreeNode(childNum, number2Id.get(childNum), childLevel);
        child.setNodeFactory(this);
        return child;
    }
}
