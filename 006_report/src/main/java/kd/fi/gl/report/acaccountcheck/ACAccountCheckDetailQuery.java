/*
 * Fetches the account-check detail rows through ACAccountCheckRightQueryRptOld and records its
 * display limit and detail size for the getters. When there are more voucher rows than that limit,
 * the report is not being exported and the bill parameter allows it, it cuts off the trailing
 * total rows so they can be loaded page by page. In that case it caches a two-row dataset for
 * ACAccountTotalQuery to read back: the opening row of the last voucher group and the year row
 * minus that group's voucher sums. It registers the cache id, the serialized row meta and a flag
 * in the shared Context.
 */
package kd.fi.gl.report.acaccountcheck;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.report.ACAccountCheckRightQueryRptOld;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.util.GLUtil;

public class ACAccountCheckDetailQuery implements DetailQuery<Object> {
	private Context context;
	/**
	 * Stays -1 until query runs with a non-null selection.
	 */
	private int detailSize = -1;
	private int detailLimit;
	private static final Log logger = LogFactory.getLog(ACAccountCheckDetailQuery.class);

	@Override
	public DataSet query(ReportQueryParam param, Object obj, Context context) {
		this.context = context;
		// A null selection returns an empty dataset without touching detailLimit, detailSize or
		// the totalRowRemoved key.
		return obj != null ? query(param, obj) : GLUtil.getEmptyDS(this.getClass());
	}
	
	private DataSet query(ReportQueryParam param, Object obj) {
	    logger.info("=====ACAccountCheckDetailQuery_qurey_param=====");
		ACAccountCheckRightQueryRptOld rightQueryRpt = new ACAccountCheckRightQueryRptOld(param, obj, context);
		DataSet result = rightQueryRpt.query();
		this.detailLimit = rightQueryRpt.voucherDisplayLimit;
		this.detailSize = rightQueryRpt.getDetailSize();
		//凭证行数大于可显示的行数且不为导出状态（导出时将所有数据都查出来，不分页）时，合计行改为分页加载
        boolean needRemoveTotalRow = detailSize > detailLimit && !rightQueryRpt.isExport() && 
                BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.acaccountcheck.enableasynctotalcal", true);
		// Registered on every non-null query, so a later total load can tell whether totals were
		// cut off.
		context.registerContext("totalRowRemoved", needRemoveTotalRow);
		if(needRemoveTotalRow) {
			int i = 0, lastVchRowIndex = -1, prePeriodRowIndex = -1, lastBeginRowIndex = -1;
			Row curBeginRow = null, vchBeginRow = null, yearRow = null;
			// Row types 1 and 3 mark openings and type 2 marks vouchers. For types
			// [1,2,2,3,4,1,2,3,4], lastVchRowIndex ends at 6 and lastBeginRowIndex at 5, and
			// vchBeginRow is row 5. Iterating a copy leaves result unconsumed.
			for(Row row:result.copy()) {
				if("1".equals(row.getString("rowtype")) 
						|| "3".equals(row.getString("rowtype"))) {
					curBeginRow = row;
					prePeriodRowIndex = i;
				}
				if("2".equals(row.getString("rowtype"))) {
					lastVchRowIndex = i;
					vchBeginRow = curBeginRow;
					lastBeginRowIndex = prePeriodRowIndex;
				}
				i++;
			}
			// In the example, rows 7 and 8 follow the last voucher, and row 8 is the first row of
			// type 4, so it becomes the year row.
			yearRow = result.copy().limit(lastVchRowIndex + 1, Integer.MAX_VALUE).filter("rowtype = 4").next();
			assert yearRow != null;
			//从本年累计行中减去最后一个维度的凭证合计
			String[] groupby = {"currencycolumn"};
			String sumByStr = "debitfor,creditfor,debitlocal,creditlocal";
			DataSchema sumSchema = DataSchema.getDataSchema(groupby,sumByStr.split(","),result.getRowMeta());
			// Takes the voucher rows of the last group only. In the example, starting at row 6
			// leaves just row 6.
			DataSet lastDimensionVchsDS = result.copy().limit(lastBeginRowIndex + 1, Integer.MAX_VALUE).filter("rowtype = 2");
			lastDimensionVchsDS.forEachRemaining(row -> sumSchema.outPutData(((AbstractRow) row).persist().values()));
			Map<GroupKey, Object[]> vchSumGroups = sumSchema.getData();
			// The code takes the sums of the first currency group only.
			assert vchSumGroups.size() == 1;
			Object[] vchSumValues = vchSumGroups.entrySet().iterator().next().getValue();
			Object[] yearValues = ((AbstractRow) yearRow).values();
			// Subtracts in place, so the cached year row excludes the last group's vouchers. For
			// example, debitlocal 500 minus 120 gives 380, and ACAccountTotalQuery later adds the
			// database sum back.
			yearValues = sub(sumSchema.getSumIndex(), yearValues, vchSumValues);
			RowMeta rowMeta = result.getRowMeta();
			DataSetBuilder builder = Algo.create(this.getClass().getSimpleName() + "#resultBuild").createDataSetBuilder(rowMeta);
			// The opening row must go first and the year row second, because ACAccountTotalQuery
			// reads them with next() in that order.
			builder.append(vchBeginRow);
			builder.append(yearValues);
			CacheHint cacheHint = new CacheHint();
			// 28800 seconds keeps the cache for eight hours.
			cacheHint.setTimeout(28800L, TimeUnit.SECONDS);
			context.registerContext("beginAndYearCacheID", builder.build().cache(cacheHint).getCacheId());
			context.registerContext("acarowMeta", SerializationUtils.serializeToBase64(rowMeta));
			// In the example, this keeps rows 0 to 6 and drops the trailing period-total and year
			// rows.
			result = result.limit(0, lastVchRowIndex + 1);
		}
		return result;
	}
	
	@Override
	public int getDetailLimit() {
		return this.detailLimit;
	}
	
	@Override
    public int getDetailDsSize() {
        return this.detailSize;
    }
	
	/**
	 * Mutates and returns oldValue, changing only the listed indexes. For example, old[2]=500 and
	 * new[2]=120 gives 380.
	 */
	public Object[] sub(int[] absIndex, Object[] oldValue, Object[] newValue) {
		for (int index : absIndex) {
			oldValue[index] = RptUtil.subtract(oldValue[index], newValue[index]);
		}
		return oldValue;
	}
}
