/*
 * Contract for mapping an org's account master id to an id at a chosen account level.
 */
package kd.fi.gl.report.subledger;

public interface IAccountLevelTransfer {

	/**
	 * 按层级处理科目，获取mid在Org中对应的层级内Id，如果没有返回原Mid
	 */
	public Long transfer(Long org, Long mid);

}
