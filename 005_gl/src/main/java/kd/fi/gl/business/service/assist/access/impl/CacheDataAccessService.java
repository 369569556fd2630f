/*
 * Finds which of a set of assistant accounting ids are invalid, either disabled or non-leaf, for a
 * flex property. The transformer turns the property into validation info (entity, id property,
 * filters). getInvalidIds then loads every invalid id for those filters into a per-entity cache
 * keyed by the filter text and intersects it with the requested ids. When the id property is not
 * "id", it passes the hits to refineInvalidIds, which narrows them by the checking org using a
 * second cache of per-id verdicts.
 */
package kd.fi.gl.business.service.assist.access.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ConcurrentReferenceHashMap;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.service.assist.access.DataAccessService;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.param.AssistCheckOption;

/**
 * 带有缓存的辅助核算值处理类
 */
public class CacheDataAccessService implements DataAccessService {
    private IFlexPropertyTransformer flexPropertyTransformer = BDGLServiceFactory.getService(IFlexPropertyTransformer.class);

    @Override
    public Set<Long> getDisabledIds(FlexProperty flexProperty, Set<Long> masterIds, AssistCheckOption checkOption) {
        Optional<FlexPropertyValidationInfo> validationInfoOptional = flexPropertyTransformer.transformToDisabledValidationInfo(flexProperty);

        // When the property yields no validation info there is nothing to check, so an empty set
        // comes back.
        return validationInfoOptional.map(validationInfo -> getInvalidIds(validationInfo, masterIds, checkOption)).orElseGet(() -> new HashSet<>(1));
    }

    @Override
    public Set<Long> getNonLeafIds(FlexProperty flexProperty, Set<Long> masterIds, AssistCheckOption checkOption) {
        Optional<FlexPropertyValidationInfo> validationInfoOptional = flexPropertyTransformer.transformToNonLeafValidationInfo(flexProperty);

        return validationInfoOptional.map(validationInfo -> getInvalidIds(validationInfo, masterIds, checkOption)).orElseGet(() -> new HashSet<>(1));
    }

    /**
     * 通过flexPropValidateInfo确定无效的Id
     * @param validationInfo   校验信息
     * @param masterIds        待验证的Id
     * @return  无效的ids
     */
    private Set<Long> getInvalidIds(FlexPropertyValidationInfo validationInfo, Set<Long> masterIds, AssistCheckOption checkOption){
        QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .add(validationInfo.getValidateFilter())
                .add(validationInfo.getEnhanceFilters().getFilters());
        CacheService<String, Set<Long>> cacheService = getCacheService(validationInfo.getEntityId());

        // 数值过多则清理掉缓存，也不再使用缓存
        int maxCacheSize = GLBillParamEnum.VOUCHER_FLEX_VALUE_CACHE_SIZE.getIntegerValue();
        Set<Long> allDisabledIds = cacheService.getOrLoadSync(
                qFilterBuilder.toFilterString(),
                () -> {
                    Set<Long> disabledIds = new HashSet<>(10);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("getInvalidIds",
                            validationInfo.getEntityId(),
                            validationInfo.getIdProp(),
                            qFilterBuilder.toArray(new QFilter[0]),
                            null,
                            maxCacheSize + 1)) {
                        for (Row row : dataSet) {
                            disabledIds.add(row.getLong(validationInfo.getIdProp()));
                        }
                    }

                    return disabledIds;
                }, -1);

