/*
 * Builds the account tree in three steps: read leaf accounts' master ids and long numbers, let
 * SLTreeBalanceZeroService narrow those ids, then load the accounts that pass the level filter and
 * keep those that lead to a kept leaf. Nodes are created first and attached to their parents only
 * after all are known, so the query order does not have to put parents first. The returned list is
 * flat, holding the root and every account node.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

/**
 * 明细分类账-左侧科目树
 * Root "0", then the accounts valid at the end period that match the filter's accounts and level, each under its parent
 * account; a node's id is the account id, its text "number name", its data the account the ledger's list queries.
 */
public class SubLedgerTreeRpt extends AbstractReportTreeDataPlugin {

    private static final String ROOT_ID = "0";
    /**
     * %s takes the name field chosen by a system parameter of the first org, aliased to name.
     */
    private static final String ACCT_SELECT_FIELD = "id,masterid,number,%s name,longnumber,dc,level,isleaf,parent";

    @Override
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) {
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_subledger");
        // 末级科目的主ID与长编码；树形结构是否只显示余额表中的科目，由SLTreeBalanceZeroService过滤
        Map<Long, String> leafLongNums = new HashMap<>(64);
        // try-with-resources closes the leaf data set once it has been read.
        try (DataSet leaves = RptAccountServiceHelper.queryAccountDataByEOrg(qpRpt, "masterid,longnumber",
                RptAccountServiceHelper.LEAF_FILTER)) {
            for (Row row : leaves) {
                // If a master id repeats, the last long number read wins.
                leafLongNums.put(row.getLong("masterid"), row.getString("longnumber"));
            }
        }
        // Returned ids not found among the leaves map to null and are dropped.
        List<String> keptLongNums = SLTreeBalanceZeroService.filter(qpRpt, leafLongNums.keySet()).stream()
                .map(leafLongNums::get).filter(Objects::nonNull).collect(Collectors.toList());

        // With show-leaf on, only leaf accounts are listed; otherwise all levels up to the chosen
        // one, e.g. level 2 keeps levels 1 and 2.
        QFilter levelFilter = qpRpt.isShowLeafAccount() ? RptAccountServiceHelper.LEAF_FILTER
                : new QFilter("level", "<=", qpRpt.getAccountLevel());
        Set<Long> acctIds = RptAccountServiceHelper.queryAccountIdsByEOrg(qpRpt, levelFilter);
        // An empty org list fails here with an index error.
        String selectFields = String.format(ACCT_SELECT_FIELD, GLUtil.getAcctNameBySysParam(qpRpt.getOrgs().get(0)));
        // Sorted by number, so for a repeated number the first account read is the one kept below.
        DynamicObjectCollection accounts = QueryServiceHelper.query(getClass().getName() + ".query", "bd_accountview", selectFields,
                new QFilter("id", "in", acctIds).toArray(), "number");

        List<TreeNode> nodes = new ArrayList<>();
        TreeNode root = new TreeNode(null, ROOT_ID, ResManager.loadKDString("科目", "SubLedgerTreeRpt_0", "fi-gl-report"));
        root.setIsOpened(true);
        nodes.add(root);
        Map<String, TreeNode> acctNodes = new HashMap<>(accounts.size());
        Set<String> numbers = new HashSet<>(accounts.size());
        for (DynamicObject acct : accounts) {
            String longNum = acct.getString("longnumber");
            // 一个编码一个节点；只保留自身或下级末级科目在过滤结果中的科目
            if (!numbers.add(acct.getString("number")) || keptLongNums.stream().noneMatch(num -> num.startsWith(longNum))) {
                continue;
            }
            TreeNode node = new TreeNode(ROOT_ID, acct.getString("id"), acct.getString("number") + " " + acct.getString("name"));
            node.setData(acct);
            acctNodes.put(node.getId(), node);
            nodes.add(node);
        }
        for (TreeNode node : acctNodes.values()) {
            // Parent ids are matched as strings against node ids; a parent that was filtered out
            // or not queried leaves the node under the root.
            TreeNode parent = acctNodes.get(((DynamicObject) node.getData()).getString("parent"));
            (parent == null ? root : parent).addChild(node);
        }
        return nodes;
    }
}
