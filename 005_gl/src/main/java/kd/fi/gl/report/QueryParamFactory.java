/*
 * Creates QueryParamRpt objects from report filters and stores them in ThreadCache, so calls on
 * the same thread with the same key reuse one instance. Entity ids in singleOrgReport get a plain
 * QueryParamRpt and every other entity gets a MulOrgQPRpt. The three overloads differ in the cache
 * key: the FilterInfo itself, a batch dataset cache id when the param has one, or an id saved
 * under cacheid in the custom params.
 */
package kd.fi.gl.report;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;

/**
 * description: 用于创建及获取 applyParam 参数条件信息用于查询的实体
 */
public class QueryParamFactory {

    /**
     * Only entity ids in this set get a single-org QueryParamRpt; all others get MulOrgQPRpt.
     */
    private static final Set<String> singleOrgReport = Sets.newHashSet("gl_rpt_subsidiaryledger");
    private static final String CACHE_ID_KEY = "cacheid";

    /**
     * 创建或者获取基于线程缓存的 applyParam 参数条件信息用于查询的查询参数类
     */
    public static QueryParamRpt createOrGetWithThreadCache(FilterInfo filterInfo, String entityId) {
        // 获取与指定键值匹配的值，如果不存在则创建并压入缓存，供之后调用
        return ThreadCache.get(filterInfo, () -> singleOrgReport.contains(entityId) ?
                new QueryParamRpt(filterInfo, entityId) : new MulOrgQPRpt(filterInfo, entityId));
    }

    public static QueryParamRpt createOrGetWithThreadCache(ReportQueryParam param, String entityId) {
        Optional<String> queryIdOpt = Optional
                .ofNullable(param.byBatchInfo())
                .map(ReportBatchQueryInfo::getBatchByDataSetCacheId);
        // An empty result arises when batch info is null or has no dataset cache id, and the
        // filter-keyed overload is then used.
        if (queryIdOpt.isPresent()) {
            FilterInfo filterInfo = param.getFilter();
            return ThreadCache.get("QueryParamRpt#" + queryIdOpt.get(), () -> singleOrgReport.contains(entityId) ?
                    new QueryParamRpt(filterInfo, entityId) : new MulOrgQPRpt(filterInfo, entityId));
        }
        return createOrGetWithThreadCache(param.getFilter(), entityId);
    }

    public static <T extends QueryParamRpt> T createOrGetWithThreadCache(ReportQueryParam param, String entityId, boolean newCache) {
        Map<String, Object> customParam = param.getCustomParam();
        String cacheId = (String) customParam.get(CACHE_ID_KEY);
        // A new id is made when newCache is true or none is stored, and it is written back so
        // later calls with the same param and newCache false hit the same entry.
        if (newCache || StringUtils.isEmpty(cacheId)) {
            cacheId=UUID.randomUUID().toString();
            customParam.put(CACHE_ID_KEY,cacheId);
        }
        FilterInfo filterInfo = param.getFilter();
        return ThreadCache.get("QueryParamRpt#" + cacheId, () -> singleOrgReport.contains(entityId) ?
                new QueryParamRpt(filterInfo, entityId) : new MulOrgQPRpt(filterInfo, entityId));
    }
}
