/*
 * Runs a query function with every entries.* term taken out of the wrapper's temporary order-by,
 * then sorts the returned data set in memory by the full original order whenever a term was
 * removed. A null wrapper, a QueryEntityType, the list export task or a disabled parameter runs
 * the function unchanged.
 */
package kd.fi.gl.formplugin.voucher.list.query.impl;

import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.list.query.QueryBuilderWrapper;

public class WithoutEntryOrderQuery {

	private static final String COMMA = ",";
	private static final String ENTRY_PREF = "entries.";


	public static DataSet query(QueryBuilderWrapper queryBuilder, Function<QueryBuilderWrapper,DataSet> queryFunc){

	// A null wrapper is passed to the function as is.
	if (queryBuilder == null || queryBuilder.getQueryBuilder().getEntityType() instanceof QueryEntityType) {
		return queryFunc.apply(queryBuilder);
	}

	boolean isExportMode = OperationContext.get() != null
			&& "kd.bos.mvc.export.ExportListTask".equals(OperationContext.get().getFormName());
	if(isExportMode){
		return queryFunc.apply(queryBuilder);
    }

	boolean flag = GLBillParamEnum.VOUCHER_QUERY_WITHOUT_ENTRY_ORDER_ENABLE.getBooleanValue();
	if(!flag){
		return queryFunc.apply(queryBuilder);
    }

		// The wrapper keeps the stripped order after this call returns.
		String orderBys = queryBuilder.getTempOrderBys();
		String withoutEntryOrderBys = removeEntryOrderBys(orderBys);
		queryBuilder.setTempOrderBys(withoutEntryOrderBys);
		DataSet dataSet = queryFunc.apply(queryBuilder);
		// A length change means at least one entry term was dropped; e.g. "billno
		// desc,entries.seq" goes to the query as "billno desc" and is then sorted in memory by
		// both terms.
		if (StringUtils.isNotBlank(orderBys) && withoutEntryOrderBys.length() != orderBys.length()) {
			dataSet = dataSet.orderBy(orderBys.split(COMMA));

		}
		return dataSet;
	}

	protected static String removeEntryOrderBys(String orderBys) {
		StringBuilder withoutEntryOrderBys = new StringBuilder();

		// Blank input, null included, is returned as given.
		if (StringUtils.isBlank(orderBys)) {
			return orderBys;
		}
		// order by字段
		String[] orderByArray = orderBys.split(COMMA);
		for (String s : orderByArray) {
			// The prefix test trims each term, but kept terms are appended with their original
			// spacing; if every term is an entry term the result is an empty string.
			if (!s.trim().startsWith(ENTRY_PREF)) {
				if (withoutEntryOrderBys.length() > 0) {
					withoutEntryOrderBys.append(COMMA);
				}
				withoutEntryOrderBys.append(s);
			}
		}
		return withoutEntryOrderBys.toString();
	}

}
