/*
 * Pages through a cached summary-balance data set, returning runs of summary rows that end at the
 * next summary row needing detail expansion, together with a lazy iterator over that row's detail
 * rows. The read position curSumRowIndex is the state carried between requests. create(DataSet)
 * starts it at zero and registers the instance in the thread cache. cache(cacheId) writes the
 * position and the summary data set id to the distributed cache as JSON, and create(cacheId)
 * restores them on a later request. close removes both entries.
 */
package kd.fi.gl.report.accbalance.v2;

import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.accbalance.AccBalEmptyRowCollUtil;
import kd.fi.gl.report.accbalance.v2.collect.DetailBalCollectService;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.util.GLApp;

/** 汇总余额缓存 */
public class DetailBalanceMerger {

	//当前下标
	private int curSumRowIndex;
	//汇总行
	private final CachedDataSet summaryBal;
	//算法
	private final Algo algo;
	private final AccBalActionTracer tracer = AccBalActionTracer.get();

	public DetailBalanceMerger(CachedDataSet summaryBal,int curSumRowIndex,Algo algo){
		this.summaryBal = summaryBal;
		this.curSumRowIndex = curSumRowIndex;
		this.algo = algo;
	}

	static DistributeSessionlessCache getCache(){
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}
	
	public static DetailBalanceMerger create(DataSet summaryBal, Algo algo) {
		// Caching the data set gives it an id, which prefixes the key and lets a later request
		// reopen the same rows by id.
		CachedDataSet summaryBalCache = summaryBal.cache(CacheHint.getDefault());
		String cacheKey = summaryBalCache.getCacheId() + "#BalanceMerger";
		DetailBalanceMerger merger = new DetailBalanceMerger(summaryBalCache,0, algo);
		// Only the thread cache is filled here, so create(cacheId) returns null until
		// cache(cacheId) has written the distributed entry.
		ThreadCache.put(cacheKey, merger);
		return merger;
	}

	public static DetailBalanceMerger create(String cacheId, Algo algo) {
		try {
			String cacheKey = cacheId + "#BalanceMerger";
			String mergeInfoStr = (String) getCache().get(cacheKey);
			// Null means no position was saved for this id, or close has removed it.
			if (mergeInfoStr == null) {
				return null;
			}
			MergerInfo mergerInfo = JSONUtils.cast(mergeInfoStr, MergerInfo.class);

			// A same-thread instance is reused, but its index is always overwritten with the saved
			// one, so the cached position wins over any in-memory progress.
			DetailBalanceMerger merger = (DetailBalanceMerger) ThreadCache.get(cacheKey);
			if (merger == null) {
				CachedDataSet summaryBal = Algo.getCacheDataSet(mergerInfo.getSummaryBalCacheId());
				merger = new DetailBalanceMerger(summaryBal,mergerInfo.getCurIndex(), algo);
				ThreadCache.put(cacheKey, merger);
			} else {
				merger.curSumRowIndex = mergerInfo.getCurIndex();
			}
			return merger;
		} catch (Exception e) {
			// Any failure, including a summary data set that can no longer be opened, is reported
			// as an expired report cache that must be queried again.
			LogFactory.getLog(DetailBalanceMerger.class).error(e);
			throw new KDBizException(ResManager.loadKDString("报表缓存已失效，请重新查询。",
					"DetailBalanceMerger_001", GLApp.instance.reportModule()));
		}
	}
	
	public boolean hasNext() {
		return curSumRowIndex < summaryBal.getRowCount();
	}
	
