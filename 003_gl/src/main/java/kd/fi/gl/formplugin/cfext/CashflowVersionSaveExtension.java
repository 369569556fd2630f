/*
 * Runs cash flow item assist adding or validation over a task tree in depth-first order and
 * gathers per-node results. executeValidateAssistOp merges the org tree and item tree into a task
 * tree, runs the validation task, and returns collected results. executeAddAssistOp runs the
 * adding task on the context's prepared root task and returns that root, leaving collection to the
 * caller. collectResults makes three passes: it records each node's failed descendants and
 * dependencies, rewrites fast_failed results into an explanatory failure or a skip, and stamps
 * each result with its schedule sequence and any proxy node's status.
 */
package kd.fi.gl.formplugin.cfext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enhance.treetask.TreeDepthFirstScheduleExecutor;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.TaskExecutionResult.Status;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

public class CashflowVersionSaveExtension {

	private static final Log LOG = LogFactory.getLog(CashflowVersionSaveExtension.class);


	/**
	 * Node property holding the set of nodes with status failed found among a node's children and
	 * dependencies, including the sets those nodes already hold.
	 */
	public static final String PROP_FULL_CHILD = "_fullDependNodes";


	/**
	 * 执行树调度的辅助核算新增操作
	 * @return 根节点
	 */
	public static DependBiTreeNode<CfitemContext> executeAddAssistOp(CfitemAssistAddingContext assistAddingContext) {
		// Uses the root task the context already holds instead of building a tree; results stay on
		// the nodes.
		DependBiTreeNode<CfitemContext> taskTreeNode = assistAddingContext.getRootTask();
		// 深度优先执行调度
		TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
		executor.execute(new CashflowAddingAssistTaskImpl());
		return taskTreeNode;
	}

	/**
	 * 执行树调度的辅助核算校验操作
	 */
	public static List<TaskExecutionResult<CashflowItemOrgVo>> executeValidateAssistOp(CfitemAssistAddingContext assistAddingContext) {
		BiTreeNode<Long, OrgVO> orgTreeNode = assistAddingContext.getRootOrg();
		// 组织树结构
		LOG.info("org_tree_for_validate as:" + orgTreeNode.showFormatTree("\n"));

		BiTreeNode<String, CashflowItemVo> accTreeNode = assistAddingContext.getRootCfItem();
		LOG.info("cf_tree_for_validate as:" + accTreeNode.showFormatTree("\n"));

		CashflowAddingAssistAdapter adapter = new CashflowAddingAssistAdapter();
		// 将两条树合并为1颗节点树
		DependBiTreeNode<CfitemContext> taskTreeNode = adapter.buildAccOrgTree(orgTreeNode, accTreeNode, assistAddingContext);
		// 深度优先执行调度
		TreeDepthFirstScheduleExecutor executor = new TreeDepthFirstScheduleExecutor(taskTreeNode);
		executor.execute(new CfitemAddingAssistValidateTaskImpl());
		// Passing true selects the validation wording for fast_failed messages.
		return collectResults(taskTreeNode, true);
	}

