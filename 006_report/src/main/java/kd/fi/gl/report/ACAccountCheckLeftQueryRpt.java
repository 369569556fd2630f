/*
 * Queries the balance table for the accounting-dimension value combinations that match the report
 * filter, and keeps only rows where at least one returned column is nonzero. query stores the
 * filter in a field, runs queryLeftHgIDsFast, and then builds the nonzero filter from whatever
 * columns that dataset has. getColumns reads the stored filter, so it sees the filter only after
 * query has run. queryBatchBy returns an empty one-column dataset.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.util.ACAccountCheckHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

public class ACAccountCheckLeftQueryRpt extends AbstractReportListDataPlugin {
	private static final Log LOG = LogFactory.getLog(ACAccountCheckLeftQueryRpt.class);
	
	/**
	 * Set only inside query; getColumns hands it to the column helper, so columns built before any
	 * query get a null filter.
	 */
	private FilterInfo filterInfo;

	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		DataSet dataSet = null;
		try {
			filterInfo = param.getFilter();
			PerformanceWatch watch = new PerformanceWatch(ACAccountCheckLeftQueryRpt.class,
					"ACAccountCheckLeftQueryRpt_query", false);
			watch.start("=====queryLeftHgIDsFast==");
			dataSet = queryLeftHgIDsFast(param);
			List<String> dataSetCols = GLUtil.getDataSetCols(dataSet);
			StringBuilder colFilter = new StringBuilder();
			int colSize = dataSetCols.size();
			// For result columns a and b this builds "a !=0  or b !=0 ", so a row is dropped only
			// when every column is zero.
			for (int i = 0; i < colSize; i++) {
				colFilter.append(dataSetCols.get(i)).append(" !=0 ");
				if (i != colSize - 1) {
					colFilter.append(" or ");
				}
			}
			watch.stop();
			String show = watch.show();
			LOG.info("======ACAccountCheckLeftQueryRpt_watchShorw:{}======", show);
			return dataSet.filter(colFilter.toString());
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new KDBizException(e, BosErrorCode.systemError);
		}
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		// The batch dataset has the single boolean column "totalRow" and no rows are appended to
		// it.
		RowMeta rowMeta = new RowMeta(new Field[] { new Field("totalRow", DataType.BooleanType) });
		DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
		return batchByDSBuilder.build();
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		// The helper appends accountancy-type columns using the filter captured by the last query
		// call.
		ACAccountCheckHelper.createAccountancyTypeColumns(null == columns ? new ArrayList<>() : columns, filterInfo);
		return columns;
	}

	/**
	 *  按组织、账簿类型、科目表、期间、币别及科目过滤，查询余额表中的核算维度数据
	 */
	private DataSet queryLeftHgIDsFast(ReportQueryParam param) {
		FilterInfo filter = param.getFilter();
		long org = filter.getLong("org");
		List<QFilter> queryFilters = new ArrayList<>(8);
		queryFilters.add(new QFilter("org", "=", org));
		queryFilters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
		queryFilters.add(new QFilter("accounttable", "=", filter.getLong("accounttable")));
		// Uses "<=" so balance rows from every period up to and including the end period are
		// included.
		queryFilters.add(new QFilter("period", "<=", filter.getLong("endperiod")));
		String currencyId = filter.getString("currency");
		// "allcurrency" and "basecurrency" add no currency condition; any other value must parse
		// as a Long, and a NumberFormatException surfaces through query's catch.
		if (!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId)) {
			queryFilters.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
		}

		// Account ids chosen in the filter are translated to their master ids, because the balance
		// filter below compares the account field with master ids.
		QFilter idF = new QFilter("id", "in", SubsiDiaryHelper.getAcctIDs(filter));
		// 查询出会计科目的主数据id
		Set<Long> acctMasterIDs = QueryServiceHelper
				.query("bd_accountview", "masterid", idF.toArray()).stream()
				.map(accountDyo -> accountDyo.getLong("masterid")).collect(Collectors.toSet());
		queryFilters.add(new QFilter("account", "in", acctMasterIDs));

		// Row limit for the ORM query, read from a bill parameter with 10000 as the default.
		int groupSizeLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.report.acaccountcheck.groupsizelimit", 10000);
		FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", param,
				OrmJoinType.FORCE_INNER, true);
		List<String> selectList = flexDynamicOrmVO.getSelectFields();

		// Each select entry's first space-separated token is its field, so an entry like "f1 a1"
		// becomes "f1 desc", and the fields are joined by commas in select order.
		String orderby = selectList.stream().map(s -> s.split(" ")[0])
				.map(assval -> assval + " desc").collect(Collectors.joining(", "));
		ORM orm = ORM.create();
		// Registers the dynamically built main entity type so the ORM can resolve the flex fields
		// named in the select list and filters.
		orm.setDataEntityType("gl_balance", flexDynamicOrmVO.getMainEntityType());
		// Flex-field filters from the builder are added after the fixed org, book, period,
		// currency and account conditions.
		queryFilters.addAll(flexDynamicOrmVO.getFilters());
		return orm.queryDataSet(ACAccountCheckLeftQueryRpt.class.getName(), "gl_balance",
				String.join(",", selectList), queryFilters.toArray(new QFilter[0]), orderby, groupSizeLimit,
				WithDistinctable.get());
	}

}
