/*
 * Decides how a subsidiary ledger query is split into batches and builds the batch list.
 * getBatchService reads the export flag, the assist values and a counted row total, then picks one
 * of four services: an empty one, a single batch, batches per account, or, when exporting, batches
 * per account and assist value combination. The two multi-batch services order the counted groups
 * and keep them only until their running row count reaches a configured limit. They then turn each
 * kept group into a SubsiBatchRow.
 */
package kd.fi.gl.report.subsidiary.v2.batch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.batchquery.IBatchService;
import kd.fi.gl.report.subsidiary.v2.SelectObjectUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.FlexUtils.AssistFilterEntry;
import kd.fi.gl.util.SubsiDiaryHelper;

public class DefaultBatchFactory extends SubsiDiaryBatchServiceFactory {
	/**
	 * 账户mid列名
	 */
	static final String KEY_ACCOUNT_MID = "account";
	/**
	 * 单账户数据条数列名
	 */
	static final String KEY_COUNT = "count";
	/**
	 * 是否为合计的keyName
	 */
	public static final String KEY_IS_TOTAL = "isTotal";

	@Override
	public IBatchService<SubsiBatchRow> getBatchService(ReportQueryParam queryParam) {
		boolean exportAll = SubsiDiaryHelper.isExportAll(queryParam.getFilter());
		List<AssistFilterEntry> assistValues = SelectObjectUtil.getAssistValues(queryParam);
		// A null assist list, as opposed to an empty one, yields a service whose batches are
		// always an empty list.
		if(assistValues==null){
			// 无核算维度取值时返回空数据集
			return (p -> Collections.emptyList());
		}
		int totalCount = BatchUtil.queryTotalCount(assistValues, queryParam, exportAll);
		boolean existVchCustomFilter = queryParam.getFilter().getCommFilter("gl_voucher") != null;
		boolean hideZeroBalance = queryParam.getFilter().getBoolean("balancezero");
		// Batching is used only when there is no voucher filter, zero balances are not hidden, and
		// the count exceeds the threshold. For example, with a threshold of 10000, 12000 counted
		// rows and neither filter set, the multi-batch path is taken, while exactly 10000 rows
		// stays single.
		boolean needBatch = !existVchCustomFilter && !hideZeroBalance && totalCount > ReportConfiguration.SUBSIDIARY_BATCH_THRESHOLD.getInt();
		if(needBatch) {
			return exportAll ? new MultiBatchByAccountAndAssist() : new MultiBatchByAccount();
		}
		return (new SingleBatchService());
	}

	public static class SingleBatchService implements IBatchService<SubsiBatchRow>{
		@Override
		public List<SubsiBatchRow> queryBatches(ReportQueryParam queryParam) {
			// The single batch carries the full assist filters and no real account or count.
			return Collections.singletonList(SubsiBatchRow.createSingleBatchRow(SelectObjectUtil.getAssistValues(queryParam)));
		}
	}

	public static class MultiBatchByAccount implements IBatchService<SubsiBatchRow> {
		@Override
		public List<SubsiBatchRow> queryBatches(ReportQueryParam queryParam) {
			List<AssistFilterEntry> assistFilters = SelectObjectUtil.getAssistValues(queryParam);
			DataSet batchDs = BatchUtil.queryBatchAndCount(assistFilters, queryParam,
					false);
			batchDs = BatchUtil.order(queryParam, batchDs);
			// 从多到少加交易对象数据
			batchDs = batchDs.filter(new CountLimitFunction(ReportConfiguration.SUBSIDIARY_DISPLAY_LIMIT.getInt()));
			List<SubsiBatchRow> res = new ArrayList<>(32);
			for (Row batch : batchDs) {
				// Each kept group becomes one batch for its account mid, with the full assist
				// filters and the group's row count.
				res.add(SubsiBatchRow.createCommonBatchRow(assistFilters,
						batch.getLong(KEY_ACCOUNT_MID), batch.getInteger(KEY_COUNT)));
			}
			// 总计数据
			res.add(SubsiBatchRow.createTotalBatchRow(assistFilters));
			return res;
		}
	}

	public static class MultiBatchByAccountAndAssist implements IBatchService<SubsiBatchRow> {
		@Override
		public List<SubsiBatchRow> queryBatches(ReportQueryParam queryParam) {
			List<AssistFilterEntry> assistFilters = SelectObjectUtil.getAssistValues(queryParam);
			DataSet batchDs = BatchUtil.queryBatchAndCount(FlexUtils.buildAssistFilterInfo(queryParam), queryParam, true);
			batchDs = BatchUtil.order(queryParam, batchDs);
			// Total rows are inserted before the limit filter, so they pass through the same
			// running count as the other rows.
			batchDs = BatchUtil.insertTotalRow(batchDs);
			// 从多到少加交易对象数据
			batchDs = batchDs.filter(new CountLimitFunction(ReportConfiguration.SUBSIDIARY_EXPORT_LIMIT.getInt()));

			List<SubsiBatchRow> res = new ArrayList<>(32);
			for (Row batch : batchDs) {
				// Each assist filter is narrowed to the one value this group holds in the column
				// named by the filter's property, so the batch covers a single combination.
				List<AssistFilterEntry> curFilters = assistFilters.stream().map(assistFilter -> {
					String flexField = assistFilter.getProperty();
					Object val = batch.get(flexField);
					// A missing value becomes an empty string for manual assist fields and 0L for
					// the others, so each narrowed filter still holds one value.
					if (val == null) {
						val = assistFilter.isManualAssist() ? "" : 0L;
					}
					return new AssistFilterEntry(flexField, Sets.newHashSet(val), assistFilter.getFlexProperty());
				}).collect(Collectors.toList());
				// Rows flagged in the isTotal column become total batches with the narrowed
				// filters, and all other rows become common batches.
				if (batch.getBoolean(KEY_IS_TOTAL)) {
					res.add(SubsiBatchRow.createTotalBatchRow(curFilters));
				} else {
					res.add(SubsiBatchRow.createCommonBatchRow(curFilters,
							batch.getLong(KEY_ACCOUNT_MID), batch.getInteger(KEY_COUNT)));
				}
			}
			return res;
		}
	}

	/**
	 * Keeps rows while the running sum of their count column is below the limit, so the row that
	 * crosses the limit is still kept. With limit 100 and counts 60, 50, 30: 60 is kept (sum 60),
	 * 50 is kept (sum 110), and 30 is dropped. The sum is instance state, which is why each query
	 * builds a new function.
	 */
	static final class CountLimitFunction extends FilterFunction {

		private static final long serialVersionUID = -465716302293101205L;
		private final int limit;
		private int sum = 0;
		CountLimitFunction(int limit) {
			this.limit = limit;
		}
		@Override
		public boolean test(Row row) {
			if (sum < limit) {
				sum += row.getInteger(KEY_COUNT);
				return true;
			} else {
				return false;
			}
		}
	}
}
