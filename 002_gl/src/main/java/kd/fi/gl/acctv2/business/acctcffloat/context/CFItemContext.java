/*
 * Turns the cash-flow item numbers and number ranges named in a set of formulas into item IDs for
 * each org, as of the end period of a PeriodKey. It then expands those items to their leaf items
 * and loads the direction and assist flex fields of every item found. All the work runs in the
 * constructor in a fixed order: resolve org IDs, resolve numbers and ranges, query leaves from the
 * IDs gathered so far, then load direction and flexes for the formula items plus their leaves. The
 * getters expose the resulting maps.
 */
package kd.fi.gl.acctv2.business.acctcffloat.context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.business.acctcffloat.batchprocess.PeriodKey;
import kd.fi.gl.acctv2.dto.acctcffloat.AcctCFFloatFormulaParam;
import kd.fi.gl.acctv2.service.ICFItemService;
import kd.fi.gl.util.ReClassUtils;

public class CFItemContext {
    /**
     * Collects the plain numbers and the range strings of all formulas, so that each distinct
     * entry is queried once.
     */
    private Set<String> allCFItemNumberSet = new HashSet<>(8);
    private Set<String> allRangeCFItemNumberSet = new HashSet<>(8);

    //orgId -> (cashFlowItemNumber -> cashFlowItemId)
    private Map<Long,Map<String,Long>> orgToCFItemNumberToIDMap  = new HashMap<>(8);
    //orgId -> (rangeCashFlowItemNumberStr -> cashFlowItemIds)
    private Map<Long,Map<String,Set<Long>>> orgToRangeCFItemNumberToIdsMap  = new HashMap<>(8);
    //orgId -> (cashFlowItemId -> leafCashFlowItemIds)
    private Map<Long,Map<Long,Set<Long>>> orgToCFItemIDToAllLeafIdsMap = new HashMap<>(8);

    /**
     * Cash-flow item ID to the flexfield names of its assist types, filled by
     * initAllCFItemFlexsAndDC.
     */
    private Map<Long,Set<String>> cfItemIdToFlexsMap = new HashMap<>(128);
    /**
     * Cash-flow item ID to the value of CashFlowItemVO.getDirection.
     */
    private Map<Long,String> cfItemIdToDcMap = new HashMap<>(128);

    public Map<Long, Map<String, Long>> getOrgToCFItemNumberToIDMap() {
        return orgToCFItemNumberToIDMap;
    }

    public void setOrgToCFItemNumberToIDMap(Map<Long, Map<String, Long>> orgToCFItemNumberToIDMap) {
        this.orgToCFItemNumberToIDMap = orgToCFItemNumberToIDMap;
    }

    public Map<Long, Map<String, Set<Long>>> getOrgToRangeCFItemNumberToIdsMap() {
        return orgToRangeCFItemNumberToIdsMap;
    }

    public void setOrgToRangeCFItemNumberToIdsMap(Map<Long, Map<String, Set<Long>>> orgToRangeCFItemNumberToIdsMap) {
        this.orgToRangeCFItemNumberToIdsMap = orgToRangeCFItemNumberToIdsMap;
    }

    public Map<Long, Map<Long, Set<Long>>> getOrgToCFItemIDToAllLeafIdsMap() {
        return orgToCFItemIDToAllLeafIdsMap;
    }

    public void setOrgToCFItemIDToAllLeafIdsMap(Map<Long, Map<Long, Set<Long>>> orgToCFItemIDToAllLeafIdsMap) {
        this.orgToCFItemIDToAllLeafIdsMap = orgToCFItemIDToAllLeafIdsMap;
    }

    public Map<Long, Set<String>> getCFItemIdToFlexsMap() {
        return cfItemIdToFlexsMap;
    }

    public void setCFItemIdToFlexsMap(Map<Long, Set<String>> cfItemIdToFlexsMap) {
        this.cfItemIdToFlexsMap= cfItemIdToFlexsMap;
    }

