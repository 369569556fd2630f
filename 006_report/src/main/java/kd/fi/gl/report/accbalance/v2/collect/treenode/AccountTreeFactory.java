/*
 * Creates account nodes for the summing tree and picks, for each incoming row list, the account
 * long number its node at the next level carries. That number is a prefix of the row's account
 * long number cut at '_' separators. Levels beyond the query's account level stop the descent, and
 * prefixes the context says not to show are skipped in favour of a deeper one.
 */
package kd.fi.gl.report.accbalance.v2.collect.treenode;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.INodeFactory;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.collect.TreeNodeUtil;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

public class AccountTreeFactory implements INodeFactory<String, BalanceRowList, List<BalanceRow>> {

    private final AccBalQueryContext context;
    private final int showLevel;

    public AccountTreeFactory(AccBalQueryContext context) {
        this.context = context;
        this.showLevel = context.getQueryParam().getAccountLevel();
    }

    @Override
    public ISumNode<BalanceRowList, List<BalanceRow>> createRoot() {
        // Empty long number, account mid -1 and level 0 make this the node AccountSumTreeNode
        // treats as root.
        AccountSumTreeNode root = new AccountSumTreeNode("", -1L, 0, false);
        root.setNodeFactory(this);
        return root;
    }

    /**
     * @param parentNode 上层节点
     * @param sourceRow  根据树节点层级判断，应该为级科目明细
     * @return 父节点上的当前科目
     */
    @Override
    public String extractChildValue(ISumNode<BalanceRowList, List<BalanceRow>> parentNode, BalanceRowList sourceRow) {
        int childLevel = parentNode.getLevel() + 1;
        if (childLevel > showLevel) {
            //已超过需要显示的科目级别，直接返回null
            return null;
        }
        BalanceRow detailAcctSumRow = sourceRow.getSumData();
        String longNum = detailAcctSumRow.getAcctLongNum();
        // A missing long number is looked up from the account mid and written back on the sum row,
        // so createChildNode and later calls see it.
        if (longNum.length() == 0) {
            longNum = context.getAcctLongNumByEntityOrgMid(detailAcctSumRow.getAccountMid());
            detailAcctSumRow.setAcctLongNum(longNum);
        }
        String pLongNum = getParentLongNum(longNum, childLevel, '_');
        // Hidden prefixes are skipped. If "1001_01" is not shown, the next try is "1001_01_02",
        // and null ends the walk once the level passes the full number.
        while (pLongNum != null && !context.needShowAcctNum(pLongNum)) {
            pLongNum = getParentLongNum(longNum, ++childLevel, '_');
        }
        return pLongNum;
    }

    /**
     * Returns the first curLevel segments, since count starts at 1 and rises at each separator.
     * For "1001_01_02", level 1 gives "1001", level 2 "1001_01", level 3 the whole string and
     * level 4 null.
     */
    private static String getParentLongNum(String fullLongNum, int curLevel, char splitChar) {
        int count = 1;
        for (int i = 0; i < fullLongNum.length(); i++) {
            if (fullLongNum.charAt(i) == splitChar && count++ == curLevel) {
                return fullLongNum.substring(0, i);
            }
        }
        return count == curLevel ? fullLongNum : null;
    }

    @Override
    public ISumNode<BalanceRowList, List<BalanceRow>> createChildNode(ISumNode<BalanceRowList, List<BalanceRow>> parentNode, BalanceRowList sourceRow) {
        String leafAcctLongNum = sourceRow.getSumData().getAcctLongNum();
        String acctLongNum = extractChildValue(parentNode, sourceRow);
        // The level comes from the chosen long number rather than the parent's level plus one, so
        // a skipped prefix leaves a gap in levels.
        int longNumLevel = TreeNodeUtil.getLongNumLevel(acctLongNum, '_') + 1;
        Long acctMid = context.getAcctMidByLongNum(acctLongNum);
        // The node is a leaf account when the chosen prefix is the row's full account long number.
        boolean isLeafAcct = acctLongNum.equals(leafAcctLongNum);
        AccountSumTreeNode child = new AccountSumTreeNode(acctLongNum, acctMid, longNumLevel, isLeafAcct);
        child.setNodeFactory(this);
        return child;
    }
}
