/*
 * Holds the org, book type and period ids and the order type for the adjustment task, all as
 * strings. fromTaskParams and toParamMap convert between this bean and a job parameter map through
 * a JSON round trip. Map keys must therefore match the field names orgId, bookTypeId, periodId and
 * orderType.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 自定义后台任务参数
 */
public class BreakPointAdjustmentTaskParam implements Serializable {

	private static final long serialVersionUID = -1L;

	// 组织id
	private String orgId;

	// 账簿类型id
	private String bookTypeId;

	// 当前期间
	private String periodId;

	// 调整方式
	private String orderType;

	/**
	 * A key missing from the map leaves its field null, and BreakPointAdjustmentTask then fails
	 * when it parses that id.
	 */
	public static BreakPointAdjustmentTaskParam fromTaskParams(Map<String, Object> params) {
		return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params),
				BreakPointAdjustmentTaskParam.class);

	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(String bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	/**
	 * Produces a map keyed by field name, the same form fromTaskParams reads back.
	 */
	public Map<String, Object> toParamMap() {
		return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(this), Map.class);
	}
}
