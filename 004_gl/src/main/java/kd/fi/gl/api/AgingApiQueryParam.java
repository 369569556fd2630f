/*
 * Holds the request body of the getAging endpoint: organization, book-type, account and currency
 * codes, dimension filters, booked and cutoff dates, the aging day range and display options. The
 * OpenAPI framework documents and binds it through the @ApiParam fields and the setters.
 * AgingValidateUtil.apiParamToValidateParam reads it before any query runs. toString renders the
 * whole object as JSON.
 */
package kd.fi.gl.api;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.util.JSONUtils;

/**
 * 账龄api查询参数
 */
@ApiModel
public class AgingApiQueryParam {
    /**
     * 组织标识
     */
    @ApiParam(value = "组织编码", required = true, example = "\"org-01\"")
    private String orgNumber;
    /**
     * 账簿类型标识
     */
    @ApiParam(value = "账簿类型编码", required = true, example = "\"100001\"")
    private String bookTypeNumber;
    /**
     * 会计科目标识
     */
    @ApiParam(value = "科目编码", required = true, example = "\"112301\"")
    private String accountNumber;
    /**
     * 币别标识
     */
    @ApiParam(value = "币别编码，值为:basecurrency，查询综合本位币账龄", required = true, example = "\"CNY\"", message = "值为:basecurrency，查询综合本位币账龄")
    private String currencyNumber;
    /**
     * 核算维度标识
     */
    @ApiParam(value = "核算维度编码，\"assgrp\":{\"0002\":[\"JD\"]}", example = "\"assgrp\":{\"0002\":[\"JD\"]}")
    private Map<String, List<String>> assgrp = new HashMap<>();
    /**
     * 记账日期
     */
    @ApiParam(value = "记账日期", required = true, example = "2024-04-23 18:54:04")
    private Date bookedDate;
    /**
     * 截止日期
     */
    @ApiParam(value = "截止日期", required = true, example = "2024-04-23 18:54:04")
    private Date expireDate;
    /**
     * 账龄从..天
     */
    @ApiParam(value = "账龄从..天", required = true, example = "0")
    private int agingDayFrom;
    /**
     * 到..天
     */
    @ApiParam(value = "到..天", required = true, example = "30")
    private int agingDayTo;

    /**
     * 账龄规则，按到期日：1，按业务日期：-1
     */
    @ApiParam(value = "账龄规则，按到期日：1，按业务日期：-1", required = true, example = "账龄规则， 按到期日：1，按业务日期：-1")
    private Integer caculateRule;

    /**
     * 按余额显示账龄：true，按实际核销显示账龄：false
     */
    @ApiParam(value = "账龄显示，按余额显示账龄：true，按实际核销显示账龄：false", required = true, example = "按余额显示账龄：true，按实际核销显示账龄：false")
    private boolean showByAmount;

    /**
     * When true the result includes dimension code and name columns, per its ApiParam text; as a
     * primitive it reads false when unset.
     */
    @ApiParam(value = "展示维度编码和名称列，展示：true，不展示：false", required = true, example = "展示：true，不展示：false")
    private boolean showAssgrpDetail;

    /**
     * Serializes this object with JSONUtils, including flexToNumberMap, so printing the parameter
     * shows the request in JSON form.
     */
    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            // A serialization failure is rethrown as an unchecked KDException with systemError, so
            // toString never returns null or partial text.
            throw new KDException(BosErrorCode.systemError, new Object[] {e});
        }
    }

    /**
     * flex field to number map
     */
    private Map<String, String> flexToNumberMap = new HashMap<>();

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

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    /**
     * Returns the live map, not a copy; keys are dimension codes and values are lists of value
     * codes, as in {"0002":["JD"]}.
     */
    public Map<String, List<String>> getAssgrp() {
        return assgrp;
    }

    /**
     * Replaces the default empty map; passing null makes getAssgrp return null instead of an empty
     * map.
     */
    public void setAssgrp(Map<String, List<String>> assgrp) {
        this.assgrp = assgrp;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Both day bounds are primitive ints, so a bound never set reads as 0 rather than null.
     */
    public int getAgingDayFrom() {
        return agingDayFrom;
    }

    public void setAgingDayFrom(int agingDayFrom) {
        this.agingDayFrom = agingDayFrom;
    }

    public int getAgingDayTo() {
        return agingDayTo;
    }

    public void setAgingDayTo(int agingDayTo) {
        this.agingDayTo = agingDayTo;
    }

    /**
     * Boxed, unlike the day bounds, so a rule never set is null; documented values are 1 for due
     * date and -1 for business date.
     */
    public Integer getCaculateRule() {
        return caculateRule;
    }

    public void setCaculateRule(Integer caculateRule) {
        this.caculateRule = caculateRule;
    }

    /**
     * Primitive, so an unset value reads false, meaning aging is shown by actual write-off.
     */
    public boolean isShowByAmount() {
        return showByAmount;
    }

    public void setShowByAmount(boolean showByAmount) {
        this.showByAmount = showByAmount;
    }

    public Map<String, String> getFlexToNumberMap() {
        return flexToNumberMap;
    }

    /**
     * As with setAssgrp, a null argument replaces the empty default with null.
     */
    public void setFlexToNumberMap(Map<String, String> flexToNumberMap) {
        this.flexToNumberMap = flexToNumberMap;
    }

    public boolean isShowAssgrpDetail() {
        return showAssgrpDetail;
    }

    public void setShowAssgrpDetail(boolean showAssgrpDetail) {
        this.showAssgrpDetail = showAssgrpDetail;
    }
}
