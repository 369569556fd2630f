package kd.fi.gl.acctv2.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;

/**
 * Account lookups resolved per accounting organization, valid on the end date of the given period.
 */
public interface IAccountService {

    /**
     * @param acctNumbers
     * @param orgIds
     * @param accountTableId
     * @param periodId
     * @return key：核算组织id value：key：科目编码 value：科目id
     */
    Map<Long, Map<String, Long>> queryNumberToId(Set<String> acctNumbers, Set<Long> orgIds, long accountTableId, long periodId);


    /**
     * @param acctRangeNumber 区间编码数组 [开始编码,结束编码]
     * @param orgIds
     * @param accountTableId
     * @param periodId
     * @return key：核算组织id value：key：科目编码 value：科目id
     */
    Map<Long, Map<String, Long>> queryRangeNumberToId(List<String> acctRangeNumber, Set<Long> orgIds, long accountTableId, long periodId);

    /**
     *
     * @param orgIds
     * @param accountTableId
     * @param periodId
     * @return Tuple<key1:核算组织id value1: key2：科目id value2: 汇总子科目集合, key1:核算组织id value1: key2：科目id value2: 直接子科目集合>
     */
    Tuple<Map<Long, Map<Long, Set<Long>>>, Map<Long, Map<Long, Set<Long>>>> queryIdToAllLeafAndDirectLeafIds(Set<Long> orgIds, long accountTableId, long periodId, Map<Long, Map<String, Long>> orgToNumberToIdMap);

}
