package kd.fi.gl.service;

import java.util.Date;

public interface CashflowDesignService {
	/**
	 * 预置生成现金流量表数据
	 * 
	 * @param orgId
	 *            核算组织ID
	 * @param bookId
	 *            核算账簿Id
	 * @param startDate
	 * @param endDate
	 * @return true,数据初始化完成，false，数据初始化失败
	 */
	public boolean preset(long orgId, long bookId, Date startDate, Date endDate);

	/**
	 * Same arguments as preset, an organization, a book and a date range; no boolean meaning is
	 * documented here.
	 */
	public boolean presetCf(long orgId, long bookId, Date statrDate, Date endDate);
}
