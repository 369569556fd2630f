/*
 * Holds the inputs shared by one function call: common organization, main book type, year, period,
 * period scope, the formula map, common params, ref params and the common-dimension string.
 * Subclasses fill it from one parameter string through initParam. AbstractFormulaParam reads it
 * while being constructed: a non-empty refParamMap puts a formula into floating mode, and in that
 * mode the total ref value count and the formula map size are checked against limits.
 */
package kd.fi.gl.acctv2.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FunctionParam入参
 */
public abstract class AbstractFunctionParam {

    // 公式名称
    public String formulaName;
    // 核算组织
    public String comOrgNumber;
    // 主账簿类型
    public String mainBookTypeNumber;
    // 公共取数年
    public int comYear;
    // 公共取数期间
    public String comPeriod;
    // 是否调整期
    public Boolean isAdjustPeriod;
    // 期间范围涉及到的取数期间(加调整期)
    public List<String> scopePeriods;
    // 公式参数
    public Map<String, Object> formulaMap;
    // 公共参数
    public Map<String, Object> commParamMap;
    // Ref取数参数, 值为List
    public Map<String, Object> refParamMap = new HashMap<>(2);
    // 公共维度值(包括公共维度类型)
    public String comAssistStr;

    /**
     * 初始化参数
     */
    public abstract void initParam(String functionPara);

    public String getComOrgNumber() {
        return comOrgNumber;
    }

    public void setComOrgNumber(String comOrgNumber) {
        this.comOrgNumber = comOrgNumber;
    }

    public String getMainBookTypeNumber() {
        return mainBookTypeNumber;
    }

    public void setMainBookTypeNumber(String mainBookTypeNumber) {
        this.mainBookTypeNumber = mainBookTypeNumber;
    }

    public int getComYear() {
        return comYear;
    }

    public void setComYear(int comYear) {
        this.comYear = comYear;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    /**
     * Returns the wrapper field as is, so it is null until something assigns it.
     */
    public Boolean getAdjustPeriod() {
        return isAdjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }

    /**
     * Has no initializer, so it is null until set; AbstractFormulaParam calls size() on it in
     * floating mode.
     */
    public Map<String, Object> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, Object> formulaMap) {
        this.formulaMap = formulaMap;
    }

    public Map<String, Object> getCommParamMap() {
        return commParamMap;
    }

    public void setCommParamMap(Map<String, Object> commParamMap) {
        this.commParamMap = commParamMap;
    }

    /**
     * Starts as an empty map, so floating mode stays off unless entries are added; each value is
     * cast to List when AbstractFormulaParam counts floating values.
     */
    public Map<String, Object> getRefParamMap() {
        return refParamMap;
    }

    /**
     * Putting in a non-empty map turns floating mode on for formula params built from this object
     * afterwards.
     */
    public void setRefParamMap(Map<String, Object> refParamMap) {
        this.refParamMap = refParamMap;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }

    @Override
    public String toString() {
        return "AbstractFunctionParam{" + "formulaName='" + formulaName + '\'' + ", comOrgNumber='" + comOrgNumber
                + '\'' + ", mainBookTypeNumber='" + mainBookTypeNumber + '\'' + ", comYear=" + comYear + ", comPeriod='"
                + comPeriod + '\'' + ", isAdjustPeriod=" + isAdjustPeriod + ", scopePeriods=" + scopePeriods
                + ", comAssistStr='" + comAssistStr + '\'' + ", commParamMap=" + commParamMap + ", formulaMap="
                + formulaMap + ", refParamMap=" + refParamMap + '}';
    }

}
