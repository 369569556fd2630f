/*
 * Runs a floating acctage query from a JSON string. It validates the string and requires
 * formulaName to equal "acctage" in any case. It then parses through AcccurrentFloatParseAction
 * and returns the result map serialised back to JSON.
 */
package kd.fi.gl.acccurrentfloat;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFloatParam;

/**
 * <p>
 * 公式取数入口service
 */
public class AcccurrentFloatQueryServiceImpl implements AcccurrentFloatQueryExecutor {


	@Override
	public String getBalance(String param) {
		try{
			if(StringUtils.isEmpty(param)) {
				throw new KDBizException(ResManager.loadKDString("\u53d6\u6570\u53c2\u6570\u4e3a\u7a7a", "AcccurrentQueryServiceImpl_0", "fi-gl-mservice", new Object[0]));
			}
			Map<String,Object> acctMap = (Map<String, Object>) JSONUtils.cast(param, Map.class);
			// formulaName must be present in the JSON, because toString is called on its value.
			if (!"acctage".equalsIgnoreCase(acctMap.get("formulaName").toString())) {
				throw new KDBizException(
						ResManager.loadKDString(
								"\u975eACCTAGE\u53d6\u6570\u53c2\u6570\uff0c\u4f20\u8f93\u53c2\u6570\u4e3a%s\u3002",
								"AcccurrentQueryServiceImpl_1", "fi-gl-mservice", new Object[] { acctMap.get("formulaName").toString() }));
			}
			// The parameter object is built from the raw string, not from the map cast above.
			AcccurrentFloatParam relParam = new AcccurrentFloatParam(param);
			AcccurrentFloatParseAction parseAction = new AcccurrentFloatParseAction();
			Map<String, Map<String, Object>> result = parseAction.parseParam(relParam);
			return JSONUtils.toString(result);
		}catch(Exception e) {
			// Any failure, including the KDBizException thrown above, is wrapped again with its
			// message as the error code text.
			throw new KDBizException(e, new ErrorCode("error", e.getMessage()), new Object[0]);
		}
	}
}
