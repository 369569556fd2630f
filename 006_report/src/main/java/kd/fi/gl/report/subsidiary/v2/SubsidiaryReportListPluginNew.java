/*
 * Serves the subsidiary ledger report through the batch-query base plugin. The base class drives
 * the paging with the batch service from SubsiDiaryBatchServiceFactory and a new
 * SubsidiaryQueryService for each query. This class post-processes each page and builds the column
 * list. When a non-local measuring currency is chosen, a page from query first gets the base
 * currency in its price currency column, and is then passed to the report's extension processing.
 * Column building reads the filter through getQueryParam, which uses a linked
 * SubsidiaryReportListPlugin once setOldPlugin has supplied one.
 */
package kd.fi.gl.report.subsidiary.v2;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportDsExtProcessHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.batchquery.AbstractReportBatchQueryPlugin;
import kd.fi.gl.report.batchquery.IBatchService;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiBatchRow;
import kd.fi.gl.report.subsidiary.v2.batch.SubsiDiaryBatchServiceFactory;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

public class SubsidiaryReportListPluginNew extends AbstractReportBatchQueryPlugin<SubsiBatchRow> {

    private static final Log logger = LogFactory.getLog(SubsidiaryReportListPluginNew.class);
    /**
     * Optional linked plugin. When it is non-null, getQueryParam and getSelectedObj return its
     * values instead of this plugin's own, so every filter read in getColumns and
     * addComassistColunms comes from it.
     */
    private SubsidiaryReportListPlugin oldPlugin;

    @Override
    protected Class<SubsiBatchRow> getBatchRowClazz(){
        return SubsiBatchRow.class;
    }

    @Override
    protected IBatchService<SubsiBatchRow> getBatchService(ReportQueryParam reportQueryParam) {
        return SubsiDiaryBatchServiceFactory.getInstance().getBatchService(reportQueryParam);
    }

