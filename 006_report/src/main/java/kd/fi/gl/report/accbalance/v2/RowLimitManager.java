/*
 * Tracks how many more rows the balance report may display. The count resumes from the value saved
 * under queryId + "#rowSizeLeft", or starts at the configured display limit. cacheResult saves it
 * for the next request.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.fi.gl.configuration.ReportConfiguration;

/**
 * <p>
 *   行数限制管理器
 * </p>
 */
public class RowLimitManager {
	private final String cacheKey;
	private final AtomicInteger remainingRowSize;
	public RowLimitManager(String queryId) {

		cacheKey = queryId + "#rowSizeLeft";
		//余额表默认最大行数
		int rowSizeLeft = ReportConfiguration.ACCBAL_DISPLAY_LIMIT.getInt();
		String rowSizeLeftStr = (String)getCache().get(cacheKey);
		if(rowSizeLeftStr != null){
			rowSizeLeft = Integer.parseInt(rowSizeLeftStr);
		}
		remainingRowSize = new AtomicInteger(rowSizeLeft);
	}

	final DistributeSessionlessCache getCache(){
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	/**
	 * 是否超出行数限制
	 * */
	public boolean isOutOfRowLimit(){
		return remainingRowSize.get() <= 0;
	}
	
	/**
	 * 加1
	 */
	public void increment() {
		// Gives one row back, as DetailBalanceMerger does when it drops an all-zero summary row.
		remainingRowSize.incrementAndGet();
	}

	//未超出行数限制时递减剩余行数
	public boolean tryDecrement(){
		// Short-circuiting stops any decrement once the count is 0 or less; with 1 left the first
		// call drops it to 0 and returns true, and the next returns false without changing it.
		return !isOutOfRowLimit() && remainingRowSize.decrementAndGet() >= 0;
	}

	public void cacheResult() {
		getCache().put(cacheKey, remainingRowSize.toString());
	}
}
