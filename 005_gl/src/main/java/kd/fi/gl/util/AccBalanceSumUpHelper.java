/*
 * Turns the organizations picked on the account balance report into a pruned organization tree
 * taken from a chosen view. It loads that view's structure rows (tree type 10) in ascending level
 * and links them into BiTreeNode nodes indexed by org id. With a single pick, that node is
 * returned as a detached root. With several picks, the result is rooted at their nearest common
 * ancestor, and branches that lead to no picked org are dropped, using an isretain property that
 * the pruning pass reads.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.gl.vo.OrgVO;

/**
 * 科目余额表汇总辅助类
 */
public class AccBalanceSumUpHelper {
    private final static Log logger = LogFactory.getLog(AccBalanceSumUpHelper.class);

    /**
     * 根据指定的核算组织视图的组织结构数据，科目余额表勾选的核算组织，正确计算出分步汇总视图对应的组织结构数据
     *
     * @param accountViewOrgs          科目余额表勾选的核算组织
     * @param specificOrgViewId        科目余额表指定的分步汇总组织视图
     * @return 汇总视图的组织结构数据
     */
    public static BiTreeNode<Long, OrgVO> computeSumUpStepViewOrgStructByAccountView(final Set<Long> accountViewOrgs,
                                                                                     final long specificOrgViewId) {
        // An empty selection returns null instead of a tree.
        if (CollectionUtils.isEmpty(accountViewOrgs)) {
            return null;
        }
        // 根据组织id，构建树形节点索引
        Map<Long, BiTreeNode<Long, OrgVO>> orgIndex = new HashMap<>(8);
        // 获取组织根节点
        BiTreeNode<Long, OrgVO> rootNode = null;
        // 计算出核算组织视图的最大level值
        int accountingViewMaxLevel = 1;
        // 先按level由小到大进行排序，确保独立组织和树根节点在前面的;
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("AccBalanceMergeHelper.queryView", "bos_org_structure",
                "org,org.name name,parent,level",
                new QFilter[]{new QFilter("view.treetype", "=", "10"),
                        new QFilter("view", "=", specificOrgViewId)},
                "level asc")){
            // Level order normally brings a parent row before its children. A row whose parent is
            // not yet indexed is left unattached, and only the first such row becomes rootNode.
            for (Row row : orgDataSet) {
                Long org = row.getLong("org");
                int level = row.getInteger("level");

                // 重复的组织直接过滤掉
                if (Objects.nonNull(orgIndex.get(org))) {
                    // Only the first row for an org id is kept, so a later row cannot re-parent
                    // it.
                    logger.info(" duplicate org id:" + org);
                    continue;
                }
                // 计算出核算组织视图的最大level值
                accountingViewMaxLevel = level > accountingViewMaxLevel ? level : accountingViewMaxLevel;
                // 父级id
                Long parentId = row.getLong("parent");
                // 构建节点，并根据父级id添加到指定父级节点下面
                BiTreeNode<Long, OrgVO> orgNode = new BiTreeNode<>(org, new OrgVO(row.getString("name")));
                orgNode.setPropValue("level", level);
                // 父节点已在索引中则挂到父节点下，否则第一个这样的节点作为根节点
                if (Objects.nonNull(parentId) && orgIndex.containsKey(parentId)) {
                    BiTreeNode<Long, OrgVO> parentNode = orgIndex.get(parentId);
                    Assert.notNull(parentNode);
                    orgNode.setParent(parentNode);
                } else if (Objects.isNull(rootNode)) {
                    rootNode = orgNode;
                }
                orgIndex.put(org, orgNode);
            }
        }

        // 如果满足条件，只选择一个核算组织，可以忽略合集去计算分步汇总组织结构
        if (accountViewOrgs.size() == 1) {
            BiTreeNode<Long, OrgVO> selectNode = orgIndex.get(accountViewOrgs.iterator().next());
            // Detaching the picked node makes it the root of its own subtree.
            selectNode.setParent(null);
            selectNode.preTravel(x -> {
            });
            return selectNode;
        }

        /*
         * 根据逻辑树，可以根据选中的节点，计算得到一个子逻辑树
         * 选择的核算组织，首先会从相应的节点，逆根节点遍历，直到根节点，得到每个节点对应的根节点路径，
         * 计算得到公共组织，记为rootId。
         * 选中节点及其路径上的节点、选中节点的所有下级节点都标记为保留，
         * 其余节点从树中移除。
         */
        //1.直接以选择的核算组织（多个），向父节点遍历得到路径
        List<List<Long>> pathList = new ArrayList<>(accountViewOrgs.size());
        // Each picked node's path runs from itself up to the top, child first, and every node on
        // it is flagged isretain. For example, picks 5 and 7, both under 3 under 1, give [5,3,1]
        // and [7,3,1].
        for (BiTreeNode<Long, OrgVO> selectNode : accountViewOrgs.stream().map(x -> orgIndex.get(x)).collect(Collectors.toSet())) {
            List<Long> nodePath = new ArrayList<>(8);
            nodePath.add(selectNode.getId());
            selectNode.setPropValue("isretain", true);
            BiTreeNode<Long, OrgVO> pNode = selectNode;
            while (Objects.nonNull(pNode.getParent())) {
                pNode = pNode.getParent();
                nodePath.add(pNode.getId());
                pNode.setPropValue("isretain", true);
            }
            pathList.add(nodePath);
        }
        // 匹配出公共路径
        List<Long> firstPath = pathList.get(0);
        for (int i = 1; i < pathList.size(); i++) {
            firstPath.retainAll(pathList.get(i));
        }
        // If the paths share nothing, rootNode stays as the first unattached row from the load
        // loop.
        if (CollectionUtils.isNotEmpty(firstPath)) {
            rootNode = orgIndex.get(firstPath.get(0));
        }
        // 从目标组织进行遍历，设置最大子树标识
        for (BiTreeNode<Long, OrgVO> selectNode : accountViewOrgs.stream().map(x -> orgIndex.get(x)).collect(Collectors.toSet())) {
            // Flags each picked node's whole subtree, so every descendant of a pick survives the
            // pruning.
            selectNode.preTravel(c -> c.setPropValue("isretain", true));

        }
        if (Objects.isNull(rootNode)) {
            throw new KDBizException(ResManager.loadKDString("核算组织树形逻辑有误，缺少根节点。", "AccBalanceSumUpHelper_0", "fi-gl-common", new Object[0]));
        }

        // 遍历根节点子树，未标记保留的节点从树中移除
        rootNode.preTravel(node -> {
            if (Objects.isNull(node.getPropValue("isretain"))) {
                node.setParent(null);
            }
        });
        // 设置根节点的父节点为null
        rootNode.setParent(null);
        return rootNode;
    }
}
