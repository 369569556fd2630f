/*
 * Stores one query's profit-and-loss balance rows in a one-column cached data set, with each row
 * Base64-serialized into a string. The data set's id is kept in the distributed cache under
 * queryId + "#plBalCache". getPlBalFromCache reopens the data set and rebuilds the rows of one
 * summary group. clear deletes both the key and the data set. When no id is stored,
 * getPlBalFromCache throws instead of returning an empty map.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.accbalance.v2.model.BalGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.util.GLApp;

/** 损益余额数据缓存 */
public class PLBalanceCacheHelper {
	static DistributeSessionlessCache getCache(){
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	public static void cache(String queryId,Map<BalGroup, BalanceRow> plBalMap) {
		final RowMeta rowMeta = new RowMeta(new Field[] { new Field("data", DataType.StringType) });
		CachedDataSet.Builder builder = Algo.create("PLBalanceCacheHelper").createCachedDataSetBuilder(rowMeta, CacheHint.getDefault());
		plBalMap.forEach((grp,row) -> {
			// The group keys are written into the row because only the row is serialized; reading
			// filters and re-keys by them.
			row.setBalSumGroup(grp.getBalSumGroup());
			row.setBalDetailGroup(grp.getBalDetailGroup());
			builder.append(new PersistedArrayRow(rowMeta, new Object[] {SerializationUtils.serializeToBase64(row)}, false));
		});
		final String plBalCacheId = builder.build().getCacheId();
		getCache().put(queryId + "#plBalCache", plBalCacheId);
	}

	public static Map<BalGroup, BalanceRow> getPlBalFromCache(AccBalQueryContext context, BalSumGroup sumGroup) {
		String plBalCacheId = (String)getCache().get(context.getQueryId() + "#plBalCache");
		if(plBalCacheId != null) {
			try {
				// Every cached row is deserialized on each call, and only those whose summary
				// group equals sumGroup are kept, keyed by a group rebuilt from the row.
				Map<BalGroup, BalanceRow> res = new HashMap<>(128);
				final CachedDataSet plBalCache = Algo.getCacheDataSet(plBalCacheId);
				plBalCache.iterator(0, plBalCache.getRowCount()).forEachRemaining(r -> {
					BalanceRow row = (BalanceRow) SerializationUtils.deSerializeFromBase64(r.getString("data"));
					if(row.getBalSumGroup().equals(sumGroup)) {
						res.put(BalGroup.createGrp(context, row), row);
					}
				});
				return res;
			}catch (AlgoException e) {
				LogFactory.getLog(PLBalanceCacheHelper.class).error(e);
				LogFactory.getLog(PLBalanceCacheHelper.class).warn("cache id expired.");
			}
		}
		throw new KDBizException(
				ResManager.loadKDString("报表缓存已失效，请重新查询。", "PLBalanceCacheHelper_001", GLApp.instance.reportModule()));
	}

	public static void clear(String queryId) {
		String plBalCacheId = (String)getCache().get(queryId + "#plBalCache");
		// The key is removed before the data set, and nothing is done when no id was stored.
		if (plBalCacheId != null) {
			getCache().remove(queryId + "#plBalCache");
			Algo.removeCacheDataSet(plBalCacheId);
		}
	}
}
