/*
 * Indexes formulas by flex column and value so a group's flex values can be matched with map
 * lookups instead of testing every formula. Fixed flexes with chosen values, and float flexes
 * expanded to every value of every member, go into flexToValToFormulaMap. Fixed flexes with no
 * chosen values go into flexToAllValFormulaMap. matchFlexValFormula counts hits per formula and
 * keeps the formulas whose count equals the number of flexes they use.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;

/**
 * 提高算法效率,通过核算项对核算值转换为MAP快速寻址方式
 * 获取满足当前核算值的公式列表
 * 
 */
public class FlexToValMatch implements IFlexToValMatch {

	/**
	 * flex -> value -> formulas that accept that value; for float flexes the values are all those
	 * listed for the flex in floatFlexValsMap.
	 */
	Map<String,Map<Object,Set<AcccurrentFormula>>> flexToValToFormulaMap = new HashMap<>(8);
	
	//存在非选定核算值不想过滤,先取道符合核算项的
	Map<String,Set<AcccurrentFormula>> flexToAllValFormulaMap = new HashMap<>(8);
	
	/**
	 * 公式中已经拆分了选定核算值
	 * 1. 取出公式中涉及的核算项 
	 * 2. 根据所有核算项的值存储入以下两种 MAP初始化
	 * 3. 公式中没有勾选某核算项全部核算项的放入flexToValToFormulaMap (放入存在的核算值)
	 * 4. 公式中勾选某核算项全部的放入flexToAllValFormulaMap
	 * @param floatFlexValsMap
	 * @param formulas
	 */
	public FlexToValMatch(Map<String,Map<String,Set<Object>>> floatFlexValsMap, List<AcccurrentFormula> formulas) {
		Map<String,Set<AcccurrentFormula>> floatFlexFormulaMap = new HashMap<String,Set<AcccurrentFormula>>();
		
		//将公式拆分为浮动与固定,固定的直接加入结果集中, 浮动的遍历其值放入集合中
		
		for (AcccurrentFormula formula : formulas) {
			//处理浮动
			List<String> floatFlexList = formula.getFloatFlexList();
			for (String floatFlex : floatFlexList) {
				Set<AcccurrentFormula> floatFormulaSet = floatFlexFormulaMap.computeIfAbsent(floatFlex, x -> new HashSet<AcccurrentFormula>(8));
				floatFormulaSet.add(formula);
			}
			
			//处理非浮动
			Map<String, Set<Object>> nonFloatFormulaAssMap = formula.getNonFloatAssgrpMap();
			for (Entry<String, Set<Object>> entry : nonFloatFormulaAssMap.entrySet()) {
				String nonFloatFlex = entry.getKey();
				Set<Object> objSet = entry.getValue();
				// An empty value set marks a fixed flex where any value is accepted, so the
				// formula is indexed by flex alone.
				if (objSet.isEmpty()) {
					//选中核算项全部
					Set<AcccurrentFormula> allValFormulas = flexToAllValFormulaMap.computeIfAbsent(nonFloatFlex, x -> new HashSet<AcccurrentFormula>(8));
					allValFormulas.add(formula);
					continue;
				}
				Map<Object, Set<AcccurrentFormula>> nonFloatFormulaMap = flexToValToFormulaMap.computeIfAbsent(nonFloatFlex, x -> new HashMap<Object, Set<AcccurrentFormula>>(8));
				for (Object obj : objSet) {
					Set<AcccurrentFormula> floatFormulaSet = nonFloatFormulaMap.computeIfAbsent(obj, x -> new HashSet<AcccurrentFormula>(8));
					floatFormulaSet.add(formula);
				}
			}
		}
		// Each float formula is attached to every value of every number of its flex, so any member
		// value counts as a hit; for example S001 -> {10} and S002 -> {11} register the formula
		// under both 10 and 11.
		for (Entry<String, Set<AcccurrentFormula>> entry : floatFlexFormulaMap.entrySet()) {
			String floatFlex = entry.getKey();
			Set<AcccurrentFormula> floatFormulas = entry.getValue();
			Map<String, Set<Object>> numberToObjsMap = floatFlexValsMap.get(floatFlex);
			Set<Object> floatVals = new HashSet<>(4);
			for (Entry<String, Set<Object>> entryVals : numberToObjsMap.entrySet()) {
				floatVals.addAll(entryVals.getValue());
			}
			//处理所有可能全部选中的项,根据核算项Number->[objVal1,objVal2,...,objValn]
			for(Object obj : floatVals) {
				Map<Object, Set<AcccurrentFormula>> floatFormulaMap = flexToValToFormulaMap.computeIfAbsent(floatFlex, x -> new HashMap<Object, Set<AcccurrentFormula>>(8));
				Set<AcccurrentFormula> floatFormulaSet = floatFormulaMap.computeIfAbsent(obj, x -> new HashSet<AcccurrentFormula>(8));
				floatFormulaSet.addAll(floatFormulas);
			}
		}
	}
	
	/**
	 * 匹配核算项对应公式
	 * @param recordeAssMap ID维度核算项及核算值信息
	 * 遍历记录中的核算项和对应核算值,找到核算项下的公式匹配,取出公式数存在次数=核算项总数的,则存在匹配公式
	 */
	@Override
	public Set<AcccurrentFormula> matchFlexValFormula(Map<String,Object> recordeAssMap) {
		// Every flex in the record adds one hit for each formula indexed under its value and one
		// for each formula that accepts all of its values.
		Map<AcccurrentFormula,Integer> formulaMatchTimes = new HashMap<AcccurrentFormula,Integer>(8);
		
		//遍历核算项和核算值对应公式,统计出现的次数
		//类似数据库join数据寻址方式,直接通过核算项关系过滤出可能存在的公式集合
		for (Entry<String,Object> assMap : recordeAssMap.entrySet()) {
			String flex = assMap.getKey();
			Object val = assMap.getValue();
			
			Map<Object, Set<AcccurrentFormula>> valToFormulasMap = flexToValToFormulaMap.get(flex);
			if (valToFormulasMap != null) {
				Set<AcccurrentFormula> valFormulaSet = valToFormulasMap.get(val);
				if (valFormulaSet != null) {
					for (AcccurrentFormula formula : valFormulaSet) {
						int matchTime = formulaMatchTimes.getOrDefault(formula, 0);
						formulaMatchTimes.put(formula, ++matchTime);
					}
				}
			}
			
			Set<AcccurrentFormula> allValFormulaSet = flexToAllValFormulaMap.get(flex);
			if (allValFormulaSet != null) {
				for (AcccurrentFormula formula : allValFormulaSet) {
					int matchTime = formulaMatchTimes.getOrDefault(formula, 0);
					formulaMatchTimes.put(formula, ++matchTime);
				}
			}
		}
		
		//次数等于核算项总数即匹配
		return formulaMatchTimes.entrySet().stream().filter(e -> e.getKey().getNonFloatAssgrpMap().size()  + e.getKey().getFloatFlexList().size() == e.getValue()).map(e -> e.getKey()).collect(Collectors.toSet());
	}
}
