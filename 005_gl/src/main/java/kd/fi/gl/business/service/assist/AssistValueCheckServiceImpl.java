/*
 * Answers whether assistant accounting values are disabled or non-leaf by delegating to a
 * cache-backed data access service. The single-id checks wrap the id in a one-element set, call
 * the set form and test whether the id came back. A null flex property or an empty id set yields
 * an empty result without touching the data layer, so the single-id forms then return false.
 */
package kd.fi.gl.business.service.assist;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.service.assist.access.DataAccessService;
import kd.fi.gl.business.service.assist.access.impl.CacheDataAccessService;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;

/**
 * 辅助核算数据准入及数据状态 查询检查
 *
 */
public class AssistValueCheckServiceImpl implements IAssistValueCheckService {
	private DataAccessService dataAccessService = new CacheDataAccessService();

	@Override
	public Boolean isDisabled(FlexProperty flexProperty, Long assistMasterId, AssistCheckOption assistCheckOption) {
		return getDisabledIds(flexProperty, Collections.singleton(assistMasterId), assistCheckOption).contains(assistMasterId);
	}

	/**
	 * 判断指定辅助核算维度组合的哪些值为禁用
	 *
	 * @param assistMasterIdSet 待验证的辅助核算数据
	 * @param assistCheckOption 校验选项
	 */
	@Override
	public Set<Long> getDisabledIds(FlexProperty flexProperty, Set<Long> assistMasterIdSet,
			AssistCheckOption assistCheckOption) {
		if (flexProperty == null || CollectionUtils.isEmpty(assistMasterIdSet)) {
			return new HashSet<>(1);
		}
		// Each call builds its own CacheDataAccessService; any reuse across calls depends on that
		// service's entity caches, not on this object.
		DataAccessService dataAccessService = new CacheDataAccessService();
		return dataAccessService.getDisabledIds(flexProperty, assistMasterIdSet, assistCheckOption);
	}

	@Override
	public Boolean isNonLeaf(FlexProperty flexProperty, Long assistMasterId, AssistCheckOption assistCheckOption) {
		return getNonLeafIds(flexProperty, Collections.singleton(assistMasterId), assistCheckOption).contains(assistMasterId);
	}

	@Override
	public Set<Long> getNonLeafIds(FlexProperty flexProperty, Set<Long> assistMasterIdSet,
			AssistCheckOption assistCheckOption) {
		if (flexProperty == null || CollectionUtils.isEmpty(assistMasterIdSet)) {
			return new HashSet<>(1);
		}
		DataAccessService dataAccessService = new CacheDataAccessService();
		return dataAccessService.getNonLeafIds(flexProperty, assistMasterIdSet, assistCheckOption);
	}

}
