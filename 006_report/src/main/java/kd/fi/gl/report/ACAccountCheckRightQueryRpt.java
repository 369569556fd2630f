/*
 * Detail-and-total report plugin that passes an ACAccountCheckDetailQuery and an
 * ACAccountTotalQuery to TotalCalculateReportPlugin and adds columns around the inherited ones.
 * query lazily creates a MulOrgQPRpt, and getColumns passes that object to the dynamic-dimension
 * column helper.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.acaccountcheck.ACAccountCheckDetailQuery;
import kd.fi.gl.report.acaccountcheck.ACAccountTotalQuery;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.report.subsidiary.TotalCalculateReportPlugin;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ACAccountCheckRightQueryRpt extends
		TotalCalculateReportPlugin<Object> {
	
	private MulOrgQPRpt qpRpt;
	public ACAccountCheckRightQueryRpt() {
		super(new ACAccountCheckDetailQuery(), new ACAccountTotalQuery());
	}

	@Override
	protected boolean needCalculateTotalWithDetailAfterDetailQuery(
			DetailQuery<Object> detailQuery) {
		// During export, totals are always recomputed from the detail rows; otherwise the
		// inherited rule decides.
		return SubsiDiaryHelper.isExport(getQueryParam().getFilter())
				|| super.needCalculateTotalWithDetailAfterDetailQuery(detailQuery);
	}

	@Override
	@SdkDeprecated
	public DataSet query(ReportQueryParam queryParam, Object selectedObj)
			throws Throwable {
		// Built once from the first query's filter and reused by later queries and by getColumns.
		if(qpRpt == null) {
			qpRpt = new MulOrgQPRpt(queryParam.getFilter(), "gl_reciprocal_acct_report");
		}
		
		return super.query(queryParam, selectedObj);
	}
	
	@Override
	public List<AbstractReportColumn> getColumns(
			List<AbstractReportColumn> columns) throws Throwable {
		super.getColumns(columns);
		
		FilterInfo filterInfo = getQueryParam().getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("exportexcel");
		
		//添加核算维度字段
		CommonAssistUtil.createComAssistColumns(columns, qpRpt);
		
		// Only an export request (the "exportexcel" filter item is present) gets the
		// accountancy-type columns placed in front.
		if(itemInfo != null){
			return addLeftColumn(columns, filterInfo);
		}
		
		return columns;
	}
	
	private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo){
		List<AbstractReportColumn> leftColumns = new ArrayList<>();
		// The new list starts with the accountancy-type columns, followed by the existing columns
		// in their original order.
		SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
		leftColumns.addAll(columns);
		return leftColumns;
	}

}