        // The oversized set is removed from the cache before throwing, so a later call reloads it
        // rather than reusing it.
        if (allDisabledIds.size() > maxCacheSize) {
            cacheService.delete(qFilterBuilder.toFilterString());
            throw new KDBizException(ResManager.loadKDString("基础资料“%1$s”禁用的数据过多，请联系开发处理。", "FlexValueDataGetter_0",
                    "fi-gl-opplugin", new Object[]{validationInfo.getEntityId()}));
        }
        // Copies the requested ids so the caller's set is not altered; retainAll then keeps only
        // requested ids found in the full invalid set.
        Set<Long> preInvalidIds = new HashSet<>(masterIds);
        preInvalidIds.retainAll(allDisabledIds);
        // 校验属性不是id时，再按组织过滤进一步确认无效的id
        if (!preInvalidIds.isEmpty() && !"id".equals(validationInfo.getIdProp())) {
            return refineInvalidIds(validationInfo, preInvalidIds, checkOption, qFilterBuilder);
        }
        return preInvalidIds;
    }

    /**
     * 优化无效ids结果
     *
     * @param validationInfo        校验信息
     * @param preInvalidIds         待处理无效ids（上文中所获取）
     * @param checkOption           验证选项（是否根据核算主体过滤）
     * @param baseQFilterBuilder    基本QFilterBuilder
     * @return 优化后的无效ids
     */
    protected Set<Long> refineInvalidIds(FlexPropertyValidationInfo validationInfo, Set<Long> preInvalidIds, AssistCheckOption checkOption, QFilterBuilder baseQFilterBuilder) {
        final Long filterOrgId = checkOption.getFilterOrgId();
        QFilter baseDataFilter;
        // Without the org filter option, or when the platform gives no base data filter for this
        // entity and org, the first-pass result stands as is.
        if (!checkOption.isOrgFilterEnabled() ||
                (baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(validationInfo.getEntityId(), filterOrgId)) == null) {
            return preInvalidIds;
        }

        // Verdicts are cached per validate filter and filter org id, sharing the entity's cache
        // with the full invalid-id sets under a different key.
        String orgCacheKey = String.join("refine %s for org %s", validationInfo.getValidateFilter().toString(), checkOption.getFilterOrgId().toString());
        CacheService<String, Map<Long, Boolean>> orgCacheService = getCacheService(validationInfo.getEntityId());
        // Map values: TRUE means the id is confirmed invalid for this org, FALSE means it was
        // checked and is not; absent ids are unknown.
        Map<Long, Boolean> refineInvalidMap = orgCacheService.getOrLoadSync(orgCacheKey, ConcurrentReferenceHashMap::new, -1);
        Set<Long> result = new HashSet<>();
        Set<Long> needRefineIds = new HashSet<>();
        // Example: pre-invalid {1,2,3} with cached {1:TRUE, 2:FALSE} gives result {1} and leaves 3
        // to be queried.
        for (Long preInvalidId : preInvalidIds) {
            if (!refineInvalidMap.containsKey(preInvalidId)) {
                needRefineIds.add(preInvalidId);
                continue;
            }
            if (refineInvalidMap.get(preInvalidId)) {
                result.add(preInvalidId);
            }
        }

        if (needRefineIds.isEmpty()) {
            return result;
        }

        // Only uncached ids are re-queried, with the org's base data filter added to the original
        // validation filters.
        QFilterBuilder refineQFilterBuilder = baseQFilterBuilder.add(baseDataFilter)
                .add(validationInfo.getIdProp(), "in", needRefineIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getInvalidIds",
                validationInfo.getEntityId(),
                validationInfo.getIdProp(),
                refineQFilterBuilder.toArray(new QFilter[0]),
                null)) {
            for (Row row : dataSet) {
                result.add(row.getLong(validationInfo.getIdProp()));
                refineInvalidMap.put(row.getLong(validationInfo.getIdProp()), Boolean.TRUE);
            }
        }
        // Ids the query did not return get FALSE, so later checks skip the query for them;
        // putIfAbsent keeps the TRUE just written for returned ids.
        for (Long needRefineId : needRefineIds) {
            refineInvalidMap.putIfAbsent(needRefineId, Boolean.FALSE);
        }

        return result;
    }

    /**
     * Returns a new EntityLocalCacheService on each call, scoped by entity id; being protected, a
     * subclass can override it to supply another cache. The value type T is not checked against
     * what the cache holds.
     */
    protected <T> CacheService<String, T> getCacheService(String entityId) {
        return new EntityLocalCacheService(entityId);
    }
}