    public Map<Long,String> getCFItemIdToDcMap(){
        return cfItemIdToDcMap;
    }

    public CFItemContext(Map<String, Long> orgNumberToIdMap, PeriodKey periodKey, Set<AcctCFFloatFormulaParam> formulas) {
        Set<Long> orgIdSet = getFormulasOrgId(formulas, orgNumberToIdMap);
        // Every lookup below uses only the end period of the key.
        long periodId = periodKey.getEndPeriodId();
        initCurrentCFItem(formulas, orgIdSet, periodId);

        // The number map already holds the IDs found through ranges, because numbersToRangeNumber
        // merges them in; the range map is added as well.
        Set<Long> formulaCfItemIds = orgToCFItemNumberToIDMap.entrySet().stream()//
                .flatMap(x -> x.getValue().values().stream())//
                .collect(Collectors.toSet());
        formulaCfItemIds.addAll(orgToRangeCFItemNumberToIdsMap.entrySet().stream()//
                .flatMap(x -> x.getValue().entrySet().stream()//
                        .flatMap(y -> y.getValue().stream())//
                )//
                .collect(Collectors.toSet()));

        // This replaces the whole map with the service result.
        orgToCFItemIDToAllLeafIdsMap = queryLeafCFItem(formulaCfItemIds, orgIdSet, periodId);

        // Formula items and their leaves are combined so that directions and flexes exist for
        // both.
        Set<Long> allCfItemIds = new HashSet<>(formulaCfItemIds);
        allCfItemIds.addAll(orgToCFItemIDToAllLeafIdsMap.entrySet().stream()//
                .flatMap(x -> x.getValue().entrySet().stream()//
                        .flatMap(y ->y.getValue().stream())//
                )//
                .collect(Collectors.toSet())//
        );

        initAllCFItemFlexsAndDC(allCfItemIds);
    }

    private Map<Long, Map<Long,Set<Long>>> queryLeafCFItem(Set<Long> cfItemIds, Set<Long> orgIds, long periodId) {
        ICFItemService cfItemService = AcctServiceFactory.getService(ICFItemService.class);
        return cfItemService.queryCFToLeafId(cfItemIds, orgIds, periodId);
    }

    /**
     * Must run before the leaf query, which reads the IDs stored here.
     */
    private void initCurrentCFItem(Set<AcctCFFloatFormulaParam> formulas, Set<Long> orgIds, long periodId) {

        for (AcctCFFloatFormulaParam formula : formulas) {
            allCFItemNumberSet.addAll(formula.getAccountNumberSet());
            allRangeCFItemNumberSet.addAll(formula.getAccountContinueNumberSet());
        }

        ICFItemService cfItemService = AcctServiceFactory.getService(ICFItemService.class);
        Map<Long, Map<String, Long>> orgToNumberToIDMap =
                cfItemService.queryNumberToId(allCFItemNumberSet, orgIds, periodId);
        orgToCFItemNumberToIDMap.putAll(orgToNumberToIDMap);

        for (String rangeCFItemNumberStr : allRangeCFItemNumberSet) {
            // A null result skips this range string, so it gets no entry in the range map.
            String[] rangeCFItemNumbers = ReClassUtils.rangeNumberStrToArrays(rangeCFItemNumberStr, true);
            if (rangeCFItemNumbers != null) {
                Map<Long, Map<String, Long>> orgToCFItemNumberToIdByRangeMap =
                        cfItemService.queryRangeNumberToId(Arrays.asList(rangeCFItemNumbers), orgIds, periodId);
                numbersToRangeNumber(orgToCFItemNumberToIdByRangeMap, rangeCFItemNumberStr);
            }
        }
    }

