package kd.fi.gl.api.formula.param;

import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 取数公式公共参数: the organization, year and period every formula of a request falls back to, and
 * an optional period range used by formulas without a period of their own.
 */
@ApiModel
public abstract class BaseBCMFormulaParam {

    @ApiParam(value = "组织编码", required = true, example = "\"org1\"")
    private String orgNumber;

    /**
     * An Integer here, while each formula carries its year as a string that may be an offset from
     * this one.
     */
    @ApiParam(value = "年度", required = true, example = "2023")
    private Integer year;

    @ApiParam(value = "期间", required = true, example = "\"3\"")
    private String period;

    /**
     * Optional; the only field here not marked required.
     */
    @ApiParam(value = "期间范围", example = "[\"1\",\"3\"]")
    private List<String> scopePeriods;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }
}
