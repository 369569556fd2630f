/*
 * Supplies the data and columns for the subsidiary ledger report. It builds on the
 * total-calculating report base, which is given a detail query and a total query. The resulting
 * data set is passed through the report extension step under the gl_rpt_subledger key. The
 * selected account object is turned into a string and back, so a selection can be stored and
 * restored. Column setup reads the current filter once into a MulOrgQPRpt and uses its switches to
 * hide or show columns, then appends hidden helper columns and custom columns.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.report.subsidiary.TotalCalculateReportPlugin;
import kd.fi.gl.util.ReportFieldSettingUtil;

/**
 * 科目明细表 计算插件
 */
public class SubLedgerReportListDataPlugin extends TotalCalculateReportPlugin<Object> {

    public SubLedgerReportListDataPlugin() {
        // The detail query and the total query are handed to the base class constructor.
        // needCalculateTotalWithDetailAfterDetailQuery below decides whether totals are also
        // computed from the detail rows.
        super(new SubLedgerDetailQuery(), new SubLedgerTotalQuery());
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // The base result is produced first so that extension processing works on the finished
        // data set. The extension may return a different data set, and that one is what the method
        // returns.
        DataSet dataSet = super.query(queryParam, selectedObj);
        // 调用报表扩展处理
        dataSet = ReportDsExtProcessHelper.doExtProcess(queryParam, dataSet, "gl_rpt_subledger");
        return dataSet;
    }

    @Override
    protected String serializeSelectObj(Object selectedObj) {
        // A single DynamicObject yields only its id, e.g. 1001. A collection yields each id
        // followed by '|', so ids 1001 and 1002 give "1001|1002|". Any other object, including
        // null, yields an empty string.
        StringBuilder builder = new StringBuilder();

        if (selectedObj instanceof DynamicObject) {
            builder.append(((DynamicObject) selectedObj).getLong("id"));
        }

        if (selectedObj instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) selectedObj).forEach(dyo -> builder.append(dyo.getLong("id")).append("|"));
        }

        return builder.toString();
    }

    @Override
    protected Object deSerializeSelectObj(String serialized) {
        // The serialized form of a collection always ends with a trailing "|", so its presence
        // marks a collection and the last character is cut before splitting. A single account id
        // has no "|". An empty collection serializes to "" and is restored as an empty collection.
        if (serialized.isEmpty()) {
            // An empty collection still needs an element type, so a blank bd_accountview object is
            // created only to obtain that type.
            return new DynamicObjectCollection(
                    BusinessDataServiceHelper.newDynamicObject("bd_accountview").getDynamicObjectType(), null);
        }
        if (serialized.contains("|")) {
            // Example: "1001|1002|" becomes "1001|1002", then boxed Long ids 1001 and 1002, which
            // are the keys used to read the cache map.
            Object[] ids = Arrays.stream(serialized.substring(0, serialized.length() - 1).split("\\|"))
                    .mapToLong(Long::parseLong).boxed().toArray();
            Map<Object, DynamicObject> entityMap =
                    BusinessDataServiceHelper.loadFromCache(ids, "bd_accountview");
            // The collection is created from the first loaded entity's type, and the ids are added
            // in the same order as in the string.
            DynamicObjectCollection dyos = null;
            for (Object id : ids) {
                DynamicObject entity = entityMap.get(id);
                assert entity != null;
                if (dyos == null) {
                    dyos = new DynamicObjectCollection(entity.getDynamicObjectType(), null);
                }
                dyos.add(entity);
            }
            return dyos;
        }

        // A string with no '|' holds one account id, which is loaded alone from the cache.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(serialized), "bd_accountview");
    }

    @Override
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<Object> detailQuery) {
        // Totals are computed from detail rows unless the context value totalRowRemoved reads as
        // true (case is ignored). Any other text, such as false, keeps the calculation.
        return !Boolean.parseBoolean(getContext().query("totalRowRemoved").toString());
    }

    /**
     * 根据查询参数设置列的可见性，并追加隐藏列和自定义列
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        // With no filter items the columns are returned unchanged, and none of the hidden or
        // custom columns below are added.
        FilterInfo filter = getQueryParam().getFilter();

        if (filter.getFilterItems().isEmpty()) {
            return columns;
        }

        MulOrgQPRpt qpRpt = new MulOrgQPRpt(filter, "gl_rpt_subledger");

        // Columns inside groups are flattened so nested columns are checked too. Visibility
        // changes act on the same column objects that the original tree holds.
        List<ReportColumn> list = getAllReportColumns(columns);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();

            switch (fieldKey) {
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!(qpRpt.isShowRpt()));
                    break;
                case "opacctname":
                case "opassgrp":
                    column.setHide(!(qpRpt.isShowOpAccount()));
                    break;
                case "measureunit":
                    column.setHide(!(qpRpt.isShowQty()));
                    break;
                case "endprice":
                case "endqty":
                    column.setHide(!(qpRpt.isShowSumQty()));
                    break;
                default:
                    break;
            }
        }

        // Hidden text column that carries the voucher entry id of each row.
        columns.add(createVentryColumn());

        columns.addAll(ReportFieldSettingUtil.createCustomColumns("gl_rpt_subledger"));

        // Common assist columns are adjusted on the flattened list built earlier, so the columns
        // appended just above are not part of it.
        ComAssistTableService.modifyReportColumn(ComAssistTable.get(qpRpt.getAccountTable()), list);

        {
            // 新增隐藏的核算组织列
            ReportColumn orgIdColumn = new ReportColumn();
            orgIdColumn.setHide(true);
            orgIdColumn.setFieldKey("flexorgid");
            orgIdColumn.setEntityId("bos_org");
            orgIdColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4",
                    "fi-gl-report")));
            orgIdColumn.setFieldType("basedata");
            columns.add(orgIdColumn);
        }

        // Runs after all columns are appended and checks only the top-level list, not columns
        // inside groups.
        if (qpRpt.isBindDescassgrp()) {
            columns.stream().filter(x -> x instanceof ReportColumn)
                    .filter(x -> Objects.equals(((ReportColumn) x).getFieldKey(), "descassgrp"))
                    .forEach(col -> ((ReportColumn) col).setHide(false));
        }

        return columns;
    }

    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }

    /**
     * Depth-first flattening. Columns that are neither plain columns nor groups are left out of
     * the result.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }
}