    @Override
    protected IQueryService<SubsiBatchRow> getQueryService(ReportQueryParam reportQueryParam, Object obj) {
        return new SubsidiaryQueryService();
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        DataSet set = super.queryBatchBy(queryParam);
        // The per-batch row count from ReportConfiguration is written onto the query parameter's
        // batch info only after the base class has produced the batch dataset.
        queryParam.byBatchInfo().setCountPerBatch(ReportConfiguration.SUBSIDIARY_ROW_SIZE_PER_BATCH.getInt());
        return set;
    }
    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        try{
            DataSet res = super.query(queryParam, o);
            res = setMeasureMulCurrency(queryParam, res);
            res = ReportDsExtProcessHelper.doExtProcess(queryParam, res, "gl_rpt_subsidiaryledger");
            return res;
        }catch(Exception e){
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Returns res unchanged when the measuring currency is local or when the dataset has no
     * pricecurrency column. Otherwise it keeps the column list in its order and swaps only
     * pricecurrency for an expression. With base currency id 7 the column becomes "case when
     * rowtype != 2 then 7 else pricecurrency end as pricecurrency": rows of type 2 keep their own
     * currency, and every other row shows the base currency.
     */
    private DataSet setMeasureMulCurrency(ReportQueryParam queryParam, DataSet res){
        FilterInfo filterInfo = queryParam.getFilter();
        String mulCur = filterInfo.getString("mulcur");
        if(MulCurReportUtil.localCurrency(mulCur))
            return res;

        LocalCurrencyConfigVO configVO = LocalCurrencyConfigService.getCurrencyConfig(mulCur);
        // The base currency is looked up in the config for the chosen measuring currency, keyed by
        // the org and book type in the filter.
        long baseCurrencyId = configVO.getCurrencyId(filterInfo.getLong("org"), filterInfo.getLong("booktype"));

        List<String> resList = DataSetHelper.getDataSetCols(res);
        int indexPriceCur = resList.indexOf("pricecurrency");
        if(indexPriceCur < 0){
            return res;
        }
        resList.set(indexPriceCur, "case when rowtype != 2 then " + baseCurrencyId + " else pricecurrency end as pricecurrency");
        res = res.select(resList.toArray(new String[resList.size()]));
        return res;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        super.getColumns(columns);
        FilterInfo filterInfo = getQueryParam().getFilter();
        long org = filterInfo.getLong("org");
        long accounttable = filterInfo.getLong("accounttable");
        // The descassgrp column is unhidden only when the filtered org and account table bind it.
        // Otherwise it keeps the hidden state the base class gave it.
        if (ReportUtils.isBindDescAssgrp(Collections.singletonList(org), accounttable)) {
            columns.stream()
                    .filter(x -> x instanceof ReportColumn)
                    .filter(x -> Objects.equals(((ReportColumn) x).getFieldKey(), "descassgrp"))
                    .forEach(col -> ((ReportColumn) col).setHide(false));
        }

        // 自定义字段列
        columns.addAll(ReportFieldSettingUtil.createCustomColumns("gl_rpt_subsidiaryledger"));

        // 隐藏的分录ID列
        columns.add(createVentryColumn());

        // Order matters here. Base and custom columns, the hidden fentryid column and the common
        // assist columns are appended first, and only for an export are the left columns then
        // inserted ahead of all of them.
        addComassistColunms(columns);
        if(SubsiDiaryHelper.isExport(filterInfo)){
            columns = addLeftColumn(columns, getQueryParam());
        }
        return columns;
    }

    /**
     * Adds nothing when common assist is disabled. Otherwise it adds one basedata column for each
     * common assist of the cached report parameters, keyed as the assist key plus "id" and bound
     * to its value source entity.
     */
    private void addComassistColunms(List<AbstractReportColumn> columns){
        if(CommonAssistUtil.isCommonAssistEnabled()){
            QueryParamRpt queryParam = QueryParamFactory.createOrGetWithThreadCache(getQueryParam().getFilter(), "gl_rpt_subsidiaryledger");
            for(CommonAssist commonAssist : queryParam.getCommonAssists()){
                columns.add(createComAssist(commonAssist.getKey() + "id", commonAssist.getValueSource(), commonAssist.getLocaleName()));
            }
        }
    }

    private ReportColumn createComAssist(LocaleString caption, String fieldKey, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        return column;
    }

    /**
     * Builds a basedata column captioned by nameLocal whose entity is entityId.
     */
    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        ReportColumn reportColumn = createComAssist(nameLocal, fieldKey, "basedata");
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    /**
     * Builds the accountancy type columns for an export and filters them against the tree flex
     * fields, which it reads from a JSON array that must be present in the custom param
     * "treeflexfields". A column whose key equals a tree field becomes a text column captioned
     * with the flex property name, unless the whole export is requested, in which case it is kept
     * as is. A column whose key only starts with a tree field is dropped. Every other column,
     * including non-ReportColumn entries, is kept. For tree field "f1", the column "f1" is
     * converted or kept, "f1name" is dropped and "f2" is kept.
     */
    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, ReportQueryParam queryParam){
        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        SubsiDiaryHelper.createAccountancyTypeColumns2(leftColumns, queryParam.getFilter());
        List<String> treeFlexFields = JSONArray.parseArray(queryParam.getCustomParam().get("treeflexfields").toString()).stream().map(Object::toString).collect(Collectors.toList());
        List<AbstractReportColumn> leftColumns2 = new ArrayList<>(4);
        for (AbstractReportColumn column : leftColumns) {
            if(column instanceof ReportColumn){
                String fieldKey = ((ReportColumn) column).getFieldKey();
                boolean treeFlexFieldRef = treeFlexFields.stream().anyMatch(fieldKey::startsWith);
                boolean treeFlexField = treeFlexFields.stream().anyMatch(fieldKey::equals);
                //父级不显示, 基础资料树形核算项按照文本显示
                if(treeFlexField){
                    if(!SubsiDiaryHelper.isExportAll(queryParam.getFilter())) {
                        FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(fieldKey);
                        ReportColumn c = new ReportColumn();
                        c.setFieldType("text");
                        c.setCaption(flexProp.getName());
                        c.setFieldKey(fieldKey);
                        leftColumns2.add(c);
                    }else{
                        //核算项导出, 不转换
                        leftColumns2.add(column);
                    }
                }else if(!treeFlexFieldRef){
                    leftColumns2.add(column);
                }
            }else{
                leftColumns2.add(column);
            }
        }
        // The surviving columns go in at index 0 in their original order, and the list passed in
        // is the one returned.
        columns.addAll(0, leftColumns2);
        return columns;
    }

    /**
     * Hidden text column, so each row carries its fentryid without showing it.
     */
    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);

        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }

    public void setOldPlugin(SubsidiaryReportListPlugin oldPlugin) {
        this.oldPlugin = oldPlugin;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return Objects.nonNull(this.oldPlugin) ? this.oldPlugin.getQueryParam() : super.getQueryParam();
    }

    @Override
    public Object getSelectedObj() {
        return Objects.nonNull(this.oldPlugin) ? this.oldPlugin.getSelectedObj() : super.getSelectedObj();
    }
}
