/*
 * Holds the parameters of an account reclassification request, parsed from a JSON string. The
 * "commParam" object supplies the organization, fiscal year, period and reclassification scheme,
 * and is also kept whole. The "param" object is kept as the formula parameter map. formulaName is
 * not filled by the constructor and stays null until setFormulaName is called.
 */
package kd.fi.gl.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 科目重分类参数封装类
 */
public class ReClassParam {
    /**
     * 组织
     */
    private String orgNumber;

    /**
     * 会计年度
     */
    private int fy;

    /**
     * 期间
     */
    private int period;

    /**
     * 科目重分类方案
     */
    private int acctReClass;

    /**
     * 取数公式名称
     */
    private String formulaName;

    /**
     * 通用参数
     */
    private Map<String,Object> commParamMap;
    /**
     * 取数公式参数
     */
    private Map<String,Object> acctFormulaMap;

    /**
     * Expects a JSON object whose "commParam" holds integer fy and period and a string org. A
     * missing "commParam", fy or period raises NullPointerException during unboxing, and values of
     * another type raise ClassCastException.
     */
    @SdkDeprecated
    public ReClassParam(String acctParamStr) throws IOException {
        final Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(acctParamStr, Map.class);
        this.commParamMap = (Map<String, Object>) acctMap.get("commParam");
        this.fy = (int) commParamMap.get("fy");
        this.orgNumber = (String) commParamMap.get("org");
        this.period = (int) commParamMap.get("period");
        // The default 6 applies only when the key is absent. A key present with a null value still
        // fails on unboxing.
        this.acctReClass = (int) commParamMap.getOrDefault("accountreclass", 6);
        this.acctFormulaMap = (Map<String, Object>) acctMap.get("param");

    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public int getFy() {
        return fy;
    }

    public void setFy(int fy) {
        this.fy = fy;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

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

    public Map<String, Object> getCommParamMap() {
        return commParamMap;
    }

    public void setCommParamMap(Map<String, Object> commParamMap) {
        this.commParamMap = commParamMap;
    }

    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
        this.acctFormulaMap = acctFormulaMap;
    }
}
