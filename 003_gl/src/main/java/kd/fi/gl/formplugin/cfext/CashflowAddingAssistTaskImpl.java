/*
 * Adds assist accounting types to one cash flow item for one organisation per task and saves it
 * through the "save" operation on gl_cashflowitem. batchExecute passes the contexts to
 * BatchProcessHelper under the assist-adding task type, and each context there is run through
 * execute. execute has getOperationData reload the stored item, merge the context's adding assist
 * list into its assist entries, and set the use org and start date. It then saves the item with
 * three option flags set and turns the operation result into a succeeded or failed
 * TaskExecutionResult, keyed by item number and use org id.
 */
package kd.fi.gl.formplugin.cfext;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BatchProcessHelper;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

public class CashflowAddingAssistTaskImpl extends CfitemAddingAssistValidateTaskImpl {
	private static final Log LOG = LogFactory.getLog(CashflowAddingAssistTaskImpl.class);

	public List<TaskExecutionResult<CashflowItemOrgVo>> batchExecute(List<CfitemContext> taskContexts) {
		if (CollectionUtils.isEmpty(taskContexts)) {
			// A null or empty list returns the shared immutable empty list, with no timing and no
			// log line.
			return Collections.EMPTY_LIST;
		}
		long oneTick = System.currentTimeMillis();

		// Every context handed to the lambda goes through execute in turn, and the results are
		// collected in the same order.
		List<TaskExecutionResult<CashflowItemOrgVo>> results = BatchProcessHelper
				.batchHandle(TaskType.FIBD_CASHFLOWITEM_ADDING_ASSIST_TASK,
						taskContexts,
						(x) -> x.stream().map(this::execute).collect(Collectors.toList()));

		LOG.info("adding_assist_batch size: " + taskContexts.size() + " cost: " + (System.currentTimeMillis() - oneTick));
		return results;
	}

	@Override
	public TaskExecutionResult<CashflowItemOrgVo> execute(CfitemContext taskContext) {
		long oneTick = System.currentTimeMillis();
		// Exceptions from loading, such as a missing item, propagate instead of becoming a failed
		// result.
		DynamicObject operationData = getOperationData(taskContext);
		// getOperationData has already set useorg to the task's org, so the key reflects the
		// target organisation.
		CashflowItemOrgVo itemOrgPairVo = new CashflowItemOrgVo(
				operationData.getString("number"), operationData.getLong("useorg_id")
		);
		itemOrgPairVo.setItemId(operationData.getLong("id"));
		// A new option is made per item, and executeOperation sets its flags on it.
		OperateOption option = OperateOption.create();

		OperationResult executeResult = executeOperation(option, operationData);
		LOG.info("adding_assist_one cost: " + (System.currentTimeMillis() - oneTick));
		if (!executeResult.isSuccess()) {
			// The failure message is built from the operation result, so the item is reported as
			// failed and no exception is thrown.
			String failedMsg = BDUtil.buildOperationResultFailedMsg(executeResult, false);
			LOG.info(String.format("adding_assist_one node is : %s, execute failed msg is : %s", itemOrgPairVo.toString(), failedMsg));
			return TaskExecutionResult.failed(itemOrgPairVo, failedMsg);
		}

		LOG.info(String.format("adding_assist_one node is : %s, execute success", itemOrgPairVo.toString()));

		return TaskExecutionResult
				.succeed(itemOrgPairVo, ResManager.loadKDString("执行成功。", "AccountviewEdit_26", "fi-bd-formplugin"));
	}

	private OperationResult executeOperation(OperateOption option, DynamicObject... accDynArray) {
		// All three flags are set before the save so that it runs as a versioned, assist-changing,
		// batch assist-adding save.
		CashflowItemOptionVarManager.setIsVersion(option, true);
		CashflowItemOptionVarManager.setAssistChange(option, true);
		CashflowItemOptionVarManager.setBatchaddingAssist(option, true);

		return OperationServiceHelper
				.executeOperate("save", "gl_cashflowitem", accDynArray,
						option);
	}

