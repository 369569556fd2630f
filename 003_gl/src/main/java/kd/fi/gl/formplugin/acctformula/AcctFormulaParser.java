/*
 * Looks up one formula's parameter list in the formula definition JSON returned by
 * ReClassBalanceService and maps a formula string's arguments onto those parameter names. The
 * constructor calls the service at once, so every instance does one remote call. getParamNumbers
 * keeps the order of the definition's "param" array, and explainFormulaValue pairs arguments with
 * names by position.
 */
package kd.fi.gl.formplugin.acctformula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 解析取数原子公式
 */
public class AcctFormulaParser {
	private String formulaNumber;
	private List<String> paramNumbers = new ArrayList<>();

	/**
	 * 解析取数原子公式
	 * 
	 */
	public AcctFormulaParser(String formulaNumber) {
		this.formulaNumber = formulaNumber;
		init();
	}

	/**
	 * 根据公式编码，获取公式参数
	 */
	private void init() {
		String foumulaConfig = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "ReClassBalanceService",
				"getFormulaDef");
		Map<String, String> formulaConfigMap = SerializationUtils.fromJsonString(foumulaConfig, Map.class);
		// Feature.OrderedField keeps the JSON key order of each definition as it was received.
		List<JSONObject> formulaList = JSON.parseObject(formulaConfigMap.get("formula_def_list"), List.class,
				Feature.OrderedField);

		JSONObject curFormulaConfig = new JSONObject();
		for (JSONObject jsonObj : formulaList) {
			// Numbers are compared ignoring case, and the first matching definition is used.
			if (this.formulaNumber.equalsIgnoreCase((String) jsonObj.get("number"))) {
				curFormulaConfig = jsonObj;
				break;
			}
		}
		JSONArray params = (JSONArray) curFormulaConfig.get("param");

		for (Object param : params) {
			JSONObject jsonObj = (JSONObject) param;
			String fieldKey = (String) jsonObj.get("number");
			paramNumbers.add(fieldKey);
		}
	}

	/**
	 * 根据公式解析,获取公式参数的编码值
	 */
	public Map<String, String> explainFormulaValue(String formulaValues) {
		Map<String, String> fieldValueMap = new HashMap<>(10);
		if (Objects.isNull(formulaValues)) {
			return fieldValueMap;
		}

		// Worked example with formula number "ACCT" and input ACCT("1001",2). The input becomes
		// =ACCT("1001",2), then =ACCT["1001",2]. The substring skips the "=" and the 4-character
		// number, leaving ["1001",2], which parses as a JSON array. Parentheses inside values are
		// replaced as well.
		formulaValues = formulaValues.startsWith("=") ? formulaValues : "=" + formulaValues;
		formulaValues = formulaValues.replace("(", "[").replace(")", "]").substring(this.formulaNumber.length() + 1);
		List<Object> formulaValueList = (List<Object>) JSON.parse(formulaValues);

		// Pairing stops at the shorter list, so extra arguments or extra parameters are ignored.
		int minLength = Math.min(formulaValueList.size(), this.getParamNumbers().size());
		for (int i = 0; i < minLength; i++) {
			String field = this.getParamNumbers().get(i);
			String value = String.valueOf(formulaValueList.get(i));
			fieldValueMap.put(field, value);
		}
		return fieldValueMap;
	}

	public List<String> getParamNumbers() {
		return paramNumbers;
	}
}
