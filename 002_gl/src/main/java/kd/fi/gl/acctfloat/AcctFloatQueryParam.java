/*
 * Turns a JSON query string for floating-field data fetching into typed fields. The constructor
 * passes the string to init, which reads the formula map, the common parameters, the reference
 * parameters, the formula name and the assist string. It also looks up the main book type number
 * from bd_accountbookstype. Every field then sits behind plain getters and setters, so callers may
 * overwrite any value after parsing. When the common parameter block is absent, parsing stops
 * early and only the formula map is set.
 */
package kd.fi.gl.acctfloat;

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
import kd.sdk.annotation.SdkDeprecated;

/**
 * 浮动域取数参数实体类
 */
public class AcctFloatQueryParam {

    /**
     * 财务组织编码
     */
    private String comOrgNumber ;
    /**
     * 主账簿类型
     */
    private String mainBookTypeNumber;
    /**
     * 会计年
     */
    private int comYear ;
    /**
     * 会计期
     */
    private int comPeriod ;
    /**
     * 调整期间取数
     */
    private String comAdjustPeriod;
    /**
     * 多区间期间取数
     */
    private List<String> scopePeriods;
    /**
     * 重分类取数
     */
    private int comAcctReClass;

    /**
     * 公式名
     */
    private String formulaName;

    /**
     * 公式建模参数
     */
    private Map<String,Object> commParamMap;

    /**
     * 引用参数
     */
    private Map<String,Object> refParamMap;

    /**
     * 公式信息
     */
    private Map<String,Object> acctFormulaMap;

    /**
     * 辅助核算取数
     */
    private String comAssistStr;

    /**
     * Parsing runs eagerly, so a malformed string fails here with a KDBizException rather than at
     * the first getter call.
     */
    @SdkDeprecated
    public AcctFloatQueryParam(String param) {
        init(param);
    }

    private void init(String param){
        try {
            // The top-level keys read are param, commParam, ref_param and formulaName. The whole
            // map is also handed to AcctUtil to build the assist string.
            Map<String,Object> acctMap = (Map<String, Object>) JSONUtils.cast(param,Map.class);

            acctFormulaMap = (Map<String, Object>) acctMap.get("param");
            commParamMap = (Map<String, Object>) acctMap.get("commParam");
            // Without commParam, the year, period, org, book type, scope and reclass fields keep
            // their defaults (0 or null). refParamMap, formulaName and comAssistStr also stay
            // null, even when those keys exist in the JSON.
            if (commParamMap == null){
                return;
            }

            // This issues a database query on every parse, before any period handling.
            mainBookTypeNumber = getMainBookType();
            comYear = (int)commParamMap.get("fy");
            comOrgNumber = (String) commParamMap.get("org");

            // A string period is treated as an adjustment period and converted by AcctUtil,
            // leaving comPeriod at 0. A numeric one, e.g. 3, sets comPeriod to 3 and
            // comAdjustPeriod to the empty string, so only one of the two carries the period.
            if(commParamMap.get("period") instanceof String){
                comAdjustPeriod = AcctUtil.getPeriodParam((String) commParamMap.get("period"));
                comPeriod = 0;
            }else {
                comAdjustPeriod = "";
                comPeriod = (int) commParamMap.get("period");
            }
            scopePeriods = (List<String>) commParamMap.get("scopePeriod");
            // Falls back to 6 when the key is absent; a value that is present must be an integer.
            comAcctReClass = (int) commParamMap.getOrDefault("accountreclass", 6);
            refParamMap = (Map<String, Object>) acctMap.get("ref_param");

            formulaName = (String) acctMap.get("formulaName");

            comAssistStr =  AcctUtil.getComAssistFromBCM(acctMap);

        } catch (IOException e) {
            // Only the IOException from JSON conversion is wrapped in this localized message. A
            // ClassCastException from an unexpected value type is not caught here.
            throw new KDBizException(ResManager.loadKDString("取数参数转换失败，请检查参数。",
                    "AcctFloatQueryParam_0", "fi-gl-mservice", new Object[0]));
        }

    }

    /**
     * Reads the number of the book type whose accounttype is 1. If several rows match, the last
     * one read is returned; with none, the result is the empty string.
     */
    private String getMainBookType(){

        String number = "";
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype","number", filters);
        for (Row row : bookTypeSet) {
            number = row.getString("number");
        }
        return number;
    }

    @SdkDeprecated
    public String getComOrgNumber() {

        return comOrgNumber;
    }

    public void setComOrgNumber(String comOrgNumber) {

        this.comOrgNumber = comOrgNumber;
    }

    @SdkDeprecated
    public String getMainBookTypeNumber() {

        return mainBookTypeNumber;
    }

    public void setMainBookTypeNumber(String mainBookTypeNumber) {

        this.mainBookTypeNumber = mainBookTypeNumber;
    }

    @SdkDeprecated
    public int getComYear() {

        return comYear;
    }

    public void setComYear(int comYear) {

        this.comYear = comYear;
    }

    @SdkDeprecated
    public int getComPeriod() {

        return comPeriod;
    }

    public void setComPeriod(int comPeriod) {

        this.comPeriod = comPeriod;
    }

    @SdkDeprecated
    public String getComAdjustPeriod() {

        return comAdjustPeriod;
    }

    public void setComAdjustPeriod(String comAdjustPeriod) {

        this.comAdjustPeriod = comAdjustPeriod;
    }

    @SdkDeprecated
    public List<String> getScopePeriods() {

        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {

        this.scopePeriods = scopePeriods;
    }

    @SdkDeprecated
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

    @SdkDeprecated
    public Map<String, Object> getRefParamMap() {

        return refParamMap;
    }

    public void setRefParamMap(Map<String, Object> refParamMap) {

        this.refParamMap = refParamMap;
    }

    @SdkDeprecated
    public Map<String, Object> getAcctFormulaMap() {

        return acctFormulaMap;
    }

    public void setAcctFormulaMap(Map<String, Object> acctFormulaMap) {

        this.acctFormulaMap = acctFormulaMap;
    }

    @SdkDeprecated
    public String getComAssistStr() {

        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {

        this.comAssistStr = comAssistStr;
    }
}
