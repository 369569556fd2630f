/*
 * Wraps the extractor of a local-currency result column so that, when organisations use different
 * local currencies, only summary rows whose local amounts may be added show a value.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.fi.gl.report.subsidiary.v2.core.ResultField;

public class LocalAmtResultField extends ResultField<BalanceRow>{
	private final boolean singleLocalCrr;
	public LocalAmtResultField(boolean singleLocalCrr, String name, DataType dataType, Function<BalanceRow,Object> extractFunction) {
		super(name,dataType,extractFunction);
		this.singleLocalCrr = singleLocalCrr;
	}
	@Override
	public BiFunction<BalanceRow, Object[], Object> getExtractFunction() {
		return (row, resArr) -> {
			RowType rowType = row.getRowType();
			boolean needSumLocalCurr = rowType == RowType.DETAIL_SUMMARY || (rowType == RowType.ORG_SUMMARY && row.isDetailOrg());
			// 多本位币时，只有明细汇总行和明细组织的组织汇总行取本位币金额，其余行为0
			if (singleLocalCrr || needSumLocalCurr) {
				// With a single local currency every row type uses the wrapped extractor, whatever
				// its row type.
				return super.getExtractFunction().apply(row, resArr);
			}
			return BigDecimal.ZERO;
		};
	}
}
