/*
 * Runs a report in two passes. First, every row from each data source, in the order the sources
 * were added, goes to each collector that registered the row's type. Then each collector's summary
 * rows are passed to its post collectors and gathered. The gathered rows are sorted by the
 * handler's comparator, passed through fireFinished, and turned into a DataSet from the handler's
 * result fields. setCollectors must be called before run so the type lookup is filled.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.report.subsidiary.v2.core.collector.IReportCollector;
import kd.fi.gl.report.subsidiary.v2.core.ds.IDataSource;
import kd.fi.gl.report.subsidiary.v2.core.handler.IReportQueryHandler;
import kd.fi.gl.report.subsidiary.v2.core.model.IRptRow;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;

public class ReportQueryEngine<ROW extends IRptRow> {

	private final IReportQueryHandler<ROW> queryHandler;


	public ReportQueryEngine(IReportQueryHandler<ROW> queryHandler) {
		this.queryHandler = queryHandler;
	}

	private List<IReportCollector<ROW>> collectors = new ArrayList<>();
	private final HashMultimap<IReportCollector<ROW>,RowType> sourceRowTypesMap = HashMultimap.create(4,4);

	public final void setCollectors(List<IReportCollector<ROW>> collectors) {
	    for (IReportCollector<ROW> collector : collectors) {
            // putAll adds to the multimap, so a second call keeps the types that were registered
            // earlier.
            sourceRowTypesMap.putAll(collector,collector.getSourceTypes());
        }
		this.collectors = collectors;
	}

	List<IDataSource<ROW>> dataSources = new ArrayList<>();
	public void addDataSource(IDataSource<ROW> dataSource) {
		dataSources.add(dataSource);
	}

	public Tuple<DataSet, Integer> run() {

		List<ROW> result = new LinkedList<>();
		for (IDataSource<ROW> dataSource : dataSources) {
			for (ROW row : dataSource.getData()) {
				collectors.stream()
                        .filter(collector-> needSum(collector,row.getRowType()))
                        .forEach(collector -> collector.collectSourceRow(row));
			}
		}
		for (IReportCollector<ROW> collector : collectors) {
			List<ROW> summaryRows = collector.getSummaryRows();

			collector.getPostCollectors().forEach(postC -> summaryRows.forEach(postC::collectSummaryRow));

			result.addAll(summaryRows);
		}

		result.sort(queryHandler.getRowComparator());

		result = queryHandler.fireFinished(result);

		List<ResultField<ROW>> fields = queryHandler.getResultFields();

		DataSet dsSource = ResultField.toDataSet(fields, result);

		// The count is the list size after fireFinished, which is the number of rows fed into the
		// DataSet.
		return new Tuple<>(dsSource, result.size());
	}

    /**
     * A collector that was never registered gets an empty set from the multimap and so receives no
     * rows.
     */
    private boolean needSum(IReportCollector<ROW> collector, RowType rowType) {
	    return sourceRowTypesMap.get(collector).contains(rowType);
    }
}