	public static List<TaskExecutionResult<CashflowItemOrgVo>> collectResults(DependBiTreeNode<CfitemContext> taskTreeNode, boolean isValidate) {
		long tick = System.currentTimeMillis();
		Set<DependBiTreeNode<CfitemContext>> nodeSet = new HashSet<>(8);
		taskTreeNode.preTravel(x -> nodeSet.add((DependBiTreeNode<CfitemContext>) x));

		// The propagation works only if each child and dependency has its set stored before its
		// parent is visited.
		taskTreeNode.deepFirstTravel(x -> {
			Set<DependBiTreeNode<CfitemContext>> fullDependNodes = new HashSet<>(8);
			// A leaf with no dependencies stores an empty set, so a parent reading it merges
			// nothing.
			if (CollectionUtils.isEmpty(x.getChild()) && ((DependBiTreeNode<CfitemContext>) x).getDependencies().isEmpty()) {
				x.setPropValue(PROP_FULL_CHILD, fullDependNodes);
				return;
			}

			DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;

			Stream.concat(curNode.getChild().stream(),
					curNode.getDependencies().stream()
			).forEach(c -> {
				// Only status failed is recorded, so fast_failed or skipped nodes pass on just
				// their own sets. Example: A has child B, and B has failed child C. B's set is
				// {C}, and A, whose child B did not fail, inherits {C}.
				if (Status.failed == c.getData().getExecutionResult().getStatus()) {
					// 当前子节点或依赖节点执行失败
					fullDependNodes.add((DependBiTreeNode<CfitemContext>) c);
				}
				if (!CollectionUtils.isEmpty((Set) c.getPropValue(PROP_FULL_CHILD))) {
					((Set) c.getPropValue(PROP_FULL_CHILD)).stream().forEach(y -> {
						if (Status.failed == ((DependBiTreeNode<CfitemContext>) y).getData()
								.getExecutionResult().getStatus()) {
							fullDependNodes.add((DependBiTreeNode<CfitemContext>) y);
						}
					});
				}
			});

			x.setPropValue(PROP_FULL_CHILD, fullDependNodes);
		});

		LOG.info("tttt collectResults :" + taskTreeNode
				.showFormatTree("\n", x -> String.valueOf(x.getId()) + ((DependBiTreeNode<CfitemContext>) x).getData().getExecutionResult().getStatus()));
		// The returned collection is discarded; this pass only changes the result objects in
		// place.
		taskTreeNode.collect(x -> {
			DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;
			TaskExecutionResult<CashflowItemOrgVo> curResult = x.getData().getExecutionResult();

			CfitemAssistAddingContext assistAddingContext = x.getData().getAssistAddingContext();
			String accountNumber = x.getData().getAccountNumber();
			long orgId = x.getData().getOrgId();
			DynamicObject orgDyn = assistAddingContext.getOrgIdDynObjMap().get(orgId);


			if (Status.fast_failed == curNode.getData().getExecutionResult().getStatus()) {
				// If the item exists in this org, the node stays fast_failed and its message lists
				// the failed nodes as "orgName:itemNumber", joined by commas. If it does not
				// exist, the node becomes a skip with code S001 and a message naming the org, or
				// "unknow", and the item number.
				if (assistAddingContext.tryGetCfitemIdByOrgAndCfNum(orgId, accountNumber).isPresent()) {
					List<DependBiTreeNode<CfitemContext>> dependFailedNodes =
							((Set<DependBiTreeNode<CfitemContext>>) x.getPropValue(PROP_FULL_CHILD)).stream()
									.filter(c -> Status.failed == c.getData().getExecutionResult().getStatus())
									.collect(Collectors.toList());
					String refineMsg = String.join(",", dependFailedNodes.stream().map(c -> {
						Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> info =
								c.getData().getData();

						return String.format("%s:%s",
								info.item2.getData().getName(), info.item1.getData().getNumber());
					}).collect(Collectors.toList()));

					String msgTemplate = isValidate ? ResManager.loadKDString("由于下级组织或下级现金流量项目（%s）校验失败，当前组织现金流量项目失败，请检查校验失败的组织以及现金流量项目。", "CashflowVersionSaveExtension_0",
							"fi-gl-formplugin"):
							ResManager.loadKDString(
									"由于下级组织或下级现金流量项目“%s”版本化失败，当前组织现金流量项目版本化失败，请检查版本化失败的组织以及现金流量项目。",
									"CashflowVersionSaveExtension_1",
									"fi-gl-formplugin");
					curResult.setFailedMsg(String.format(msgTemplate, refineMsg));
				} else {
					curResult.setStatus(Status.skip);
					curResult.setMsgCode("S001");
					curResult.setFailedMsg(String.format(
							BDCommonResource.getMessageConstantsS001Text(),
							orgDyn == null ? "unknow" : orgDyn.getString("name"),
							accountNumber));
				}
			}
			return curResult;
		});

		try {
			return new ArrayList<>(taskTreeNode.collect((x) -> {
				DependBiTreeNode<CfitemContext> curNode = (DependBiTreeNode<CfitemContext>) x;
				TaskExecutionResult<CashflowItemOrgVo> curResult = x.getData().getExecutionResult();
				// Each result gets its node's schedule sequence so callers can order results by
				// execution.
				curResult.setScheduleSeq(((DependBiTreeNode<CfitemContext>) x).getScheduleSeq());

				// A node with a proxy takes over the proxy's status, replacing any status set in
				// the previous pass; the message is not copied.
				if (Objects.nonNull(curNode.getProxyNode())) {
					curResult.setStatus(curNode.getProxyNode().getData().getExecutionResult().getStatus());
				}
				return curResult;
			}));
		} finally {
			// Runs in finally, so the elapsed time is logged even when collecting throws.
			LOG.info(String.format("%s collect results cost: %s", CashflowVersionSaveExtension.class.getName(),
					System.currentTimeMillis() - tick));
		}
	}

}
