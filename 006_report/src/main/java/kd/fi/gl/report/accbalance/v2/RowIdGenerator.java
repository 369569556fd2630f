/*
 * Hands out report row ids that continue across requests of the same query. The constructor
 * resumes from the value saved under queryId + "#rowId", or from 0, and next increments first so
 * ids start at 1. cacheResult must run for the next request to continue from here.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * <p>
 *   报表rowid生成器
 *   这里的rowid严格意义上来讲，不是整个报表全局唯一的，它只是报表中的行id，从1开始递增。
 * </p>
 */
public class RowIdGenerator {
	private final String cacheKey;
	private final AtomicInteger rid;

	public RowIdGenerator(String queryId) {
		cacheKey = queryId + "#rowId";
		int rowId = 0;
		String rowIdStr = (String)getCache().get(cacheKey);
		if(rowIdStr != null) {
			rowId = Integer.parseInt(rowIdStr);
		}
		rid = new AtomicInteger(rowId);
	}

	final DistributeSessionlessCache getCache(){
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	public int next() {
		return rid.incrementAndGet();
	}

	public void cacheResult() {
		getCache().put(cacheKey, rid.toString());
	}
}
