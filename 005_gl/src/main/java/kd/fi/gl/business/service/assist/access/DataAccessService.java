package kd.fi.gl.business.service.assist.access;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.param.AssistCheckOption;

/**
 * 数据读取相关服务
 *
 */
public interface DataAccessService {
	/**
	 * 获取被禁用的Id集合
	 * @param assistCheckOption 校验选项
	 */
	Set<Long> getDisabledIds(FlexProperty flexProperty, Set<Long> assistBaseDatas,AssistCheckOption assistCheckOption);

	/**
	 * 获取“非末级的Id集合”
	 * @param assistCheckOption 校验选项
	 */
	Set<Long> getNonLeafIds(FlexProperty flexProperty, Set<Long> assistBaseDatas,AssistCheckOption assistCheckOption);
}