	/** 获取下一组汇总行，和对应的明细行 */
	public Tuple<DataSet,Iterator<BalanceRow>> nextSumAndDetailRows(AccBalQueryContext context) {
		// Summary rows are copied from the current position into a new data set with the same
		// columns.
		RowMeta rowMeta = summaryBal.getRowMeta();
		DataSetBuilder resBuilder = algo.createDataSetBuilder(rowMeta);

		Iterator<Row> summaryBalItr = summaryBal.iterator(curSumRowIndex, summaryBal.getRowCount());
		// Null, rather than an empty batch, signals that the position is already at the end.
		if (!summaryBalItr.hasNext()) return null;
		
		while(summaryBalItr.hasNext()) {
			// The index moves past the row before it is processed, so a row that ends this batch
			// is not read again on the next call.
			curSumRowIndex ++;
			Row nextSummaryRow = summaryBalItr.next();
			BalSumGroup nextGrp = createGrp(context, rowMeta, nextSummaryRow);
			//获取明细分录行
			tracer.fetchDetailGrpRow(nextGrp);
			// Only rows flagged detailSumRow whose account shows assist dimensions are expanded;
			// every other row is appended unchanged.
			if (nextSummaryRow.getBoolean("detailSumRow")) {
				boolean showAssist = context.needShowAssist(context.getLongNumByMid(nextSummaryRow.getLong("acctmid")));
				if(showAssist){
					//从缓存获取损益科目
					Map<BalGroup, BalanceRow> plBalMap = PLBalanceCacheHelper.getPlBalFromCache(context, nextGrp);
					Iterator<BalanceRow> detailBalItr = DetailBalCollectService.getData(nextGrp, plBalMap, context);
					//累计
					detailBalItr = Iterators.transform(detailBalItr,row -> {
						context.getTotalCollectService().sum(row);
						return row;
					});
					//过滤空行
					detailBalItr = AccBalEmptyRowCollUtil.tryFilterSingleEmptyDetailGrpRow(nextGrp, detailBalItr,context);
					// The batch ends with this summary row, and the caller must drain the details
					// before asking for the next batch.
					if (detailBalItr.hasNext()) {
						resBuilder.append(nextSummaryRow);
						return new Tuple<>(resBuilder.build(), detailBalItr);
					} else {
						// With no details left and an all-zero summary, the row is dropped and one
						// display row is given back to the limit; a row that is not all zero is
						// kept.
						if(nextSummaryRow.getBoolean("isallzero")){
							context.getRowLimit().increment();
							continue;
						}
					}
				}
			}
			resBuilder.append(nextSummaryRow);
		}
		// Reaching the end without an expansion returns the rest; for example, with indexes 3 to 5
		// and none expandable, three rows come back and the index becomes 6.
		return new Tuple<>(resBuilder.build(), Collections.emptyIterator());
	}
	
	public DataSet getAllRemainingRows() {
		RowMeta rowMeta = summaryBal.getRowMeta();
		DataSetBuilder resBuilder = algo.createDataSetBuilder(rowMeta);
		
		summaryBal.iterator(curSumRowIndex, summaryBal.getRowCount()).forEachRemaining(resBuilder::append);
		// Moving to the end makes hasNext false.
		curSumRowIndex = summaryBal.getRowCount();
		
		return resBuilder.build();
	}

	public RowMeta getRowMeta() {
		return summaryBal.getRowMeta();
	}
	
	private static BalSumGroup createGrp(AccBalQueryContext context, RowMeta rowMeta,Row balRow) {
		// A negative field index is treated as a missing column and gives 0, so grouping still
		// works when org, acctmid or currency is absent.
		long org = 0, acct = 0, currency = 0;
		int index = rowMeta.getFieldIndex("org", false);
		org = index >= 0 ? balRow.getLong(index) : 0;

		index = rowMeta.getFieldIndex("acctmid", false);
		acct = index >= 0 ? balRow.getLong(index) : 0;

		index = rowMeta.getFieldIndex("currency", false);
		currency = index >= 0 ? balRow.getLong(index) : 0;

		return BalSumGroup.createGrp(context,org,acct,currency);
	}

	public static void close(String cacheId) {
		String cacheKey = cacheId + "#BalanceMerger";
		ThreadCache.remove(cacheKey);
		getCache().remove(cacheKey);
	}
	
	/**
	 * Only the index and the data set id are stored, so this must run after each batch for
	 * create(cacheId) to resume at the right row.
	 */
	public void cache(String cacheId) {
		String cacheKey = cacheId + "#BalanceMerger";
		MergerInfo mergerInfo = new MergerInfo();
		mergerInfo.setCurIndex(curSumRowIndex);
		mergerInfo.setSummaryBalCacheId(summaryBal.getCacheId());
		try {
			getCache().put(cacheKey, JSONUtils.toString(mergerInfo));
		} catch (IOException e) {
			// A JSON write failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The two values round-tripped through JSON between requests.
	 */
	static class MergerInfo{
		private String summaryBalCacheId;
		//当前下标
		private int curIndex;
		public String getSummaryBalCacheId() {
			return summaryBalCacheId;
		}
		public void setSummaryBalCacheId(String summaryBalCacheId) {
			this.summaryBalCacheId = summaryBalCacheId;
		}
		public int getCurIndex() {
			return curIndex;
		}
		public void setCurIndex(int curIndex) {
			this.curIndex = curIndex;
		}
	}
}
