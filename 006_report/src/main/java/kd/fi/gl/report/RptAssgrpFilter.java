/*
 * Finds assist-group ids whose stored dimension values satisfy per-dimension filters, returning
 * assisthg and assval columns. queryAssistSet narrows the account dimension's values by its
 * filter, puts that dimension first and passes the list to getAssgrpIds. getAssgrpIds self-joins
 * one assist-table alias per dimension on the group id, so a group must match all of them.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.flex.FlexItem;

public class RptAssgrpFilter {

	private static final String TYPE_TXT = "type_txt";
	private static final String TYPE_BASE_STRING = "type_base_str";
	private static final String TYPE_BASE_LONG = "type_base_long";

	/**
	 * 根据核算维度查询对应核算组id集合，输出字段{assisthg,assval}
	 */
	public static DataSet getAssgrpIds(List<ThreeTuple<String, String, Set<Object>>> flexFieldAndValues) {
		// Drops valueless entries from the caller's own list; if none remain, the builder stays
		// empty and the fallback below runs.
		flexFieldAndValues.removeIf(e -> CollectionUtils.isEmpty(e.item3));
		SqlBuilder sqlBuilder = new SqlBuilder();
		for (int i = 0; i < flexFieldAndValues.size(); i++) {
			// Text dimensions read the text table, and any other type reads the base-data table.
			String assistTable = flexFieldAndValues.get(i).item2.equals(TYPE_TXT) ? "t_gl_assist_txt" : "t_gl_assist_bd ";
			if (i == 0) {
				sqlBuilder.append(String.format("select distinct b1.fid assisthg, b1.fvalue assval from %s b1 ", assistTable));
			} else {
				sqlBuilder.append(String.format(" inner join %s b%s on b1.fid = b%s.fid ", assistTable, i + 1, i + 1));
			}
		}
		for (int i = 0; i < flexFieldAndValues.size(); i++) {
			if (i == 0) {
				sqlBuilder.append("where ");
			} else {
				sqlBuilder.append("and ");
			}
			// Each alias is tied to its dimension and value set, so the fid joins keep only groups
			// that match every one.
			sqlBuilder.append(String.format("b%s.fflexfield = ?", i + 1), flexFieldAndValues.get(i).item1);
			sqlBuilder.appendIn(String.format("and b%s.fvalue ", i + 1), flexFieldAndValues.get(i).item3.toArray());
		}
		if (!sqlBuilder.isEmpty()) {
			return DB.queryDataSet("RptAssgrpFilter", new DBRoute("fi"), sqlBuilder);
		} else {
			// Keeps the query's two-column shape when there is nothing to query.
			RowMeta rowMeta = new RowMeta(new String[]{"assisthg", "assval"},
					new DataType[]{DataType.LongType, DataType.LongType});
			return Algo.create("RptAssgrpFilter#emptyDS").createDataSetBuilder(rowMeta).build();
		}
	}

	/**
	 *
	 * @param schemeFlexField 科目核算维度
	 * @param assval 核算项目
	 * @param assistMap 过滤条件表核算维度集合
	 */
	public static DataSet queryAssistSet(String schemeFlexField, Set<Long> assval,
										 Map<String, Tuple2<String, Set<Object>>> assistMap) {
		Set<Object> assistValues = assval.stream().map(Object.class::cast).collect(Collectors.toSet());
		Tuple2<String, Set<Object>> schemeAssistVals = assistMap.get(schemeFlexField);
		if (schemeAssistVals != null && !CollectionUtils.isEmpty(schemeAssistVals.t2)) {
			// Example: assval {1,2} with a filter of {2,3} leaves {2}.
			assistValues.retainAll(schemeAssistVals.t2);
			// No overlap means no group can match, so an empty result is returned without a query.
			if (assistValues.isEmpty() && !assval.isEmpty()) {
				return getAssgrpIds(new ArrayList<>());
			}
			schemeAssistVals = new Tuple2<>(schemeAssistVals.t1, assistValues);
		} else {
			String type = new FlexItem(schemeFlexField).isTxtType() ? TYPE_TXT : TYPE_BASE_LONG;
			schemeAssistVals = new Tuple2<>(type, assistValues);
		}

		// This also mutates the caller's map, and it keeps this dimension from being joined twice.
		assistMap.remove(schemeFlexField);
		List<ThreeTuple<String, String, Set<Object>>> entries = assistMap.entrySet().stream()
				.filter(e -> CollectionUtils.isNotEmpty(e.getValue().t2))
				.map(e -> new ThreeTuple<>(e.getKey(), e.getValue().t1, e.getValue().t2))
				.collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(schemeAssistVals.t2)) {
			// At index 0 it becomes alias b1, so the output assval holds this dimension's value.
			entries.add(0, new ThreeTuple<>(schemeFlexField, schemeAssistVals.t1, schemeAssistVals.t2));
		}
		return getAssgrpIds(entries);
	}

}
