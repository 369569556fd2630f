/*
 * Turns each balance row read by AccBalBalSelector into one or more output arrays and hands them
 * to the collector; the arrays are laid out by the query's AccBalOutPutIndex. The constructor
 * copies these values from the query parameters: the period range, the selected periods, the org
 * rates and the org start periods. output then either spreads one row over each selected period or
 * builds one row for the whole range. outputData reads column positions from the selector and
 * writes to positions from the output index, so the two sets of index arrays must line up pair by
 * pair.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.RateBean;

public class AccBalBalFunction implements OutPutFunction{

	private AccBalBalSelector selector;
	private AccBalOutPutIndex outPutIndex;
	private Map<Long, RateBean> orgRateMap;
	
	/**
	 * Keyed by the id in the row's org column. Every org that appears in the rows needs an entry,
	 * because the value is unboxed to a long.
	 */
	private Map<Long, Long> orgStartPeriodMap;

	private long startPeriod;
	private long endPeriod;
	private Set<Long> periods;

	private boolean isShowPeriod;

	public AccBalBalFunction(AccBalBalSelector accBalSelector) {
		AccBalReportQuery accBalQuery = accBalSelector.getReportQuery();
		this.selector = accBalSelector;
		this.outPutIndex = accBalQuery.getOutPutIndex();
		MulOrgQPRpt qpRpt = accBalQuery.getQueryParam();
		this.startPeriod = qpRpt.getStartPeriod();
		this.endPeriod = qpRpt.getEndPeriod();
		this.orgRateMap = qpRpt.getOrgRateMap();
		this.periods = qpRpt.getPeriods();
		
		this.isShowPeriod = qpRpt.isShowPeriod();
		orgStartPeriodMap = qpRpt.getOrgStartPeriodMap();
	}

	@Override
	public void output(Row row, ICollector collector) {
		
		// Example: with selected periods 5, 6 and 7 and a row whose period is 6, this gives two
		// output rows, one for 6 and one for 7, each built as a one-period window.
		if (isShowPeriod) {
			long period = row.getLong(selector.getPeriodIndex());
			List<Object[]> results = new ArrayList<>(periods.size());
			for (Long selectPeriod : periods) {
				if (selectPeriod >= period) {
					Object[] result = outputData(row, selectPeriod, selectPeriod);
					// Overwrites the period slot so that each spread-out row carries the selected
					// period rather than the row's own period.
					result[selector.getPeriodIndex()] = selectPeriod;
					results.add(result);
				}
			}
			for(Object[] obj : results) {
				collector.collect(obj);
			}
		}else {
			Object[] result = outputData(row, startPeriod, endPeriod);
			collector.collect(result);
		}
	}
	
	/**
	 * A balance row counts as valid from its period up to, but not including, its endperiod. Each
	 * section below copies a group of amounts only when that span fits the window.
	 */
	private Object[] outputData(Row row, long startPeriod, long endPeriod) {
		Object[] result = new Object[outPutIndex.getFieldCount()];
		int[] opGrpIndexes = outPutIndex.getGroupIndexes();
		int[] ipGrpIndexes = selector.getGroupIndexes();
		for(int i = 0; i < opGrpIndexes.length; i++) {
			result[opGrpIndexes[i]] = row.get(ipGrpIndexes[i]);
		}

		long period = row.getLong(selector.getPeriodIndex());
		long ePeriod = row.getLong(selector.getEndPeriodIndex());

		int[] beginIndexes = selector.getBeginIndexes();
		int[] debitIndexes = selector.getDebitIndexes();
		int[] creditIndexes = selector.getCreditIndexes();
		int[] endIndexes = selector.getEndIndexes();
		int[] yearDebitIndexes = selector.getYearDebitIndexes();
		int[] yearCreditIndexes = selector.getYearCreditIndexes();

		//复制期初
		int[] opBeginDebitIndexes = outPutIndex.getBeginDebitIndexes();
		// Example with window 3 to 5: a row with period 3 gives its begin amounts; a row with
		// period 1 and endperiod 4 gives its end amounts as the begin; a row with period 1 and
		// endperiod 3 gives no begin.
		long orgStartPeriod = orgStartPeriodMap.get(row.getLong(selector.getOrgIndex()));
		// 1, 当期 = 开始期间，宽泛条件，和开账期间无关，不管账簿后期如何开，都能拿到初始数据
		// 2, 开账期间在查询期间范围内，且当期 = 开账期间
		// 3, 往期因子，和开账期间没关系，期初取自结束期间晚于开始期间的往期余额的期末
		if (period == startPeriod
				|| (orgStartPeriod >= startPeriod && orgStartPeriod <= endPeriod && period == orgStartPeriod)) {
			// 拿期初原币值
			copyValue(result, row, opBeginDebitIndexes, beginIndexes);
		} else if (period < startPeriod && ePeriod > startPeriod) {

			/**
			 * 期初来自往期余额的期末
			 */
			copyValue(result, row, opBeginDebitIndexes, endIndexes);
		}

		//复制本期
		int[] opDebitIndexes = outPutIndex.getDebitIndexes();
		int[] opCreditIndexes = outPutIndex.getCreditIndexes();
		// Rows that start before the window add nothing here; their amounts reach the result only
		// as begin balance.
		if(period >= startPeriod) {
			copyValue(result, row, opDebitIndexes, debitIndexes);
			copyValue(result, row, opCreditIndexes, creditIndexes);
		}

		//复制累计
		int[] opYearDebitIndexes = outPutIndex.getYearDebitIndexes();
		int[] opYearCreditIndexes = outPutIndex.getYearCreditIndexes();
		// Year totals come only from a row still valid after endPeriod whose period lies above
		// endPeriod rounded down to a multiple of YEAR_PERIOD_L.
		if (ePeriod > endPeriod && period <= endPeriod && period > (((endPeriod / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L))) {
			copyValue(result, row, opYearDebitIndexes, yearDebitIndexes);
			copyValue(result, row, opYearCreditIndexes, yearCreditIndexes);
		}
		
		//复制期末
		int[] opEndDebitIndexes = outPutIndex.getEndDebitIndexes();
		if(period <= endPeriod && ePeriod > endPeriod) {
			copyValue(result, row, opEndDebitIndexes, endIndexes);
		}

		int countIndex = outPutIndex.getCountIndex();
		// -1 means the output has no count column. Counts come only from rows that start inside
		// the window.
		if(countIndex != -1) {
			if(period >= startPeriod && period <= endPeriod) {
				result[countIndex] = row.get(selector.getCountIndex());
			}
		}
		
		int[] opYearBDebitIndexes = outPutIndex.getYearBDebitIndexes();
		// Derives the year-begin balance as end minus (year debit minus year credit). For example,
		// end 100, year debit 30 and year credit 10 give 80.
		for(int i = 0; i < opYearBDebitIndexes.length; i++) {
			Object yearDebit = RptUtil.subtract(result[opYearDebitIndexes[i]], result[opYearCreditIndexes[i]]);
			result[opYearBDebitIndexes[i]] = RptUtil.subtract(result[opEndDebitIndexes[i]], yearDebit);
		}
		
		Map<Integer, Integer> rptLocalIndexMap = outPutIndex.getRptLocalIndexMap();
		RptUtil.setRptAmount(row, result, rptLocalIndexMap, orgRateMap, selector.getOrgIndex());
		
		return result;
	}
	
	/**
	 * Pairs the indexes by position. opIndexes sets the length, so ipIndexes must be at least as
	 * long.
	 */
	private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
		for (int i = 0; i < opIndexes.length; i++) {
			result[opIndexes[i]] = row.get(ipIndexes[i]);
		}
	}

}
