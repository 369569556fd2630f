/*
 * Maps cash-flow item numbers to master ids for each organization and period, either for a given
 * set of numbers or for an inclusive number range. It also expands items to all leaf items beneath
 * them by splitting each leaf's '@'-joined long number and matching its segments against the
 * requested items' numbers. Each org is loaded separately through CashFlowItemHelper, and the
 * results are keyed by org id.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.gl.acctv2.service.ICFItemService;

/**
 * @Description: 现金流量项目服务实现类
 */
public class CFItemServiceImpl implements ICFItemService {


    /**
     * Numbers not found for an org are simply absent from that org's inner map. Collectors.toMap
     * throws if two loaded items share a number.
     */
    @Override
    public Map<Long, Map<String, Long>> queryNumberToId(Set<String> numbers, Set<Long> orgIds, long periodId) {
        //<组织,<现金流量项目编码,现金流量项目MID>>
        Map<Long, Map<String, Long>> orgToNumberToMIdMap = new HashMap<>(2);
        for (long orgId : orgIds) {
            Map<String, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper.loadForVersion(numbers.toArray(new String[numbers.size()]), orgId, periodId);
            Map<String, Long> numberToMIdMap = cashFlowItemVOMap.entrySet().stream().collect(Collectors.toMap(x -> x.getValue().getNumber(), x -> x.getValue().getMasterId()));
            orgToNumberToMIdMap.put(orgId, numberToMIdMap);
        }
        return orgToNumberToMIdMap;
    }

    @Override
    public Map<Long, Map<String, Long>> queryRangeNumberToId(List<String> rangeNumbers, Set<Long> orgIds, long periodId) {
        //范围规则, 起始编码, 终止编码
        if (rangeNumbers != null && rangeNumbers.size() == 2) {
            String cfItemNumberStart = rangeNumbers.get(0);
            String cfItemNumberEnd = rangeNumbers.get(1);
            Map<Long, Map<String, Long>> orgToNumberToMIdMap = new HashMap<>(2);

            for (long orgId : orgIds) {
                List<CashFlowItemVO> cashFlowItemVOList = CashFlowItemHelper.loadVersionByOrg(orgId, periodId, itemVO -> {
                    if (itemVO.getNumber().compareTo(cfItemNumberStart) >= 0 && itemVO.getNumber().compareTo(cfItemNumberEnd) <= 0) {
                        return true;
                    }
                    return false;
                });
                Map<String, Long> numberToMIdMap = cashFlowItemVOList.stream().collect(Collectors.toMap(x -> x.getNumber(), x -> x.getMasterId()));
                orgToNumberToMIdMap.put(orgId, numberToMIdMap);
            }
            return orgToNumberToMIdMap;
        }
        return new HashMap<>(0);
    }

    @Override
    public Map<Long, Map<Long, Set<Long>>> queryCFToLeafId(Set<Long> cfItemdIds, Set<Long> orgIds, long periodId) {
        Map<Long, Map<Long, Set<Long>>> orgToIdToAllLeafIDsMap = new HashMap<>(orgIds.size());
        for (long orgId : orgIds) {
            Map<Long, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper.loadForVersion(cfItemdIds.toArray(new Long[cfItemdIds.size()]), orgId, periodId);
            Map<String, Long> numberToIdMap = cashFlowItemVOMap.entrySet().stream().collect(Collectors.toMap(x -> x.getValue().getNumber(), x -> x.getKey()));
            List<CashFlowItemVO> leafVoList = CashFlowItemHelper.loadVersionByOrg(orgId, periodId, CashFlowItemVO::getLeaf);
            //长编码@分割
            leafVoList.stream().forEach(x -> {
                String[] numbers = splitCFItemLongNumber(x.getLongNumber());
                for (String number : numbers) {
                    //考虑数据不一致的情况
                    if (numberToIdMap.get(number) != null) {
                        long acctId = numberToIdMap.get(number);
                        //组织计算项目上所有的叶子id
                        Map<Long, Set<Long>> idToLeafMap = orgToIdToAllLeafIDsMap.computeIfAbsent(orgId, y -> new HashMap<>(128));
                        //一般一个父节点下不大于8，预开辟
                        Set<Long> leafIdSet = idToLeafMap.computeIfAbsent(acctId, y -> new HashSet<>(8));
                        leafIdSet.add(x.getId());
                    }
                }
            });
        }

        return orgToIdToAllLeafIDsMap;
    }


    /**
     * String.split takes a regex, but '@' has no special meaning there, so it splits on the
     * literal character.
     */
    private String[] splitCFItemLongNumber(String longNumber) {
        return longNumber.split("@");
    }

    /**
     * filters must be non-null. The null ordering argument asks for no explicit sort order.
     */
    public DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("CFItemServiceImpl.queryDataSet"
                , entityName, selFields, filters.toArray(new QFilter[0]), null);
        return dataSet;
    }
}
