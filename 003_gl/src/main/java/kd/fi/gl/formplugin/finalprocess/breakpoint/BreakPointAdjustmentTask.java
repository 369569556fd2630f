/*
 * Runs the checkbreakpoint operation on gl_voucher as a background task for one org, book type and
 * period. It reports 40% progress and rebuilds its typed parameters from the job params. It then
 * fills a new voucher object with the three ids, loads their references and runs the operation
 * with the order type as the bookeddateorder variable. The option, result and original params are
 * fed back under the TaskResult keys, which TaskResult.fromClosedCallBackEvent reads on the
 * client.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 断号调整后续任务
 */
public class BreakPointAdjustmentTask extends AbstractTask {

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		// 发送任务进度
		feedbackProgress(40, ResManager.loadKDString("正在执行断号调整，请勿重复点击生成凭证。", "BreakPointAdjustmentTask_1",
				"fi-gl-formplugin", new Object[0]), null);
		// 获取后台任务传递的参数
		BreakPointAdjustmentTaskParam param = BreakPointAdjustmentTaskParam.fromTaskParams(params);
		// 通过任务参数，新建凭证数据包
		DynamicObject voucherParam = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
		// Long.parseLong throws NumberFormatException on a null or non-numeric id, so a bad
		// parameter stops the task before the operation runs.
		voucherParam.set("org_id", Long.parseLong(param.getOrgId()));
		voucherParam.set("booktype_id", Long.parseLong(param.getBookTypeId()));
		voucherParam.set("period_id", Long.parseLong(param.getPeriodId()));
		// Loads the referenced objects for the id fields so the operation gets full org, book type
		// and period data, not bare ids.
		BusinessDataServiceHelper.loadRefence(new Object[] { voucherParam }, voucherParam.getDynamicObjectType());
		// 操作参数，赋值为断号调整类型
		OperateOption opt = OperateOption.create();
		// The order type is one of the BreakPointAdjustmentType codes, for example "1" to order by
		// booked date.
		opt.setVariableValue("bookeddateorder", param.getOrderType());
		// 执行断号调整操作得到操作结果
		OperationResult result = OperationServiceHelper.executeOperate("checkbreakpoint", "gl_voucher",
				new DynamicObject[] { voucherParam }, opt);
		// 传递数据
		Map<String, Object> customData = new HashMap<>(4);
		customData.put(TaskResult.KEY_OPTION, opt);
		customData.put(TaskResult.KEY_RESULT, result);
		// 把传入的参数也带入
		customData.put(TaskResult.KEY_CUSTOM, params);
		feedbackCustomdata(customData);
	}
}
