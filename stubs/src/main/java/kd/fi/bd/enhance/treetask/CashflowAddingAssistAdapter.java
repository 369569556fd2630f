// Stand-in for the platform type kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter: not the real platform, only what the general ledger calls.
package kd.fi.bd.enhance.treetask;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/**
 * Joins the org tree and the item tree into one task tree: a node per (org, item); its children are the
 * item's child items in the same org, its dependencies the same item in the child orgs.
 */
public class CashflowAddingAssistAdapter {
    public DependBiTreeNode<CfitemContext> buildAccOrgTree(BiTreeNode<Long, OrgVO> orgTree,
            BiTreeNode<String, CashflowItemVo> itemTree, CfitemAssistAddingContext context) {
        Map<String, DependBiTreeNode<CfitemContext>> nodes = new HashMap<>();
        long[] ids = {0L};
        orgTree.preTravel(o -> itemTree.preTravel(i -> nodes.put(o.getId() + "|" + i.getId(),
                new DependBiTreeNode<>(++ids[0], new CfitemContext(i, o, context)))));
        orgTree.preTravel(o -> itemTree.preTravel(i -> {
            DependBiTreeNode<CfitemContext> node = nodes.get(o.getId() + "|" + i.getId());
            for (BiTreeNode<String, CashflowItemVo> childItem : i.getChild()) {
                nodes.get(o.getId() + "|" + childItem.getId()).quickSetParent(node);
            }
            for (BiTreeNode<Long, OrgVO> childOrg : o.getChild()) {
                node.addDependency(nodes.get(childOrg.getId() + "|" + i.getId()));
            }
        }));
        return nodes.get(orgTree.getId() + "|" + itemTree.getId());
    }
}