	private DynamicObject getOperationData(CfitemContext taskContext) {
		Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> data = taskContext.getData();
		BiTreeNode<String, CashflowItemVo> cfItemNode = data.item1;

		BiTreeNode<Long, OrgVO> orgNode = data.item2;
		CfitemAssistAddingContext context = taskContext.getAssistAddingContext();

		// 查询该组织下的项目数据并组装更新数据
		Long orgId = orgNode.getId();

		// 取当前的现金流量项目
		Optional<DynamicObject> itemDyn = getCurrentCfitemObj(cfItemNode.getData().getNumber(), orgId, context);
		// Throws IllegalStateException when no item exists for this number in this org.
		Preconditions.checkState(itemDyn.isPresent());

		// 此时dbItemObj不包含当前校验的辅助核算的信息
		DynamicObject dbItemObj = BusinessDataServiceHelper
				.loadSingle(itemDyn.get().getPkValue(), "gl_cashflowitem");

		// 更新辅助核算项目；已有分录的是否必录和是否末级只在原值为否时更新
		List<AssistEntryVO> addingAssitList = context.getAddingAssitList();
		DynamicObjectCollection assistEntryCollection = dbItemObj.getDynamicObjectCollection("assistentry");

		// Keys existing entries by assist type id; two entries with the same type id would make
		// toMap throw IllegalStateException.
		Map<Long, DynamicObject> assistIdEntryMap = assistEntryCollection.stream()
				.collect(Collectors.toMap(x -> x.getLong("asstypeid.id"), x -> x));

		boolean isAssist = false;
		// New entries continue the sequence after existing ones: with 3 entries, the first added
		// gets seq 4 and the next gets 5.
		int seq = assistEntryCollection.size();
		for (AssistEntryVO assistEntry : addingAssitList) {
			long assistId = assistEntry.getId();
			DynamicObject assistDynObj = context.getAssistIdDynObjMap().get(assistId);
			// Types that are absent from the context's map add no entry and do not turn on
			// isassist.
			if (assistDynObj == null) {
				// 辅助核算类型不存在时跳过
				continue;
			}

			DynamicObject entryDynObj = assistIdEntryMap.get(assistId);
			if (entryDynObj == null) {
				entryDynObj = assistEntryCollection.addNew();
				entryDynObj.set("seq", ++seq);
				entryDynObj.set("asstypeid", assistDynObj);
				entryDynObj.set("isrequire", assistEntry.isMustInput());
				entryDynObj.set("isdetail", assistEntry.isLeaf());
			} else {
				// selectFirst acts as a logical OR, so a flag that is already true stays true. For
				// example, an existing false with an incoming true becomes true, and an existing
				// true with an incoming false stays true.
				entryDynObj.set("isrequire", selectFirst(entryDynObj.getBoolean("isrequire"), assistEntry.isMustInput()));
				entryDynObj.set("isdetail", selectFirst(entryDynObj.getBoolean("isdetail"), assistEntry.isLeaf()));
			}
			isAssist = true;
		}
		// 启用辅助核算开关
		if (isAssist) dbItemObj.set("isassist", Boolean.TRUE);
		// The org id must be in the context's org map, because the log statement below reads the
		// id from this object.
		DynamicObject orgDynObj = context.getOrgIdDynObjMap().get(orgId);
		dbItemObj.set("useorg", orgDynObj);
		// The start date comes from the context's version date, so every item in the run gets the
		// same date.
		dbItemObj.set("startdate", context.getVersionDate());

		LOG.info(
				String.format("call_adding_assist on org: %s, account(%s, %s) with: %s",
						orgDynObj.getLong("id"), dbItemObj.getLong("id"), dbItemObj.getString("number"),
						StringUtils.join(dbItemObj.getDynamicObjectCollection("assistentry")))
		);
		return dbItemObj;
	}

	private boolean selectFirst(boolean originValue, boolean waitingUpdateValue) {
		return originValue ? originValue : waitingUpdateValue;
	}

}
