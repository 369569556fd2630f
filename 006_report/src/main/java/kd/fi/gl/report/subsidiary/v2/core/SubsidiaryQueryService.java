/*
 * Runs the subsidiary ledger query for one batch row. It opens a context for the batch, then
 * builds a ReportQueryEngine with a query handler, collectors and data sources chosen by the batch
 * type. It runs the engine and returns the resulting data set. The context is closed when
 * doSingleBatchQuery returns, so everything that reads it must do so inside run.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiBatchRow;
import kd.fi.gl.report.subsidiary.v2.core.collector.impl.SubsidiaryBeginCollector;
import kd.fi.gl.report.subsidiary.v2.core.collector.impl.SubsidiaryLeafCollector;
import kd.fi.gl.report.subsidiary.v2.core.collector.impl.SubsidiaryPeriodCollector;
import kd.fi.gl.report.subsidiary.v2.core.collector.impl.SubsidiaryPeriodTotalCollector;
import kd.fi.gl.report.subsidiary.v2.core.collector.impl.SubsidiaryYearCollector;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryBalanceDS;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryPeriodTotalDS;
import kd.fi.gl.report.subsidiary.v2.core.ds.impl.SubsidiaryVoucherDS;
import kd.fi.gl.report.subsidiary.v2.core.handler.impl.SubsidiaryQueryHandler;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

public class SubsidiaryQueryService implements IQueryService<SubsiBatchRow> {

    private static DataSet doSingleBatchQuery(SubsiBatchRow batchRow, ReportQueryParam reportQueryParam) {
        try (SubsidiaryQueryContext context = SubsidiaryQueryContext.open(batchRow, reportQueryParam)) {
            ReportQueryEngine<SubsidiaryRow> queryEngine = new ReportQueryEngine<>(new SubsidiaryQueryHandler());

            // An ordinary batch reads balances and vouchers. The year, begin and period-total
            // collector instances are both post collectors of the period collector and collectors
            // of the engine.
            if (!batchRow.isTotalBatch()) {
                SubsidiaryLeafCollector leafCollector = new SubsidiaryLeafCollector();
                SubsidiaryYearCollector yearCollector = new SubsidiaryYearCollector();
                SubsidiaryBeginCollector beginCollector = new SubsidiaryBeginCollector();
                SubsidiaryPeriodTotalCollector totalCollector = new SubsidiaryPeriodTotalCollector();
                SubsidiaryPeriodCollector periodCollector = new SubsidiaryPeriodCollector();
                periodCollector.setPostCollectors(Arrays.asList(yearCollector, beginCollector, totalCollector));
                queryEngine.setCollectors(Arrays.asList(leafCollector, periodCollector,
                        yearCollector, beginCollector, totalCollector));

                queryEngine.addDataSource(new SubsidiaryBalanceDS());
                queryEngine.addDataSource(new SubsidiaryVoucherDS());
            } else {
                // A total batch uses only a period-total collector over the period-total data
                // source.
                queryEngine.setCollectors(Collections.singletonList(new SubsidiaryPeriodTotalCollector()));

                queryEngine.addDataSource(new SubsidiaryPeriodTotalDS());
            }

            Tuple<DataSet, Integer> res2DetailSize = queryEngine.run();

            // The second tuple item, the detail size, is discarded.
            return res2DetailSize.item1;
        }
    }

    @Override
    public DataSet queryByBatch(SubsiBatchRow batchRow, ReportQueryParam queryParam, Object selectObj) {
        // selectObj is not used.
        return doSingleBatchQuery(batchRow, queryParam);
    }
}
