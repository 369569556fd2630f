/*
 * Holds one cash flow formula of an open-API request as plain mutable properties, with no checks
 * of their own. BuildParamUtil.getFormulaParamMap reads each getter to build the formula's
 * positional list.
 */
package kd.fi.gl.api.formula.param;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 单个现金流量取数公式参数. Blank organization, book type, year or period fall back to the common
 * parameters of the request; a year above 1000 is absolute, any other value an offset.
 */
@ApiModel
public class AcctcfFormulaParam {

    /**
     * Keys the built list in the result map. A blank key is replaced by the formula's index in the
     * request list, and a repeated key replaces the earlier formula.
     */
    @ApiParam(value = "公式标识", required = true, example = "\"A1\"")
    private String key;

    @ApiParam(value = "组织编码", example = "\"org1\"")
    private String orgNumber;

    @ApiParam(value = "账簿类型编码", example = "\"100001\"")
    private String bookTypeNumber;

    @ApiParam(value = "现金流量项目编码", required = true, example = "\"CI01\"")
    private String cfItemNumber;

    /**
     * Defaults to an empty LinkedHashMap, so dimensions keep their request order in the built
     * string. Null is accepted and leaves only the item number.
     */
    @ApiParam(value = "核算维度", example = "{\"0001\":[\"value1\",\"value2\"]}")
    private Map<String, List<String>> assistMap = new LinkedHashMap<>();

    /**
     * Upper-cased when built, so fs and FS give the same list entry; null becomes an empty string.
     */
    @ApiParam(value = "取数类型：FS 发生额，LJ 累计发生额", required = true, example = "\"FS\"")
    private String fetchType;

    /**
     * A string, unlike the Integer year of the common parameters. It is passed on unchanged,
     * except that null becomes empty.
     */
    @ApiParam(value = "年度", example = "\"0\"")
    private String year;

    @ApiParam(value = "期间", example = "\"0\"")
    private String period;

    @ApiParam(value = "币别编码", example = "\"CNY\"")
    private String currency;

    /**
     * Has no default, unlike assistMap; null or empty builds an empty common-dimension slot.
     */
    @ApiParam(value = "公共维度", example = "{\"comassist1\":[\"value1\",\"value2\"]}")
    private Map<String, List<String>> comAssistMap;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getCfItemNumber() {
        return cfItemNumber;
    }

    public void setCfItemNumber(String cfItemNumber) {
        this.cfItemNumber = cfItemNumber;
    }

    public Map<String, List<String>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, List<String>> assistMap) {
        this.assistMap = assistMap;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Map<String, List<String>> getComAssistMap() {
        return comAssistMap;
    }

    public void setComAssistMap(Map<String, List<String>> comAssistMap) {
        this.comAssistMap = comAssistMap;
    }
}
