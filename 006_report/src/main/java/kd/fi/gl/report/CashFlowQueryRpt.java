/*
 * Produces the cash flow query report. query builds a CashFlowQueryParam from the report filter
 * and runs CashFlowParallelQuery for the rows. It then reshapes them: it adds an optional
 * assgrpvalue copy of assgrp, gives each field starting with comassist an id-suffixed alias, and
 * adds flexorgid and namectrldate fields. getColumns reads the same parameter object to hide or
 * add matching columns, so query must run on the instance before getColumns.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量查询
 *
 */
public class CashFlowQueryRpt extends AbstractReportListDataPlugin  {

    /**
     * Assigned in query and read in getColumns; it stays null until query has run.
     */
    private CashFlowQueryParam cfParam;

    @Override
    public DataSet query(ReportQueryParam param, Object ignore) {
        cfParam = new CashFlowQueryParam(param.getFilter(), "gl_rpt_cashflow", param);

        DataSet dataSet = new CashFlowParallelQuery(cfParam).execute();
        // The assist copy is appended to the full current column list so no existing field is
        // dropped; the hidden assgrpvalue column added in getColumns displays this alias.
        if (cfParam.isShowAssist()) {
            List<String> cols = GLUtil.getDataSetCols(dataSet);
            cols.add("assgrp as assgrpvalue");
            dataSet = dataSet.select(cols.toArray(new String[0]));
        }

        // 组织核算维度字段追加 id 别名
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> fieldList = new ArrayList<>(8);
        for (Field field : fields) {
            String fieldName = field.getAlias();
            // For example, a field aliased comassist1 is selected as comassist1id; all other
            // fields keep their names.
            if (fieldName.startsWith("comassist")) {
                fieldName = fieldName + " " + fieldName + "id";
            }
            fieldList.add(fieldName);
        }
        dataSet = dataSet.select(fieldList.toArray(new String[0]));
        // Uses the field array read before the rename, which still holds for orgid because it does
        // not start with comassist.
        boolean isShowOrgField = Arrays.stream(fields).anyMatch(x -> x.getAlias().equals("orgid"));
        if (isShowOrgField && cfParam.isShowOrg()) {
            // 核算组织显示
            dataSet = dataSet.addField("orgid", "flexorgid");
        } else {
            // Without the org field, every row gets the first org id as a constant expression;
            // this needs getOrgs to hold at least one entry.
            dataSet = dataSet.addField(cfParam.getOrgs().get(0) + "", "flexorgid");
        }
        // Only enddate is loaded for the end period; DateUtils turns that date into an expression
        // string, so namectrldate holds the same date on every row.
        DynamicObject period = PeriodUtil.getPeriodByPeriodId(cfParam.getEndPeriod(), "enddate");
        Date endDate = period.getDate("enddate");
        dataSet = dataSet.addField(DateUtils.getYearMonthDayFuncStr(endDate), "namectrldate");
        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // 隐藏是否显示核算组织， 是否显示组织核算维度字段
        for (AbstractReportColumn col : columns) {
            // The cast requires every incoming column to be a ReportColumn.
            ReportColumn column = (ReportColumn) col;
            String fieldKey = column.getFieldKey();
            if ("orgid".equals(fieldKey)) {
                column.setHide(!cfParam.isShowOrg());
            } else if ("assgrp".equals(fieldKey)) {
                column.setHide(!cfParam.isShowAssist());
            }
        }
        if (cfParam.isShowAssist()) {
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(ResManager.loadKDString("核算维度值", "CashFlowQueryRpt_0", "fi-gl-report")));
            column.setFieldKey("assgrpvalue");
            column.setFieldType("text");
            column.setHide(true);
            columns.add(column);
        }
        // 添加核算维度列
        List<Tuple2<String, String>> comAssistEntityList = cfParam.getComAssistEntityList();
        // Entries are inserted at consecutive indexes from 2, so two entries land at positions 2
        // and 3 and push the column formerly at 2 to position 4.
        int comassistColIndex = 2;
        for (Tuple2<String, String> comAssistEntity : comAssistEntityList) {
            String comassistKey = comAssistEntity.t1;
            String entity = comAssistEntity.t2;
            ReportColumn column = new ReportColumn();
            column.setCaption(new LocaleString(CommonAssistUtil.getComAssistEntityName(cfParam.getAccountTable(), entity)));
            column.setEntityId(entity);
            column.setFieldKey(comassistKey);
            column.setFieldType("basedata");
            columns.add(comassistColIndex++, column);
        }
        // 添加 核算组织
        columns.add(ReportHelper.createFlexOrgidColumn());
        return columns;
    }
}
