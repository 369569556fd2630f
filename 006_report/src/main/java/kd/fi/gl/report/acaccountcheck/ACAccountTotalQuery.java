/*
 * Builds the period-total and year-to-date rows that ACAccountCheckDetailQuery cut from the detail
 * result. It reloads the cached opening and adjusted-year rows by the id stored in Context. It
 * then rebuilds the voucher filters with a single period condition, plus a currency condition
 * unless the report is in base currency, and sums the matching voucher entries in one grouped
 * query. The period row copies the year row, takes those sums as its debit and credit, and sets
 * end to opening end plus debit minus credit. The year row adds the sums back and takes the same
 * end. This needs the Context keys from the detail query plus "voucherfilter" and
 * "isbasecurrency".
 */
package kd.fi.gl.report.acaccountcheck;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.subsidiary.TotalQuery;

/**
 * 对账查询分页加载合计行（本期合计、本年累计）
 */
public class ACAccountTotalQuery implements TotalQuery<Object> {

    private static final Log logger = LogFactory.getLog(ACAccountTotalQuery.class);
    
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, Context context) {
        PerformanceWatch watch = new PerformanceWatch(ACAccountTotalQuery.class, "ACAccountTotalQuery_query", false);
        watch.start("SettableArrayRow");
        // The id exists only when the detail query cut off its totals.
        DataSet beginAndYearDS = Algo.getCacheDataSet((String)context.query("beginAndYearCacheID"))
                .toDataSet(Algo.create(this.getClass().getSimpleName() +"#rebuild"), false);
        RowMeta rowMeta = beginAndYearDS.getRowMeta();
        Row beginRow = beginAndYearDS.next();
        // Wrapped as a SettableArrayRow so its amounts can be updated in place.
        SettableArrayRow yearRow = new SettableArrayRow(rowMeta, ((AbstractRow)beginAndYearDS.next()).values(), false);
        SettableArrayRow periodRow = null;
        VoucherSchema schema = VoucherSchema.instance;
        List<QFilter> vchFilterArr = (List<QFilter>) SerializationUtils.deSerializeFromBase64((String)context.query("voucherfilter"));
        Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(queryParam.getFilter(), selectedObj);
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries, OrmJoinType.FORCE_INNER, true);
        // Drops null filters and every filter on the period property, so the condition added next
        // is the only period filter.
        List<QFilter> vchFilters = vchFilterArr.stream().filter(qfilter -> qfilter != null 
                && !qfilter.getProperty().contains(schema.period.toFullName())).collect(Collectors.toList());
        // Limits vouchers to the period of the cached year row, which is the last group's period.
        vchFilters.add(new QFilter("period", "=", yearRow.get(schema.period.toFullName())));
        // The cast unboxes the value, so the key must be present.
        boolean isbasecurrency = (Boolean) context.query("isbasecurrency");
		if (!isbasecurrency) {
			vchFilters.add(new QFilter("entries.currency", "=", yearRow.get("currencycolumn")));
		}
		watch.stop();
		watch.start("getVchSumRow");
		Row vchSum = getVchSumRow(vchFilters, flexDynamicOrmVO.getMainEntityType(), rowMeta);
		watch.stop();
		watch.start("copyFields");
		ACAccountCheckOutPutIndex outPutIndex = new ACAccountCheckOutPutIndex(rowMeta);
		periodRow = new SettableArrayRow(rowMeta);
		// Copying every field keeps the year row's dimension columns. Only the row type,
		// description and amounts are overwritten afterwards.
		System.arraycopy(yearRow.values(), 0, periodRow.values(), 0, rowMeta.getFieldCount());
		periodRow.setValue(outPutIndex.getRowTypeIndex(), "3");
		periodRow.setValue(outPutIndex.getDescIndex(), ResManager.loadKDString("本期合计","GeneralLedgerQueryRpt_1","fi-gl-report",new Object[0]));
		int[] creditIndexes = outPutIndex.getCreditIndexes();
		int[] debitIndexes = outPutIndex.getDebitIndexes();
		int[] endIndexes = outPutIndex.getEndIndexesArr();
		// The same indexes serve source and target, because vchSum was built on this same rowMeta.
		copyFields(vchSum, creditIndexes, periodRow, creditIndexes);
		copyFields(vchSum, debitIndexes, periodRow, debitIndexes);
		// Index i pairs the debit, credit and end of one kind. For example, opening endlocal 1000
		// with debitlocal 300 and creditlocal 100 gives 1200.
		for (int i = 0; i < endIndexes.length; i++) {
            BigDecimal vchSumEnd = (BigDecimal)RptUtil.subtract(periodRow.get(debitIndexes[i]), periodRow.get(creditIndexes[i]));
            periodRow.setValue(endIndexes[i], RptUtil.sum(beginRow.getBigDecimal(endIndexes[i]), vchSumEnd));
        }
        // Restores the voucher sums subtracted by the detail query. For example, 380 plus 120
        // gives 500 again.
        for (int i = 0; i < debitIndexes.length; i++) {
            yearRow.setValue(debitIndexes[i], RptUtil.sum(yearRow.getBigDecimal(debitIndexes[i]), periodRow.getBigDecimal(debitIndexes[i])));
            yearRow.setValue(creditIndexes[i], RptUtil.sum(yearRow.getBigDecimal(creditIndexes[i]), periodRow.getBigDecimal(creditIndexes[i])));
		}
		// The year-to-date end balance equals the period end balance.
		copyFields(periodRow, outPutIndex.getEndIndexesArr(), yearRow, outPutIndex.getEndIndexesArr());
		DataSetBuilder resultBuilder = Algo.create(this.getClass().getSimpleName() +"#resultBuild").createDataSetBuilder(rowMeta);
    	// The period row goes first and the year row second.
    	resultBuilder.append(periodRow);
    	resultBuilder.append(yearRow);
		watch.stop();
		String show = watch.show();
		logger.info("=====ACAccountTotalQuery_query_show:{}=====", show);
		return resultBuilder.build();
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj, DataSet detailDS, Context context) {
        return Algo.create(this.getClass().getName() +"#emptyDs ").createDataSet(Collections.emptyIterator(), detailDS.getRowMeta());
    }
    
    /**
     * Splits entry quantity by direction, with entrydc '-1' as credit and '1' as debit. A groupBy
     * without keys folds all matching entries into one total row.
     */
    private Row getVchSumRow(List<QFilter> vchFilters, MainEntityType mainEntityType, RowMeta rowMeta) {
        VoucherSchema schema = VoucherSchema.instance;
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", mainEntityType);
        DataSet vouchers = orm.queryDataSet(ACAccountTotalQuery.class.getName(), "gl_voucher",
                Prop.toSelectFieldStr(new Prop[]{schema.debitLocal, schema.creditLocal, schema.creditOri, schema.debitOri, schema.qty, schema.dc}),
                vchFilters.toArray(new QFilter[0]), null, -1);
        DataSet vchSum = vouchers
                .addField("case when entries.entrydc='-1' then entries.quantity else 0 end","creditQty")
                .addField("case when entries.entrydc='1' then entries.quantity else 0 end","debitQty")
                .select(new String[] {schema.debitLocal.toFullName(), schema.creditLocal.toFullName(),
                        schema.creditOri.toFullName(), schema.debitOri.toFullName(),"creditQty","debitQty"})
                .groupBy().sum(schema.debitLocal.toFullName()).sum(schema.creditLocal.toFullName())
                .sum(schema.creditOri.toFullName()).sum(schema.debitOri.toFullName()).sum("creditQty").sum("debitQty").finish();
        assert vchSum.hasNext();
        Row vchSumRow = vchSum.next();
        // Built on the report's rowMeta. Sums whose column is absent are skipped, and every other
        // field stays unset.
        SettableArrayRow row = new SettableArrayRow(rowMeta);
        setIfExist(row, rowMeta, "creditlocal", vchSumRow.getBigDecimal(schema.creditLocal.toFullName()));
        setIfExist(row, rowMeta, "creditfor", vchSumRow.getBigDecimal(schema.creditOri.toFullName()));
        setIfExist(row, rowMeta, "creditqty", vchSumRow.getBigDecimal("creditQty"));
        setIfExist(row, rowMeta, "debitlocal", vchSumRow.getBigDecimal(schema.debitLocal.toFullName()));
        setIfExist(row, rowMeta, "debitfor", vchSumRow.getBigDecimal(schema.debitOri.toFullName()));
        setIfExist(row, rowMeta, "debitqty", vchSumRow.getBigDecimal("debitQty"));
        // Both datasets are closed once the single sum row has been read.
        vchSum.close();
        vouchers.close();
        return row;
    }
    
    private void setIfExist(SettableArrayRow row, RowMeta rowMeta, String field, BigDecimal value) {
        int fieldIndex = rowMeta.getFieldIndex(field, false);
        if (fieldIndex != -1) row.setValue(fieldIndex, value);
    }
    
    /**
     * Pairs fields by position, so srcIndexes must be at least as long as dstIndexes.
     */
    private void copyFields(Row src, int[] srcIndexes, SettableArrayRow dst, int[] dstIndexes) {
        for (int i = 0; i < dstIndexes.length; i++) {
            dst.setValue(dstIndexes[i], src.get(srcIndexes[i]));
        }
    }

}
