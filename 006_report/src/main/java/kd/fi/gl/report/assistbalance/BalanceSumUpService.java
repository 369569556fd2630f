/*
 * Rolls balance rows up an account hierarchy, with one summing tree per organization. The
 * constructor turns account-to-parent relations into a per-org relation list rooted at a shared
 * mock node. accept and getTopAccountId each create an org's tree the first time that org is seen,
 * and accept routes rows into it. executeSumUp runs the summing on every tree, and
 * collectAllAndClear gathers all rows and then empties each tree's key data.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.TreeNodeRelationFactory;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;

public class BalanceSumUpService {

	private static final Log LOG = LogFactory.getLog(BalanceSumUpService.class);

	/**
	 * Parent id given to every account that has no parent, and also the id of the added root
	 * relation, so each org's top-level accounts hang under one node.
	 */
	public static final long MOCK_ACC_ROOT = -999L;

	private final Map<Long, List<BiTreeNode.TreeNodeRelation<Long>>> _orgNumReleationsIndex;
	private final Map<Long, AccIDSumUpTree> orgAccTreeMap;

	/**
	 * Relations are first grouped by org id into an account-to-parent map, so an account id
	 * repeated within one org keeps the last parent read.
	 */
	public BalanceSumUpService(
			Map<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> orgAccRelations) {
		Map<Long, Map<Long, Long>> orgAccParentIndex = new HashMap<>(8);
		for (Map.Entry<AccountTreeModel.OrgAccMidKey, BiTreeNode.TreeNodeRelation<Long>> entry : orgAccRelations.entrySet()) {
			Long accId = entry.getValue().getSelf();
			Long accParentId = entry.getValue().getParent();
			long orgId = entry.getKey().getOrgId();
			if (null == orgAccParentIndex.get(orgId)) {
				orgAccParentIndex.put(orgId, new HashMap<>(1));
			}
			orgAccParentIndex.get(orgId).put(accId, accParentId);
		}

		_orgNumReleationsIndex = new HashMap<>(8);
		for (Map.Entry<Long, Map<Long, Long>> entry : orgAccParentIndex.entrySet()) {
			long orgId = entry.getKey();
			Map<Long, Long> accParentMap = orgAccParentIndex.get(orgId);
			List<BiTreeNode.TreeNodeRelation<Long>> nodeRelations = accParentMap.entrySet().stream()
					.map(x -> {
						long accId1 = x.getKey();
						Long parentAccId = x.getValue();
						return TreeNodeRelationFactory.get().getTreeNodeRelation(accId1, parentAccId);})
					.collect(Collectors.toList());
			// 替换根节点的parent为mock值
			nodeRelations.stream().filter(x -> null == x.getParent())
					.forEach(x -> {
						x.setParent(MOCK_ACC_ROOT);
					});
			nodeRelations.add(TreeNodeRelationFactory.get().getTreeNodeRelation(MOCK_ACC_ROOT, null));

			_orgNumReleationsIndex.put(orgId, nodeRelations);
		}

		// Trees are not built here but on first use by accept or getTopAccountId.
		orgAccTreeMap = new HashMap<>(1024);
	}

	/**
	 * The row is filed under its tree group key in the tree of its own org.
	 */
	public void accept(AssistBalanceKey balanceKey, AssistBalanceAmountRow amountRow) {
		long orgId = balanceKey.getOrgId();
		if (!orgAccTreeMap.containsKey(orgId)) {
			AccIDSumUpTree tree = new AccIDSumUpTree(_orgNumReleationsIndex.get(balanceKey.getOrgId()));
			orgAccTreeMap.put(orgId, tree);
		}

		AccIDSumUpTree tree = orgAccTreeMap.get(orgId);
		tree.accept(balanceKey.getTreeGroupKey(), new BalanceRow(balanceKey, amountRow));
	}

	/**
	 * 收集结果后清除各树的数据
	 */
	public List<BalanceRow> collectAllAndClear() {
		if (DebugTrace.enable()) {
			LOG.info("{} build sumup tree size: {}", this.getClass().getSimpleName(), orgAccTreeMap.size());
		}
		List<BalanceRow> result = new ArrayList<>(orgAccTreeMap.size() * 5);
		for (Map.Entry<Long, AccIDSumUpTree> orgAccTreeEntry : orgAccTreeMap.entrySet()) {
			AccIDSumUpTree oneTree = orgAccTreeEntry.getValue();
			// Each tree's rows are copied out before its key data is cleared. Orgs are visited in
			// HashMap order, so the order across orgs is not fixed.
			result.addAll(oneTree.collectAll());
            oneTree.clearAllKeyData();
		}

		return result;
	}

	/**
	 * Only trees already created by accept or getTopAccountId are summed.
	 */
	public void executeSumUp() {
		for (Map.Entry<Long, AccIDSumUpTree> orgAccTreeEntry : orgAccTreeMap.entrySet()) {
			orgAccTreeEntry.getValue().sumUpAll();
		}
	}
	
	/**
	 * 获取顶级科目id
	 */
	public long getTopAccountId(long orgId, long accountId) {
		// This uses the same lazy creation as accept, so a lookup also leaves an empty tree for
		// that org in orgAccTreeMap, which later sum-up and collect passes will visit.
		if (!orgAccTreeMap.containsKey(orgId)) {
			AccIDSumUpTree tree = new AccIDSumUpTree(_orgNumReleationsIndex
					.get(orgId));
			orgAccTreeMap.put(orgId, tree);
			return tree.getTopAccountId(accountId);
		}
		AccIDSumUpTree tree = orgAccTreeMap.get(orgId);
		return tree.getTopAccountId(accountId);
	}

}
