/*
 * Request body for the ACCTCF formula endpoints. It adds a float-dimension map, a common-dimension
 * map and a list of formula parameters to the org, year, period and scope periods that the base
 * class provides. transToJsonString puts these into one map under the keys commParam,
 * commonAssistDim, param, formulaName and ref_param, and serializes that map with JSONUtils for
 * the dispatched service.
 */
package kd.fi.gl.api.formula.param;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.api.formula.util.BuildParamUtil;

@ApiModel
public class AcctcfBCMFormulaParam extends BaseBCMFormulaParam {
    /**
     * Key under which comAssistMap is sent in the serialized payload.
     */
    private static final String COMMON_ASSIST = "commonAssistDim";

    /**
     * Sent as "ref_param" in the payload, not under its own field name.
     */
    @ApiParam(value = "核算维度浮动值参数", example = "{\"0001\":[\"@\"]}")
    private Map<String, List<String>> floatAssistMap;
    @ApiParam(value = "公共维度参数", example = "{\"comassist1\":[\"value1\",\"value2\"]}")
    private Map<String, List<String>> comAssistMap;

    @ApiParam(value = "公式参数")
    private List<AcctcfFormulaParam> formulaParamList;

    public Map<String, List<String>> getFloatAssistMap() {
        return floatAssistMap;
    }

    public void setFloatAssistMap(Map<String, List<String>> floatAssistMap) {
        this.floatAssistMap = floatAssistMap;
    }

    public Map<String, List<String>> getComAssistMap() {
        return comAssistMap;
    }

    public void setComAssistMap(Map<String, List<String>> comAssist) {
        this.comAssistMap = comAssist;
    }

    public List<AcctcfFormulaParam> getFormulaParamList() {
        return formulaParamList;
    }

    public void setFormulaParamList(List<AcctcfFormulaParam> formulaParamList) {
        this.formulaParamList = formulaParamList;
    }

    public String transToJsonString() throws IOException {
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("commParam", getComParamMap());
        paramMap.put(COMMON_ASSIST, this.comAssistMap);
        // The formula list is not serialized as is; BuildParamUtil first turns it into the map
        // form expected under "param".
        paramMap.put("param", BuildParamUtil.getFormulaParamMap(this.formulaParamList));
        // The formula name is fixed to ACCTCF whatever the caller sends.
        paramMap.put("formulaName", "ACCTCF");
        paramMap.put("ref_param", this.floatAssistMap);


        return JSONUtils.toString(paramMap);
    }

    private Map<String, Object> getComParamMap() {
        Map<String, Object> comParamMap = new HashMap<>(8);
        comParamMap.put("org", getOrgNumber());
        comParamMap.put("fy", getYear());
        // A purely numeric period string is sent as a number and any other string is kept as text.
        // For example, "3" becomes the integer 3.
        comParamMap.put("period", StringUtils.isNumeric(getPeriod()) ? Integer.parseInt(getPeriod()) : getPeriod());
        comParamMap.put("scopePeriod", getScopePeriods());
        return comParamMap;
    }
}
