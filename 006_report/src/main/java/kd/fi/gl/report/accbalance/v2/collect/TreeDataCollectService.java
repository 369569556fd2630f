/*
 * Turns lists of balance rows into one tree-ordered list, arranged by account or by organization
 * hierarchy, for multi-level display. showMultiLevelNode decides whether a node type needs this,
 * and buildMultiLevelData drops empty lists and picks the builder. Each builder feeds every list
 * into a factory-made root node and returns that root's flattened rows as a single BalanceRowList.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.simplenode.AbstractAccBalNode;
import kd.fi.gl.report.accbalance.v2.collect.simplenode.LeafAccountNode;
import kd.fi.gl.report.accbalance.v2.collect.simplenode.LeafOrgNode;
import kd.fi.gl.report.accbalance.v2.collect.treenode.AccountTreeFactory;
import kd.fi.gl.report.accbalance.v2.collect.treenode.OrgSumTreeNode;
import kd.fi.gl.report.accbalance.v2.collect.treenode.OrgTreeFactory;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

public class TreeDataCollectService {

    /**
     * True for organization leaves when the org tree is shown, and for account leaves when
     * leaf-only accounts are not shown; any other node type or state gives false.
     */
    public static boolean showMultiLevelNode(Class<? extends AbstractAccBalNode> accBalNode, StateChart stateChart) {
        if (accBalNode.equals(LeafOrgNode.class) && stateChart.isShowOrgTree()) {
            return true;
        }
        if (accBalNode.equals(LeafAccountNode.class) && !stateChart.isShowLeafAccount()) {
            return true;
        }
        return false;
    }

    /**
     * Removes empty lists from detailData itself, so the caller's list changes. Returns an empty
     * list when nothing is left or when nodeType is neither LeafOrgNode nor LeafAccountNode;
     * otherwise it returns a list holding exactly one BalanceRowList.
     */
    public static List<BalanceRowList> buildMultiLevelData(Class<? extends AbstractAccBalNode> nodeType, List<BalanceRowList> detailData, AccBalQueryContext context) {
        detailData.removeIf(rows -> {
            if (CollectionUtils.isEmpty(rows.getAllData())) {
                return true;
            } else {
                return false;
            }
        });

        if (!detailData.isEmpty()) {
            if (nodeType.equals(LeafOrgNode.class)) {
                return buildOrgTree(detailData, context);
            } else if (nodeType.equals(LeafAccountNode.class)) {
                return buildAccountTree(detailData, context);
            }
        }
        return Collections.emptyList();
    }

    private static List<BalanceRowList> buildAccountTree(List<BalanceRowList> detailData, AccBalQueryContext context) {
        AccountTreeFactory treeFactory = new AccountTreeFactory(context);
        ISumNode<BalanceRowList, List<BalanceRow>> root = treeFactory.createRoot();
        detailData.forEach(root::addData);
        return Collections.singletonList(new BalanceRowList(root.getAllData()));
    }

    /**
     * Org ids come from the entity org set plus the queried orgs, and addAll writes into the set
     * the context returns. A precomputed OrgTreeInfo is reused when present; otherwise the
     * hierarchy tables are built from the query's org view, and the common parent level is
     * computed from the values of item1.
     */
    private static List<BalanceRowList> buildOrgTree(List<BalanceRowList> detailData, AccBalQueryContext context) {
        if (detailData.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> allOrges = context.getEntityOrgIdSet();
        allOrges.addAll(context.getQueryParam().getOrgs());
        ThreeTuple<Map<Long, String>, Table<String, Integer, String>, Map<String, Long>> tup;
        int commonParentLevel;

        OrgTreeInfo orgTreeInfo = context.getOrgTreeInfo();
        if (orgTreeInfo != null) {
            tup = orgTreeInfo.getThree();
            commonParentLevel = orgTreeInfo.getCommonParentLevel();
        } else {
            tup = TreeNodeUtil.getAllSuperLevelTable(context.getQueryParam().getOrgViewId(), allOrges);
            commonParentLevel = TreeNodeUtil.getCommonParentLevel(new HashSet<>(tup.item1.values()));
        }
        // Stores the long-number-to-id map and the common parent level on the context, where later
        // steps can read them.
        context.setOrgLongNum2IdMap(tup.item3);
        context.setMinParentLevel(commonParentLevel);

        OrgSumTreeNode root = new OrgTreeFactory(tup.item1, tup.item2, tup.item3, context).createRoot();

        List<BalanceRow> res = new LinkedList<>();
        detailData.forEach(root::addData);
        // res is empty here, so inserting at index 0 only copies the root's rows in their order.
        res.addAll(0, root.getAllData().getAllData());

        return Collections.singletonList(new BalanceRowList(res));
    }
}
