/*
 * Carries the input of an open API query for segmented aging on one account: organization, book
 * type, account, currency, optional dimension filters, a booked date and a cut-off date, bucket
 * boundaries for not-yet-due and overdue amounts, and flags for the aging rule and the display.
 * The ApiParam annotations mark which fields the API requires and give examples. Plain getters and
 * setters expose every field. toString serializes the whole object to JSON and turns any
 * serialization failure into a KDException.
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

@ApiModel
public class SegAgingApiQueryParam {
    @ApiParam(
            value = "组织编码",
            required = true,
            example = "\"org-01\""
    )
    private String orgNumber;

    @ApiParam(
            value = "账簿类型编码",
            required = true,
            example = "\"100001\""
    )
    private String bookTypeNumber;

    @ApiParam(
            value = "科目编码",
            required = true,
            example = "\"112301\""
    )
    private String accountNumber;

    /**
     * Per the annotation, the special value basecurrency asks for aging in the combined base
     * currency rather than in one currency code such as CNY.
     */
    @ApiParam(
            value = "币别编码，值为:basecurrency，查询综合本位币账龄",
            required = true,
            example = "\"CNY\"",
            message = "值为:basecurrency，查询综合本位币账龄"
    )
    private String currencyNumber;

    /**
     * Keys are dimension codes and values are lists of item codes, as in {"0002":["JD"]}. The
     * field is optional and starts as an empty map, so the getter returns null only after
     * setAssgrp(null).
     */
    @ApiParam(
            value = "核算维度编码，\"assgrp\":{\"0002\":[\"JD\"]}",
            example = "\"assgrp\":{\"0002\":[\"JD\"]}"
    )
    private Map<String, List<String>> assgrp = new HashMap<>();

    @ApiParam(
            value = "记账日期",
            required = true,
            example = "2024-04-23 18:54:04"
    )
    private Date bookedDate;

    @ApiParam(
            value = "截止日期",
            required = true,
            example = "2024-04-23 18:54:04"
    )
    private Date expireDate;

    /**
     * Boundaries in days, as in [30,60,90]. There is no default, so this stays null when the
     * caller omits it; overDueRange behaves the same way.
     */
    @ApiParam(
            value = "未到期账龄段，[30,60,90]",
            example = "[30,60,90]"
    )
    private List<Integer> unDueRange;

    @ApiParam(
            value = "到期账龄段，[30,60,90]",
            example = "[30,60,90]"
    )
    private List<Integer> overDueRange;

    /**
     * Per the annotation, 1 ages by due date and -1 by business date. As a boxed Integer it can be
     * null when omitted, unlike the two boolean flags.
     */
    @ApiParam(
            value = "账龄规则，按到期日：1，按业务日期：-1",
            required = true,
            example = "账龄规则， 按到期日：1，按业务日期：-1"
    )
    private Integer caculateRule;

    /**
     * True shows aging by balance and false by actual write-off. As a primitive, an omitted value
     * reads as false, the same as showAssgrpDetail.
     */
    @ApiParam(
            value = "账龄显示，按余额显示账龄：true，按实际核销显示账龄：false",
            required = true,
            example = "按余额显示账龄：true，按实际核销显示账龄：false"
    )
    private boolean showByAmount;

    @ApiParam(
            value = "展示维度编码和名称列，展示：true，不展示：false",
            required = true,
            example = "展示：true，不展示：false"
    )
    private boolean showAssgrpDetail;

    /**
     * Serializes every field, including flexToNumberMap, to JSON. The failure is rethrown
     * unchecked with the original exception as its argument, so callers need no try block.
     */
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
    }

    /**
     * This field has no ApiParam annotation, so it is not documented as request input. It starts
     * empty so the getter never returns null unless a caller sets null.
     */
    private Map<String,String> flexToNumberMap = new HashMap<>();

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
     * Returns the live map rather than a copy, so edits made by the caller change this object.
     */
    public Map<String, List<String>> getAssgrp() {
        return assgrp;
    }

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

    public List<Integer> getUnDueRange() {
        return unDueRange;
    }

    public void setUnDueRange(List<Integer> unDueRange) {
        this.unDueRange = unDueRange;
    }

    public List<Integer> getOverDueRange() {
        return overDueRange;
    }

    public void setOverDueRange(List<Integer> overDueRange) {
        this.overDueRange = overDueRange;
    }

    public Integer getCaculateRule() {
        return caculateRule;
    }

    public void setCaculateRule(Integer caculateRule) {
        this.caculateRule = caculateRule;
    }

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
     * Replaces the whole map reference and does not merge with the current entries.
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
