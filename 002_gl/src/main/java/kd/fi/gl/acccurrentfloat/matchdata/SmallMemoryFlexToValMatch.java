/*
 * Indexes a list of formulas by flex dimension once, at construction, and then, for each record's
 * flex-to-value map, returns the formulas whose every dimension is satisfied. The constructor
 * fills three lookups: specific values of non-float dimensions, non-float dimensions whose value
 * set is empty (these accept any value), and float dimensions, each paired with a flattened set of
 * allowed values. matchFlexValFormula adds one hit per formula for every lookup that matches a
 * record entry. It keeps a formula only when its hit count equals its non-float dimension count
 * plus its float dimension count.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;

/**
 * @Description flex(辅助核算维度)匹配公式方法类
 * 小的内存实现
 */

public class SmallMemoryFlexToValMatch implements IFlexToValMatch{

    /**
     * Non-float flex, then a concrete value, then the formulas that list that value; a formula
     * appears under every value in its set.
     */
    Map<String, Map<Object, Set<AcccurrentFormula>>> noFloatFlexToValToFormulaMap = new HashMap<>(8);
    /**
     * Float flex to the formulas naming it in their float flex list; the Set keeps each formula
     * once per flex.
     */
    Map<String, Set<AcccurrentFormula>> floatFlexToFormulasMap = new HashMap<>(4);

    /**
     * Built at the end of the constructor from floatFlexValsMap; it is read only by the float step
     * of the match.
     */
    Map<String, Set<Object>> floatFlexToValSetMap;
    /**
     * Non-float flexes whose formula value set is empty, so any record value for that flex counts
     * as a hit.
     */
    Map<String, Set<AcccurrentFormula>> flexToAllValFormulaMap = new HashMap<>(8);

    /**
     * Float values are flattened per flex with the inner keys dropped, e.g. {"f1": {"a": {1,2},
     * "b": {3}}} becomes {"f1": {1,2,3}}.
     */
    public SmallMemoryFlexToValMatch(Map<String, Map<String, Set<Object>>> floatFlexValsMap, List<AcccurrentFormula> formulas){
        // 匹配维度及维度对应的公式
        for(AcccurrentFormula formula :formulas){
            List<String> floatFlexList = formula.getFloatFlexList();
            for(String floatFlex : floatFlexList){
                Set<AcccurrentFormula> floatFormulaSet = floatFlexToFormulasMap.computeIfAbsent(floatFlex, x-> new HashSet<>(8));
                floatFormulaSet.add(formula);
            }

            Map<String, Set<Object>> nonFloatFormulaAssMap = formula.getNonFloatAssgrpMap();
            for(Map.Entry<String, Set<Object>> entry : nonFloatFormulaAssMap.entrySet()){
                String nonFloatFlex = entry.getKey();
                Set<Object> objSet = entry.getValue();
                // An empty value set puts the formula only in the all-value index, so it never
                // enters the per-value map for this flex.
                if(objSet.isEmpty()){ // 匹配全部的
                    Set<AcccurrentFormula> allValFormulas = flexToAllValFormulaMap.computeIfAbsent(nonFloatFlex, x->new HashSet<>(8));
                    allValFormulas.add(formula);
                    continue;
                }

                Map<Object, Set<AcccurrentFormula>> nonFloatFormulaMap = noFloatFlexToValToFormulaMap.computeIfAbsent(nonFloatFlex, x-> new HashMap<>(8));
                for(Object obj: objSet){
                    Set<AcccurrentFormula> floatFormulaSet = nonFloatFormulaMap.computeIfAbsent(obj, x-> new HashSet<>(8));
                    floatFormulaSet.add(formula);
                }
            }
        }

        // 辅助核算维度 对应的 具体到维度值
        floatFlexToValSetMap = floatFlexValsMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
    }

    @Override
    public Set<AcccurrentFormula> matchFlexValFormula(Map<String, Object> recordeAssMap) {
        // Worked case: a formula with non-float {"f1": {10}} and float ["f2"] needs 1 + 1 = 2
        // hits; the record {"f1": 10, "f2": 7}, with 7 in f2's flattened set, gives 2 and is
        // returned, while f2 = 8 gives 1 and is dropped. A formula with no dimensions never gets a
        // count, so it is never returned.
        Map<AcccurrentFormula, Integer> formulaMatchTimes = new HashMap<>(8);
        // 遍历辅助维度
        for(Map.Entry<String, Object> assMap : recordeAssMap.entrySet()){
            String flex = assMap.getKey();
            Object val = assMap.getValue();
            // 匹配自己：利用公式中的非浮动核算维度去匹配
            Map<Object, Set<AcccurrentFormula>> valToFormulasMap = noFloatFlexToValToFormulaMap.get(flex);
            if(valToFormulasMap != null){
                Set<AcccurrentFormula> valFormulaSet = valToFormulasMap.get(val);
                if(valFormulaSet != null){
                    for(AcccurrentFormula formula : valFormulaSet){
                        int matchTime =  formulaMatchTimes.getOrDefault(formula, 0);
                        matchTime++;
                        formulaMatchTimes.put(formula, matchTime);
                    }
                }
            }

            // 匹配浮动核算维度
            Set<Object> floatVals = floatFlexToValSetMap.get(flex);
            // The value only has to appear somewhere in the flattened set; then every formula
            // using this float flex gets a hit, whichever inner key the value came from.
            if(floatVals != null && floatVals.contains(val)){
                Set<AcccurrentFormula> floatFormulaSet = floatFlexToFormulasMap.get(flex);
                if(floatFormulaSet != null){
                    for(AcccurrentFormula formula : floatFormulaSet){
                        int matchTime =  formulaMatchTimes.getOrDefault(formula, 0);
                        matchTime++;
                        formulaMatchTimes.put(formula, matchTime);
                    }
                }
            }

            // 匹配全部
            Set<AcccurrentFormula> allValFormulaSet = flexToAllValFormulaMap.get(flex);
            // Any value, null included, counts for these formulas, because the value is not
            // checked here.
            if(allValFormulaSet != null){
                for(AcccurrentFormula formula : allValFormulaSet){
                    int matchTime =  formulaMatchTimes.getOrDefault(formula, 0);
                    matchTime++;
                    formulaMatchTimes.put(formula, matchTime);
                }
            }
        }

        // 返回全匹配上的公式
        return formulaMatchTimes.entrySet().stream()
                .filter(e -> e.getKey().getNonFloatAssgrpMap().size() + e.getKey().getFloatFlexList().size() == e.getValue())
                .map(e -> e.getKey())
                .collect(Collectors.toSet());

    }
}
