/*
 * Mutable holder for one group of balance rows: the org, account id, master id and number,
 * currency and period that key the group, its flex tuples, a row count and a group key. Setters
 * store values unchecked, so any field may be null; the row is Serializable and Cloneable.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;

import kd.fi.gl.common.Tuple;
import kd.sdk.annotation.SdkDeprecated;

/**
 * gl_balance根据master_id，orgid，flex, 币别等维度分组的结果行
 *
 */
public class BalanceGroupRow implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private Long orgId;//核算组织
	/**
	 * Package-private, so classes in this package can use the array without the SdkDeprecated
	 * getter.
	 */
	Tuple<String, Object>[] flexTuple;//核算项目分组
	private Long accountId;//科目id
	private Long accountMasterId;//科目masterid
	private String accountNumber;//科目编码
	private Long currencyId;//币别id
	private Long periodId;//期间id
	private Integer count;//数据量
	private String groupKey;//分组key

	@SdkDeprecated
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@SdkDeprecated
	public Tuple<String, Object>[] getFlexTuple() {
		return flexTuple;
	}

	public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
		this.flexTuple = flexTuple;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getAccountMasterId() {
		return accountMasterId;
	}

	public void setAccountMasterId(Long accountMasterId) {
		this.accountMasterId = accountMasterId;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	@SdkDeprecated
	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	@SdkDeprecated
	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	@Override
	public String toString() {
		// Only groupKey is printed, so rows differing in other fields can print alike.
		return "BalanceGroupRow{" +
				"groupKey='" + groupKey + '\'' +
				'}';
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// won't happen
			throw new RuntimeException(e);
		}
	}
}
