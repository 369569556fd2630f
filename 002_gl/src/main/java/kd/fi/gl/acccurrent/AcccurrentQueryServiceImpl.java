/*
 * Serves the JSON aging query. It strips spaces, checks that formulaName is acctage ignoring case,
 * then hands the same string to ReClassParam and AcccurrentParseAction and returns the parsed map
 * serialized back to JSON.
 */
package kd.fi.gl.acccurrent;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrent.constant.AcccurrentParamField;
import kd.fi.gl.acct.param.ReClassParam;

public class AcccurrentQueryServiceImpl implements AcccurrentQueryExecutor {
	@Override
	public String getBalance(String param) {
		try {
			if (StringUtils.isEmpty(param)) {
				throw new KDBizException(
						ResManager.loadKDString("取数参数为空", "AcccurrentQueryServiceImpl_0", "fi-gl-mservice"));
			} else {
				// Removes every space, including any inside values, and the stripped text is what
				// ReClassParam receives as well.
				param = param.replace(" ", "");
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> acctMap = JSONUtils.cast(param, Map.class);
			// formulaName must be present, because toString is called on it before the comparison.
			if (!AcccurrentParamField.FORMULATYPE_ACCT_AGE
					.equalsIgnoreCase(acctMap.get(AcccurrentParamField.FORMULANAME).toString())) {
				throw new KDBizException(
						ResManager.loadKDString("非ACCTAGE取数参数，传输参数为%s。", "AcccurrentQueryServiceImpl_1", "fi-gl-mservice",
								acctMap.get(AcccurrentParamField.FORMULANAME).toString()));
			}

			ReClassParam relParam = new ReClassParam(param);
			AcccurrentParseAction parseAction = new AcccurrentParseAction();
			Map<String, Map<String, Object>> result = parseAction.parseParam(relParam);
			return JSONUtils.toString(result);
		} catch (IOException e) {
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

}
