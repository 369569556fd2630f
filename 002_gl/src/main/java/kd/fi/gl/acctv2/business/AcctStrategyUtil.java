/*
 * Prepares formula parameters for matching in two ways: it groups formulas that carry float assist
 * numbers under the single matching service from AcctServiceFactory, with a general variant and a
 * cash-flow variant, and it splits formulas into batches by organization number. The batch size
 * comes from a bill parameter and is capped at the number of distinct organizations. Each batch
 * holds whole organizations, so every formula lands in exactly one batch.
 */
package kd.fi.gl.acctv2.business;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;
import kd.fi.gl.acctv2.service.IMatchAcctCFFormulasService;
import kd.fi.gl.acctv2.service.IMatchFormulasService;

public class AcctStrategyUtil {

    /**
     * Returns the configured size, or 1000 when the parameter is not set, whichever is smaller
     * than the organization count. For example, 2500 organizations with the default give 1000, and
     * 300 organizations give 300.
     */
    private static int orgBatchProcessSize(Set<String> orgSet) {
        int ORG_BATCHPROCESS_SIZE = BillParamUtil.getIntegerValue("83bfebc8000017ac",
                "kd.fi.gl.acctv2.acctfloat.AcctStrategyUtil.orgBatchProcessSize", 1000);

        return orgSet.size() > ORG_BATCHPROCESS_SIZE ? ORG_BATCHPROCESS_SIZE : orgSet.size();
    }

    /**
     * Only one service instance is fetched, so the map holds at most one key. Formulas whose float
     * assist number list is empty are left out, so an input with no such formula yields an empty
     * map.
     */
    public static <T extends AbstractFormulaParam> Map<IMatchFormulasService, Set<T>> acctFloatMatchBuildFormulaMapStyle(Set<T> formulas) {
        IMatchFormulasService collectionTypeFormulaService = AcctServiceFactory.getService(IMatchFormulasService.class);
        // 以所有公式的服务类作为 key，服务类相同的公式聚合在一起
        Map<IMatchFormulasService, Set<T>> matchFromulaMap = new HashMap<>(8);
        for (T formula : formulas) {
            if (formula.getFloatAssistNumberList().size() > 0) {
                Set<T> collectionTypeFormulas = matchFromulaMap.computeIfAbsent(collectionTypeFormulaService, x -> new HashSet<>(32));
                collectionTypeFormulas.add(formula);
            }
        }
        return matchFromulaMap;
    }

    /**
     * 专门用于现金流量的匹配
     */
    public static <T extends AbstractFormulaParam> Map<IMatchAcctCFFormulasService, Set<T>> acctCFFloatMatchBuildFormulaMapStyle(Set<T> formulas) {
        // Uses the same grouping as the general variant but is keyed by the cash-flow matching
        // service. Formulas without float assist numbers are skipped, and the map has at most one
        // entry.
        Map<IMatchAcctCFFormulasService, Set<T>> matchFromulaMap = new HashMap<>(8);
        IMatchAcctCFFormulasService collectionTypeFormulaService = AcctServiceFactory.getService(IMatchAcctCFFormulasService.class);
        // 以所有公式的服务类作为 key，服务类相同的公式聚合在一起
        for (T formula : formulas) {
            if (formula.getFloatAssistNumberList().size() > 0) {
                Set<T> collectionTypeFormulas = matchFromulaMap.computeIfAbsent(collectionTypeFormulaService, x -> new HashSet<>(32));
                collectionTypeFormulas.add(formula);
            }
        }
        return matchFromulaMap;
    }

    /**
     * Returns null, not an empty collection, when the input is empty, so callers must check for
     * null. Otherwise it returns one set per batch of organizations, in no defined order.
     */
    public static <T extends AbstractFormulaParam> Collection<Set<T>> orgBatchProcess(Set<T> formulas) {
        if (CollectionUtils.isEmpty(formulas)) {
            return null;
        }
        Map<String, Set<T>> orgToFormulasMap = new HashMap<>(128);
        Set<String> orgNumberSet = new HashSet<>(32);
        // 把公式按照组织分成不同的set
        formulas.stream().forEach(x -> {
            // A formula with a null org number is grouped under the null key, which both HashMap
            // and HashSet accept.
            String orgNumber = x.getOrgNumber();
            Set<T> formulaSet = orgToFormulasMap.computeIfAbsent(orgNumber, y -> new HashSet<>());
            formulaSet.add(x);
            orgNumberSet.add(x.getOrgNumber());
        });
        // Keeps an empty organization set away from Lists.partition, which rejects the size of
        // zero such a set would produce.
        if (CollectionUtils.isEmpty(orgNumberSet)) {
            return null;
        }
        int orgBatchProcessSize = orgBatchProcessSize(orgNumberSet);

        Set<Set<T>> resultFormulasSet = new HashSet<>(8);
        List<String> orgList = new ArrayList<>(orgNumberSet);
        // Example: 2500 organizations with a batch size of 1000 become three lists of 1000, 1000
        // and 500 organizations. Because each formula belongs to one organization, the batch sets
        // are disjoint and so stay distinct in the HashSet.
        List<List<String>> orgBatchProcessList = Lists.partition(orgList, orgBatchProcessSize);
        for (List<String> batchOrgs : orgBatchProcessList) {
            Set<T> singleFormulas = new HashSet<>(8);
            for (String orgNumber : batchOrgs) {
                // The map lookup never returns null here, because every org number in the list was
                // added by the same loop that filled the map.
                singleFormulas.addAll(orgToFormulasMap.get(orgNumber));
            }
            resultFormulasSet.add(singleFormulas);
        }
        return resultFormulasSet;
    }

}
