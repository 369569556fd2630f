package kd.fi.gl.acctv2.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Lookups of assist (auxiliary accounting) values by number, scoped to organizations and
 * optionally a currency.
 */
public interface IAssistSerivce {

    /**
     *
     * @param orgIds
     * @param assistTypeId
     * @param numbers
     * @return key：辅助项值id value：自身及叶子直接父id
     */
    Map<String, Set<Long>> queryAssistValAndLeafMidByNumbers(Set<Long> orgIds, String assistTypeId, Set<String> numbers, Long currencyId);

    /**
     * 通过编码获取辅助核算项id集合，包括自身和子节点
     * @param orgIds
     * @param assistTypeId
     * @param number
     * @param currencyId
     * @return
     */
    Set<Object> queryAssistContinueAndLeafMasterIdByNumber(Set<Long> orgIds, String assistTypeId, String number, Long currencyId);

    /**
     * Returns a DataSet of assist numbers for one organization, narrowed by a number and an id
     * set.
     */
    DataSet queryFlexAllNumber(long orgId, String assistTypeId, String number, Set<Object> ids);

    /**
     * @Description 从cache中获取辅助项具体数据
     * @param assistNumbers 辅助项编码
     * @param assisttype 辅助项表Id
     * @param filters 过滤条件
     * @return java.util.Map<java.lang.Object,kd.bos.dataentity.entity.DynamicObject>
     */
    Map<Object, DynamicObject> queryAssistNumberFromCache(Set<String> assistNumbers, String assisttype, List<QFilter> filters);
}
