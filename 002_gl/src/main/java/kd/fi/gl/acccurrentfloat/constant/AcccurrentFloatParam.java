/*
 * Turns a JSON parameter string into the values an account-age query needs. All parsing happens in
 * the constructor, which also runs a database query for the main book type, so every new instance
 * costs one query. The "param" object is kept whole as acctFormulaMap. Year, organization, period
 * and reclass mode come from "commParam". The reference parameters, formula name and common assist
 * string come from the top level. The setters only overwrite fields and never parse again.
 */
package kd.fi.gl.acccurrentfloat.constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * 总账参数解析类
 */
public class AcccurrentFloatParam {
    // 核算组织
    private String comOrgNumber;
    // 主核算账簿类型
    private String mainBookTypeNumber;
    // 年
    private int comYear;
    // 期间
    private int comPeriod;
    // 期间参数为字符串时解析出的期间
    private String comAdjustPeriod;
    // 折算方式
    private int comAcctReClass;
    // 公式
    private String formulaName;
    /**
     * Raw "commParam" object; if it is absent, init stops early and the fields read after it stay
     * null or 0.
     */
    private Map<String, Object> commParamMap;
    // 引用参数
    private Map<String, Object> refParamMap;
    // 会计公式参数
    private Map<String, Object> acctFormulaMap;
    // 公共辅助资料字符串
    private String comAssistStr;
    /**
     * Every field is filled here, so a bad string fails at construction and never later in a
     * getter.
     */
    public AcccurrentFloatParam(String param){
        init(param);
    }

    private void init(String param){
        try {
            // The top-level keys read below are param, commParam, ref_param and formulaName.
            Map<String, Object> acctMap = (Map<String, Object>) JSONUtils.cast(param, Map.class);
            acctFormulaMap = (Map<String, Object>) acctMap.get("param");

            commParamMap = (Map<String, Object>) acctMap.get("commParam");
            // Returning here also leaves refParamMap, formulaName and comAssistStr null, although
            // they are not inside commParam.
            if (commParamMap == null){
                return;
            }
            mainBookTypeNumber = getMainBookType();
            // The (int) cast on an Object needs an Integer: a Long, a String or a missing key
            // throws ClassCastException or NullPointerException, and the catch below does not wrap
            // these.
            comYear = (int) commParamMap.get("fy");
            comOrgNumber = (String) commParamMap.get("org");
            // Exactly one form carries the period. A string period goes through AcctUtil into
            // comAdjustPeriod with comPeriod 0, while a numeric period sets comPeriod and leaves
            // comAdjustPeriod as "".
            if (commParamMap.get("period") instanceof String){
                comAdjustPeriod = AcctUtil.getPeriodParam((String) commParamMap.get("period"));
                // 期间为字符串的时候，期间默认赋值0
                comPeriod = 0;
            }
            else {
                comAdjustPeriod = "";
                comPeriod = (int) commParamMap.get("period");
            }
            // A missing key yields 6, but a key present with a null value still fails on unboxing.
            comAcctReClass = (int) commParamMap.getOrDefault("accountreclass", 6);
            refParamMap = (Map<String, Object>) acctMap.get("ref_param");
            formulaName = (String) acctMap.get("formulaName");
            // The whole top-level map is passed here, not only commParam.
            comAssistStr = AcctUtil.getComAssistFromBCM(acctMap);
        } catch (IOException e) {
            // Only IOException from the JSON conversion becomes this localized KDBizException.
            throw new KDBizException(ResManager.loadKDString("取数参数转换失败，请检查参数。", "AcctFloatQueryParam_0", "fi-gl-mservice", new Object[0]));
        }
    }

    /**
     * Each row overwrites number, so the last row with accounttype "1" wins, and "" is returned
     * when no row matches.
     */
    private String getMainBookType(){
        String number = "";
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "number", filters);
        for (Row row : bookTypeSet) {
            number = row.getString("number");
        }
        return number;
    }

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

    public int getComPeriod() {
        return comPeriod;
    }

    public void setComPeriod(int comPeriod) {
        this.comPeriod = comPeriod;
    }

    public String getComAdjustPeriod() {
        return comAdjustPeriod;
    }

    public void setComAdjustPeriod(String comAdjustPeriod) {
        this.comAdjustPeriod = comAdjustPeriod;
    }

    public int getComAcctReClass() {
        return comAcctReClass;
    }

    public void setComAcctReClass(int comAcctReClass) {
        this.comAcctReClass = comAcctReClass;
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

    public Map<String, Object> getRefParamMap() {
        return refParamMap;
    }

    public void setRefParamMap(Map<String, Object> refParamMap) {
        this.refParamMap = refParamMap;
    }

    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {
        this.acctFormulaMap = acctFormulaMap;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }

}
