/*
 * Rebuilds on the client what BreakPointAdjustmentTask fed back: the operation result, the operate
 * option variables and the original task params. fromClosedCallBackEvent reads the task info JSON
 * from the progress form's return data and parses its data field as a map. Each entry under the
 * option, result and custom keys then goes through another JSON round trip into a typed object.
 * Any missing piece ends in a KDBizException that names the data that failed to parse.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

public class TaskResult {
	/**
	 * These keys must match the ones BreakPointAdjustmentTask.execute uses when it builds its
	 * custom data.
	 */
	protected static final String KEY_OPTION = "option";
	protected static final String KEY_RESULT = "result";
	protected static final String KEY_CUSTOM = "custom";

	private final OperationResult operationResult;
	private final OperateOption operateOption;
	private final Map<String, Object> customParam;

	public static TaskResult fromClosedCallBackEvent(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		// The return data must be a map whose taskinfo entry is a TaskInfo JSON string. A null
		// return data, or any step that yields null, throws here.
		Map<String, Object> customData = Optional.ofNullable(returnData)
				.map(data -> (Map<String, String>) data)
				.map(data -> SerializationUtils.fromJsonString(data.get("taskinfo"), TaskInfo.class))
				.map(info -> (Map<String, Object>) SerializationUtils.fromJsonString(info.getData(), Map.class))
				.orElseThrow(() -> new KDBizException("parse customData error:" + returnData));
		// The result entry arrives as a parsed map, so it is serialized again and parsed as
		// OperationResult.
		OperationResult operationResult = Optional.of(customData)
				.map(data -> SerializationUtils.toJsonString(data.get(KEY_RESULT)))
				.map(resultStr -> SerializationUtils.fromJsonString(resultStr, OperationResult.class))
				.orElseThrow(() -> new KDBizException("parse operationResult error:" + customData));
		// Only the variables entry of the serialized option is kept; no other option state is
		// restored.
		Map<String, String> variablesMap = Optional.of(customData)
				.map(data -> SerializationUtils.toJsonString(data.get(KEY_OPTION)))
				.map(optionStr -> (Map<String, Object>) SerializationUtils.fromJsonString(optionStr, Map.class))
				.map(optionMap -> (Map<String, String>) optionMap.get("variables"))
				.orElseThrow(() -> new KDBizException("parse variablesMap error:" + customData));
		Map<String, Object> customMap = Optional.of(customData)
				.map(data -> SerializationUtils.toJsonString(data.get(KEY_CUSTOM)))
				.map(optionStr -> (Map<String, Object>) SerializationUtils.fromJsonString(optionStr, Map.class))
				.orElseThrow(() -> new KDBizException("parse variablesMap error:" + customData));
		// A fresh option receives each variable, so bookeddateorder as set by the task can be read
		// on the client.
		OperateOption operateOption = OperateOption.create();
		variablesMap.forEach(operateOption::setVariableValue);
		return new TaskResult(operationResult, operateOption, customMap);
	}

	private TaskResult(OperationResult operationResult, OperateOption operateOption, Map<String, Object> customParam) {
		this.operationResult = operationResult;
		this.operateOption = operateOption;
		this.customParam = customParam;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public OperateOption getOperateOption() {
		return operateOption;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}
}
