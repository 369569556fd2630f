/*
 * Builds the batch list for the account balance report: it resolves the cached multi-org
 * parameter, lets the strategy factory split the work, and always appends one total batch after
 * the strategy's batches.
 */
package kd.fi.gl.report.accbalance.v2.batch;

import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.batchquery.IBatchService;

public class AccBalBatchServiceImpl implements IBatchService<AccBalBatchRow> {

	@Override
	public List<AccBalBatchRow> queryBatches(ReportQueryParam queryParam) {
		MulOrgQPRpt param =
				(MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(queryParam, "gl_rpt_accountbalance", true);
		IAccBalBatchStrategy strategy = AccBalBatchStrategyFactory.getStrategy2(param);
		List<AccBalBatchRow> batches = strategy.getBatches(param);
		// Copied into a LinkedList because a strategy may return an unmodifiable list, such as the
		// singleton list, on which the add below would throw.
		batches = new LinkedList<>(batches);
		AccBalBatchRow totalBatch = new AccBalBatchRow();
		totalBatch.setTotalBatch(true);
		batches.add(totalBatch);
		return batches;
	}
}
