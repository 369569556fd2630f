/*
 * Builds the grand-total row for the subsidiary ledger in one of two ways. The four-argument query
 * serves a separate total batch: it re-runs the voucher query from serialized filters held in the
 * shared Context, sums local debit and credit, adds the summed beginning balances from a cached
 * data set, and fills one row laid out like the cached detail row meta. The five-argument query
 * works from an already built detail data set. It sums the rowtype 3 rows, nets one ending balance
 * per balance group, and pads the result into the detail layout through gainSumSetHelper. Both
 * mark the row rowtype "5" and split the signed ending balance into an absolute endlocal and a dc
 * sign.
 */
package kd.fi.gl.report.subsidiary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class SubsidiaryTotalQuery  implements TotalQuery<Map<String, HashSet<Object>>>
{
    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj,Context context) {
        // A null selection yields an empty data set instead of a total row.
        if(selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }

        // The voucher filters travel through the Context as a serialized string, so this batch
        // rebuilds the same voucher condition.
        QFilter[] vchFilters = GLUtil.deserializeQFilter(context.query(SubsidiarySchema.schema.Key_vchFilterStr));

        VoucherSchema schema = VoucherSchema.instance;

        // The voucher query runs under the business time-limit service and selects only local
        // credit, local debit and assgrp.
        DataSet voucher = BusinessLimitService
                .voucherQueryWithTimeOut(() -> VoucherQueryUtils.queryDataSet(Prop.toSelectFieldStr(schema.creditLocal,
                        schema.debitLocal,schema.assgrp), vchFilters, null, -1));

        BigDecimal creditSum = BigDecimal.ZERO;
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal endSum = BigDecimal.ZERO;

        // groupBy with no keys collapses all lines into a single sum row; when no vouchers match
        // there is no row, and both sums stay zero.
        DataSet voucherSum = voucher.select(schema.creditLocal.toFullName(), schema.debitLocal.toFullName()).groupBy().sum(schema.creditLocal.toFullName())
                .sum(schema.debitLocal.toFullName()).finish();

        if(voucherSum.hasNext()) {
            Row row = voucherSum.next();
            creditSum = row.getBigDecimal(schema.creditLocal.toFullName());
            debitSum = row.getBigDecimal(schema.debitLocal.toFullName());
        }

        // The beginning balances are read back from the algo cache by the id stored in the
        // Context, materialized into a new data set, and summed on endlocal.
        String beginBalanceCacheID = context.query(SubsidiarySchema.schema.Key_beginBalanceCacheID);
        DataSet beginBalanceSum = Algo.getCacheDataSet(beginBalanceCacheID)
                .toDataSet(Algo.create(getClass().getName() + "#beginBalance"), true)
                .select("endlocal").groupBy().sum("endlocal").finish();
        
        if(beginBalanceSum.hasNext()) {
            endSum = beginBalanceSum.next().getBigDecimal("endlocal");
        }

        // Signed ending balance = beginning + debit − credit; for example 100 + 30 − 50 = 80, and
        // 10 + 0 − 30 = −20.
        endSum = endSum.add(debitSum.subtract(creditSum));

        // The total batch registers this RowMeta from the cached detail layout, so the total row
        // has exactly the detail columns; fields not set below stay null.
        RowMeta rowMeta = context.query(TotalCalculateReportPlugin.Key_detailRowMeta);

        Object[] totalRow = new Object[rowMeta.getFields().length];
        totalRow[rowMeta.getFieldIndex("rowtype")] = "5";
        totalRow[rowMeta.getFieldIndex("desc")] = ResManager
                .loadKDString("本期总合计", "TotalCalculateReportPlugin_1", GLApp.instance.reportModule());
        // The sign goes into dc as "-1", "0" or "1" from compareTo, and endlocal holds the
        // absolute value: −20 gives dc "-1" and endlocal 20.
        totalRow[rowMeta.getFieldIndex("dc")] = endSum.compareTo(BigDecimal.ZERO) + "";
        totalRow[rowMeta.getFieldIndex("debitlocal")] = debitSum;
        totalRow[rowMeta.getFieldIndex("creditlocal")] = creditSum;
        totalRow[rowMeta.getFieldIndex("endlocal")] = endSum.abs();
        totalRow[rowMeta.getFieldIndex("basecurrency")] = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);

        // A single-row data set is built with the detail row meta so the grid can show it under
        // the detail rows.
        DataSetBuilder totalDsBuilder = Algo.create(getClass().getName() + "#totalRow").createDataSetBuilder(rowMeta);
        totalDsBuilder.append(totalRow);
        return totalDsBuilder.build();
    }

    /**
     * 基于明细数据集计算本期总合计行
     */
    @Override
    @SuppressWarnings("unchecked")
	public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, DataSet detailDS,Context context) {
        if(selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }

        // The selected assist types, the SUMBY columns and the base currency id are all read from
        // the shared Context.
        List<String> assTypeSel = context.query(SubsidiarySchema.schema.Key_assTypeSel);
        String[] SUMBY  = context.query(SubsidiarySchema.schema.Key_sumBy);
        Long currLocal  = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);
        //总计的值
        List<String> groupbys=new ArrayList<>(assTypeSel);
        groupbys.add("accountnumber");
        groupbys.add("currencycolumn");
        if (queryParam.getFilter().getBoolean("showqty")) {
            groupbys.add("measureunit");
        }


        groupbys.add("dc");
        // Only rowtype 3 rows are used; maxP over period yields one endlocal per group, and only
        // endlocal and dc are kept.
        DataSet periodBalSet = detailDS.filter("rowtype=3").groupBy(groupbys.toArray(new String[0])).maxP("period", "endlocal").finish().select(
                "endlocal", "dc");
        // Balances are stored unsigned, with the sign in dc, so rows with dc −1 are negated before
        // summing. For example, 100 (dc 1) plus 40 (dc −1) nets to 60. The constant rowtype "5"
        // becomes the join key.
        periodBalSet = periodBalSet.groupBy().sum("case when dc=-1 then -1*endlocal else endlocal end", "endlocal").finish()
                .addField("5", "rowtype");

        // The detail layout is captured before any reshaping so that gainSumSetHelper can restore
        // it.
        Field[] oldFields = detailDS.getRowMeta().getFields();

        String groupBy[] = {"rowtype"};

        // gainSumSet is called with rowtype as the grouping and SUMBY as the summed columns.
        DataSet  sumSet = MulOrgQPRpt.gainSumSet(detailDS, groupBy,SUMBY);

        // The rowtype 3 sums are relabelled as rowtype 5 and joined to the single netted-balance
        // row. dc comes from the sign of that net, and the localized caption is wrapped in single
        // quotes so that addField treats it as a string literal.
        sumSet=sumSet.filter("rowtype=3").removeFields(new String[] { "rowtype" }).addField("5","rowtype")
                .leftJoin(periodBalSet).on("rowtype","rowtype").select(SUMBY, new String[] { "rowtype","endlocal" }).finish()
                .addField("case when endlocal>0 then '1' when endlocal=0 then '0' else '-1' end", "dc")
                .addField(String.format(
                        ResManager.loadKDString("%1$s本期总合计%2$s", "SubsiDiaryRightQueryRpt_3",
                                "fi-gl-report", new Object[] {}),
                        "'", "'"), "desc");
        periodBalSet.close();
        // The signed endlocal is made absolute inside the helper, and the dc derived above keeps
        // the sign.
        return gainSumSetHelper(sumSet, oldFields,currLocal);
    }
    
    private List<String> getComassistFields(ReportQueryParam queryParam) {
    	List<String> comAssistList = new ArrayList<String>(8);
		String comAssistValsListStr = (String) queryParam.getCustomParam().get("ComAssistEntityListStr");
		if (comAssistValsListStr == null) {
			return comAssistList;
		}
		@SuppressWarnings("unchecked")
		List<List<Object>> comAssistEntityList = (List<List<Object>>) SerializationUtils.fromJsonString(comAssistValsListStr,List.class);
		if (!comAssistEntityList.isEmpty()) {
			for (int i = 0; i < comAssistEntityList.size(); i++) {
				List<Object> tuplMap = comAssistEntityList.get(i);
				comAssistList.add((String) tuplMap.get(0));
			}
		}
    	return comAssistList;
    }

    
    /**
     * Builds one select expression per detail field, in detail order. Fields present in ds are
     * kept, with endlocal made absolute; missing ones get a typed default (0L, 0, 0.0, '', false
     * or null). basecurrency is instead filled with currLocal, so an id of 7 yields the expression
     * "7 basecurrency". Names are compared in lower case, and missing fields of any other type are
     * dropped.
     */
    private DataSet gainSumSetHelper(DataSet ds, Field[] oldFields,long currLocal){
        List<String> list =new ArrayList<>();
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> newCols = new ArrayList<>(fields.length);
        for (Field field : fields) {
            newCols.add(field.getName().toLowerCase());
        }
        for (Field field : oldFields) {
            String name = field.getName().toLowerCase();
            if(newCols.contains(name)){
                if(name.equals("endlocal")){
                    name="case when endlocal<0 then -1*endlocal else endlocal end as endlocal";
                }
                list.add(name);
            }else{
                DataType dataType = field.getDataType();
                if(dataType instanceof LongType){
                    if ("basecurrency".equals(name)) {
                        list.add(currLocal + " " + name);
                    } else {
                        list.add("0L" + " " + name);
                    }
                }else if(dataType instanceof IntegerType){
                    if ("basecurrency".equals(name)) {
                        list.add(currLocal + " " + name);
                    } else {
                        list.add("0" + " " + name);
                    }
                }else if(dataType instanceof  BigDecimalType){
                    list.add("0.0" + " " + name);
                }else if(dataType instanceof StringType){
                    list.add("'' " + name);
                }else if(dataType instanceof BooleanType){
                    list.add("false" + " " + name);
                }else if(dataType instanceof  TimestampType){
                    list.add("null" + " " + name);
                }
            }
        }
        // Selecting the list reorders the total row to match the detail columns, so a later union
        // lines up.
        ds=ds.select(list.toArray(new String[0]));
        return ds;
    }

}
