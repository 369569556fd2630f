/*
 * Parses a JSON fetch-parameter string into the organisation, fiscal year, period,
 * reclassification code, period scope and company-segment assist string a fetch needs. The
 * constructor reads the nested param and commParam maps. Any failure while parsing or casting is
 * rethrown as a KDBizException carrying the original exception text. The other members are plain
 * accessors, and formulaName is set only through its setter.
 */
package kd.fi.gl.acct.param;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ReClassParam {

    private String orgNumber;
    private int fy;
    private int period;
    private String adjustPeriod;
    private int acctReClass; // 科目重分类
    private String formulaName; // 取数公式名称
    private Map<String, Object> commParamMap;
    private Map<String, Object> acctFormulaMap;
    private List<String> scopePeriods; // 期间范围
    private String comAssistStr;// 公司对应的段辅助核算 json构建

    @SdkDeprecated
    public ReClassParam(String acctParamStr) {
        try {
            Map<String, Object> acctMap = JSONUtils.cast(acctParamStr, Map.class);
            acctFormulaMap = (Map<String, Object>) acctMap.get("param");
            commParamMap = (Map<String, Object>) acctMap.get("commParam");
            // Without commParam only the two maps are set: fy, period and acctReClass stay 0, and
            // the other strings and the list stay null.
            if (commParamMap == null) {
                return;
            }
            // These casts need Integer values, so a missing fy or a number of another boxed type
            // fails and is reported through the catch below.
            fy = (int) commParamMap.get("fy");
            orgNumber = (String) commParamMap.get("org");
            // A string period becomes an adjust-period parameter with period 0, while a numeric
            // period leaves adjustPeriod empty, so exactly one of the two carries the period.
            if (commParamMap.get("period") instanceof String) {
                adjustPeriod = AcctUtil.getPeriodParam((String) commParamMap.get("period"));
                period = 0;
            } else {
                period = (int) commParamMap.get("period");
                adjustPeriod = "";
            }
            acctReClass = (int) commParamMap.getOrDefault("accountreclass", 6); // 定义默认值：6
            // Raw List cast; the elements are not checked to be strings here.
            scopePeriods = (List) commParamMap.get("scopePeriod");
            //取数公式：默认带上所有公司对应的段的辅助核算
            comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);
        } catch (Exception ex) {
            // The message joins a localised prefix with the caught exception's text, so the cause
            // survives only as text inside the message.
            throw new KDBizException(
                String.format(ResManager.loadKDString("%1$s 异常信息：%2$s", "ReClassParam_0", "fi-gl-mservice"), ResManager.loadKDString("取数参数有误", "ReClassParam_1", "fi-gl-mservice"), ex));
        }
    }

    @SdkDeprecated
    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    @SdkDeprecated
    public int getFy() {
        return fy;
    }

    public void setFy(int fy) {
        this.fy = fy;
    }

    @SdkDeprecated
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getAdjustPeriod() {
        return adjustPeriod;
    }

    public void setAdjustPeriod(String adjustPeriod) {
        this.adjustPeriod = adjustPeriod;
    }

    @SdkDeprecated
    public int getAcctReClass() {
        return acctReClass;
    }

    public void setAcctReClass(int acctReClass) {
        this.acctReClass = acctReClass;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    @SdkDeprecated
    public Map<String, Object> getCommParamMap() {
        return commParamMap;
    }

    public void setCommParamMap(Map<String, Object> commParamMap) {
        this.commParamMap = commParamMap;
    }

    @SdkDeprecated
    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
        this.acctFormulaMap = acctFormulaMap;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }
}