    /**
     * Each org's range result goes into both maps. A number found through a range overwrites the
     * plain-number entry with the same number for that org. The range map keeps, per org, the set
     * of IDs under the original range string. Orgs missing from the result get no entries.
     */
    private void numbersToRangeNumber(Map<Long, Map<String, Long>> orgToCFItemNumberToIdByRangeMap,
                                      String rangeCFItemNumberStr) {
        orgToCFItemNumberToIdByRangeMap.entrySet().stream().forEach(x ->  {
            long orgId = x.getKey();

            Map<String,Long> numberToIdMap = orgToCFItemNumberToIDMap.computeIfAbsent(orgId, y -> new HashMap<>(8));
            numberToIdMap.putAll(x.getValue());

            Map<String,Set<Long>> rangeNumberStrToIdsMap =
                    orgToRangeCFItemNumberToIdsMap.computeIfAbsent(orgId, y -> new HashMap<>(8));
            Set<Long> cfItemIds = new HashSet<>(x.getValue().values());
            rangeNumberStrToIdsMap.put(rangeCFItemNumberStr, cfItemIds);
        });
    }

    private void initAllCFItemFlexsAndDC(Set<Long> cfItemIds) {
        Map<Long,Set<Long>> cfItemIdToAsssitTypeIdMap = new HashMap<>(8);
        Set<Long> allAssistTypeIds = new HashSet<>(8);
        // Items missing from the loaded map get no direction and no flex entry.
        Map<Long, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper.load(cfItemIds.toArray(new Long[cfItemIds.size()]));
        cashFlowItemVOMap.entrySet().forEach(x -> {
            CashFlowItemVO cashFlowItemVO = x.getValue();
            long cfItemId = cashFlowItemVO.getId();
            cfItemIdToDcMap.put(cfItemId, cashFlowItemVO.getDirection());

            Set<Long> assistTypeIds = cashFlowItemVO.getAssistEntryVOS().stream()
                    .map(entry -> entry.getAssistTypeId()).collect(Collectors.toSet());
            cfItemIdToAsssitTypeIdMap.put(cfItemId, assistTypeIds);
            allAssistTypeIds.addAll(assistTypeIds);
        });

        Map<Long,String> assitTypeIdToFlexMap = queryAssistType(allAssistTypeIds);

        // An item with no assist entries still gets an empty flex set.
        cfItemIdToAsssitTypeIdMap.entrySet().stream().forEach(x -> {
            Long cfItemId = x.getKey();
            Set<Long> assistTypeIds = x.getValue();
            Set<String> flexSet = cfItemIdToFlexsMap.computeIfAbsent(cfItemId, flexs -> new HashSet<>(4));
            // An assist type ID with no row in the lookup maps to null through get, and that null
            // is added to the set as it is.
            flexSet.addAll(assistTypeIds.stream().map(id -> assitTypeIdToFlexMap.get(id)).collect(Collectors.toSet()));
        });
    }

    private Map<Long,String> queryAssistType(Set<Long> assistTypeIds) {
        // Reads id and flexfield of the bd_asstacttype records whose id is in the given set.
        Map<Object, DynamicObject> assistMap = BusinessDataServiceHelper.loadFromCache(
                "bd_asstacttype", "id, flexfield",
                new QFilter[]{new QFilter("id", "in", assistTypeIds)}
        );
        if (assistMap == null) {
            return new HashMap<>(0);
        }
        return assistMap.entrySet().stream().map(x -> x.getValue()).collect(//
                Collectors.toMap(x -> x.getLong("id"), x -> x.getString("flexfield")));
    }

    private Set<Long> getFormulasOrgId(Set<AcctCFFloatFormulaParam> formulas, Map<String, Long> orgNumberToIdMap) {
        // An org number not found in the map becomes 0L, so every unknown org collapses into the
        // single ID 0, which is still passed to the lookups. Example: formulas for org "A" mapped
        // to 100 and an unmapped org "X" yield {100, 0}.
        Set<Long> orgSet = formulas.stream()//
                .map(x -> orgNumberToIdMap.get(x.getOrgNumber()) == null ? 0L : orgNumberToIdMap.get(x.getOrgNumber()))//
                .collect(Collectors.toSet());
        return orgSet;
    }
}
