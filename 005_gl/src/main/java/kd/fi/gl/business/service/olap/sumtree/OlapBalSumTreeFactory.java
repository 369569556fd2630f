/*
 * Builds an in-memory sum tree keyed by account long number, whose segments are split on '_'. The
 * root sits at level -1. Each row is routed to the child whose long-number prefix is the
 * shallowest one below the parent that appears in accountLongNums. Child nodes are
 * OlapBalSumTreeNode instances that take their level from their own long number. The root's
 * getAllData unions what its children return.
 */
package kd.fi.gl.business.service.olap.sumtree;

import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.accbalance.v2.collect.AbstractSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.INodeFactory;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;

/**
 * 科目余额表内存汇总树工厂类
 * 可按照科目长编码汇总
 */
public class OlapBalSumTreeFactory implements INodeFactory<String, AccountBalRow, DataSet> {

    private final AccBalSumContext context;
    private final Set<String> accountLongNums;

    public OlapBalSumTreeFactory(AccBalSumContext context, Set<String> accountLongNums) {
        this.context = context;
        this.accountLongNums = accountLongNums;
    }

    @Override
    public ISumNode<AccountBalRow, DataSet> createRoot() {
        Root root = new Root(context.getRowMeta());
        root.setNodeFactory(this);
        return root;
    }

    @Override
    public String extractChildValue(ISumNode<AccountBalRow, DataSet> parentNode, AccountBalRow sourceRow) {
        String longNum = context.getLongNumByMid(sourceRow.getOrg(), sourceRow.getAccountMid());
        if (longNum == null) {
            // An account mid with no long number for the org is logged and yields no child value.
            LogFactory.getLog(OlapBalSumTreeFactory.class).warn(String.format("empty long number with org %s mid %s.", sourceRow.getOrg(), sourceRow.getAccountMid()));
            return null;
        }
        int maxLevel = TreeNodeUtil.getLongNumLevel(longNum, '_');
        int level = parentNode.getLevel() + 1;

        // Starts one level below the parent and stops at the first prefix present in
        // accountLongNums, so levels absent from that set are skipped and the row goes to the next
        // wanted ancestor.
        for (; level <= maxLevel; level++) {
            String subLongNum = TreeNodeUtil.getSubLongNumByLevel(longNum, level, '_');
            if (accountLongNums.contains(subLongNum)) {
                break;
            }
        }
        // Null when no prefix at any level, up to the full long number, is in accountLongNums.
        if (level > maxLevel) {
            return null;
        }
        return TreeNodeUtil.getSubLongNumByLevel(longNum, level, '_');
    }

    @Override
    public ISumNode<AccountBalRow, DataSet> createChildNode(ISumNode<AccountBalRow, DataSet> parentNode, AccountBalRow sourceRow) {
        // 构造当前数据的子节点
        String longNum = extractChildValue(parentNode, sourceRow);
        OlapBalSumTreeNode childNode = new OlapBalSumTreeNode(longNum, context);
        // The level comes from the long number rather than from parent level + 1. Skipped levels
        // therefore leave the child at its true depth, and routing below it starts from there.
        childNode.setLevel(TreeNodeUtil.getLongNumLevel(longNum, '_'));
        childNode.setNodeFactory(this);
        return childNode;
    }

    static class Root extends AbstractSumTreeNode<String, AccountBalRow, DataSet> {
        private final RowMeta rowMeta;

        public Root(RowMeta rowMeta) {
            // With the root at -1, the first level checked for its children is 0.
            setLevel(-1);
            this.rowMeta = rowMeta;
        }

        @Override
        public String getValue() {
            return "";
        }

        @Override
        protected void setLeafData(AccountBalRow accountBalRow) {
            // do nothing
        }

        @Override
        public DataSet getAllData() {
            // With no children, an empty DataSet using the context's row meta is returned.
            return getChildren().values().stream()
                    .map(ISumNode::getAllData)
                    .reduce(DataSet::union)
                    .orElseGet(() -> Algo.create("AcctBalSumTreeNode:emptyRoot").createDataSetBuilder(rowMeta).build());
        }
    }
}
