/*
 * Account balance report plugin that either hands every call to AccBalanceQueryRptNew or runs an
 * older query path. The new plugin is used only when the configuration flag is on and the instance
 * came from the no-argument constructor. The constructor that takes a MulOrgQPRpt leaves the new
 * plugin null, so that instance always takes the older path. On the older path, query builds the
 * shared MulOrgQPRpt if needed, runs a parallel balance query, reshapes the rows for tree display,
 * adds personalized fields and can sort by org number. getColumns uses the same MulOrgQPRpt to
 * build and adjust the columns and to insert dynamic assist columns.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.accbalance.AccBalParallelQuery;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;
import kd.fi.gl.report.accbalance.v2.AccBalanceQueryRptNew;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AccBalanceQueryRpt extends AbstractReportListDataPlugin
{
    private final static Log logger = LogFactory.getLog(AccBalanceQueryRpt.class);

    /**
     * Null when built with a MulOrgQPRpt, which switches off delegation no matter what the
     * configuration says.
     */
    private final AccBalanceQueryRptNew newPlugin;

    private MulOrgQPRpt qpRpt;

    public AccBalanceQueryRpt() {
        // Gives the new plugin a reference back to this instance.
        newPlugin = new AccBalanceQueryRptNew();
        newPlugin.setOldPlugin(this);
    }

    public AccBalanceQueryRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
        newPlugin = null;
    }

    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
            return newPlugin.queryBatchBy(queryParam);
        }
        // On the older path, the batch dataset holds one row with batch = true.
        RowMeta rowMeta = new RowMeta(new Field[] { new Field("batch", DataType.BooleanType) });
        DataSetBuilder batchByDSBuilder = Algo.create("").createDataSetBuilder(rowMeta);
        batchByDSBuilder.append(new Object[] { true });
        return batchByDSBuilder.build();
    }

    @SdkDeprecated
    @Override
    public DataSet query(ReportQueryParam param, Object o) {
        if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
            try {
                return newPlugin.query(param, o);
            } catch (Throwable e) {
                logger.error("accbalance query report failed", e);
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        }
        try {
            // Reused if the constructor supplied it or an earlier query created it.
            if (this.qpRpt == null) {
                this.qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_accountbalance");
            }
            DataSet rawDs = new AccBalParallelQuery(this.qpRpt).execute();
            if (DebugTrace.enable()) {
                DataSetHelper.logDataSet("accbalance original data", rawDs);
            }
            //处理树形展示的数据集
            if (Objects.nonNull(qpRpt.getShowOrgTree())) {
                long start = System.currentTimeMillis();
                if (Objects.equals(qpRpt.getShowOrgTree(), "1")) {
                    rawDs = TreeReportHelper.rebuildDataBySumUpView(rawDs, qpRpt);
                } else {
                    //明细方式展示时，补充树形字段，所有行均为非分组的根级节点
                    List<String> exprFields = new ArrayList<>(Arrays.asList("accountnumber", "currency", "assgrp", "measureunit", "org"));
                    if (qpRpt.isShowAssist() && qpRpt.isQueryCurrency()) {
                        List<String> cols = GLUtil.getDataSetCols(rawDs);
                        // Null assist groups become -1 in a new column assgrpext, which then takes
                        // assgrp's place at index 2 of the rowid fields.
                        cols.add("case when assgrp is null then -1 else assgrp end as assgrpext");
                        rawDs = rawDs.select(cols.toArray(cols.toArray(new String[0])));
                        exprFields.set(2, "assgrpext");
                    }
                    // Every row gets pid '0' and isgroupnode false, making it a non-group root
                    // node with its own rowid.
                    rawDs = rawDs.addFields(new String[] { "'0'",
                                    TreeReportHelper.getRowidExpr(rawDs, exprFields), "false" },
                            new String[] { "pid", "rowid", "isgroupnode" });
                }
                logger.info("rebuild dataset finished,cost:{}ms", (System.currentTimeMillis() - start));
                if (DebugTrace.enable()) {
                    DataSetHelper.logDataSet("accbalance tree data", rawDs);
                }
            }
            rawDs = new AccBalanceHelper(qpRpt).addPersonalizeFields(rawDs);
            // Rows are reordered by org number only when the org type is not ENTITY and org is
            // shown.
            boolean doExtOrderFlag = qpRpt.getOrgType() != OrgType.ENTITY && qpRpt.isShowOrg();

            if (doExtOrderFlag) {
                rawDs = ReportDsExtProcessHelper.orderByOrgNumber(rawDs
                        , qpRpt.getFilterInfo(), qpRpt.getAllEntityOrgSet());
            }
            return rawDs;
        } catch (Exception e) {
            logger.error("accbalance query report failed", e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        }
    }

    @SdkDeprecated
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns)
    {
        if (ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean() && newPlugin != null) {
            try {
                return newPlugin.getColumns(columns);
            } catch (Throwable e) {
                logger.error("accbalance get columns failed", e);
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        }
        List<AbstractReportColumn> reportCols = new AccBalanceHelper(qpRpt).getReportColumn(columns);
        // Indexes the plain columns by field key; with duplicate keys the first column wins.
        Map<String, ReportColumn> columnMap = reportCols.stream().filter(x -> x instanceof ReportColumn).map(ReportColumn.class::cast)
                .collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));
        ReportColumn accountNumberColumn = columnMap.get("number");
        if (Objects.nonNull(accountNumberColumn)) {
            // The account number column is a hyperlink by default, but org-tree mode turns this
            // off again along with the currency link.
            accountNumberColumn.setHyperlink(true);
        }
        if (qpRpt.isShowOrgTree()) {
            if (Objects.nonNull(accountNumberColumn)) {
                accountNumberColumn.setHyperlink(false);
            }
            ReportColumn currencyIdColumn = columnMap.get("currencyid");
            if (Objects.nonNull(currencyIdColumn)) {
                currencyIdColumn.setHyperlink(false);
            }
            ReportColumn orgnameColumn = new ReportColumn();
            orgnameColumn.setHyperlink(true);
            orgnameColumn.setFreeze(true);
            orgnameColumn.setHide(false);
            orgnameColumn.setFieldKey("orgname");
            orgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            orgnameColumn.setFieldType("text");
            // The visible, frozen org name column goes at position 3, which needs at least three
            // columns already in the list.
            reportCols.add(3, orgnameColumn);

            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            forgnameColumn.setFieldType("text");
            // A hidden org name column is appended at the end.
            reportCols.add(forgnameColumn);

            ReportColumn orgIdColumn = columnMap.get("orgid");
            if (Objects.nonNull(orgIdColumn)) {
                orgIdColumn.setHide(true);
            }
        }
        // getReportColumn returns the same list it was given, so columns added to columns here
        // also appear in reportCols.
        columns.add(ReportHelper.createFlexOrgidColumn());
        createComAssistColumns(columns);
        return reportCols;
    }



    /**
     * 创建动态核算维度列
     */
    private void createComAssistColumns(List<AbstractReportColumn> columns) {

        FilterInfo filter = this.qpRpt.getFilterInfo();
        //没有启用动态核算维度
        if (filter != null && !filter.getBoolean("showcomassist")) {
            return;
        }
        
        String comAssistValsListStr = (String) qpRpt.getCustomParam("ComAssistEntityListStr");
        
        //未设置动态核算维度参数
        if (comAssistValsListStr == null) {
            return;
        }
        
        List<AbstractReportColumn> comAssistColumns = new ArrayList<>(8);
        // Example entry: ["f1", "bd_x", {"zh_CN": "name"}] gives a column with key f1, entity bd_x
        // and a name for each locale.
        List<List<Object>> comAssistList = (List<List<Object>>) SerializationUtils
                .fromJsonString(comAssistValsListStr, List.class);
        
        if (!comAssistList.isEmpty()) {
            for (int i = 0; i < comAssistList.size(); i++) {
                // 0 字段key 1 实体id 2 名称
                List<Object> tuplMap = comAssistList.get(i);
                // 字段key
                String comFieldKey = (String) tuplMap.get(0);
                // 实体id
                String entityId = (String) tuplMap.get(1);
                // 名称
                LocaleString nameLocal = new LocaleString();
                LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);
                for (Map.Entry<String, String> map : nameMap.entrySet()) {
                    String key = map.getKey();
                    String val = map.getValue();
                    nameLocal.setItem(key, val);
                }
                comAssistColumns.add(createComAssist(comFieldKey, entityId, nameLocal));
            }
        }
        
        if (comAssistColumns.isEmpty()) {
            return;
        }
        
        // index ends one past the first org or orgid column, so the assist columns land right
        // after it; if there is no such column, index equals the list size and they are appended.
        int index = 0;
        for (AbstractReportColumn x : columns) {
            index++;
            if (x instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) x).getFieldKey();
                if ("org".equals(fieldKey) || "orgid".equals(fieldKey)) {
                    break;
                }
            }
        }
        // Inserting from last to first at the same index keeps their original order; with c1 and
        // c2 at index 3, the result is c1 then c2.
        for(int i = comAssistColumns.size() - 1; i >= 0 ;i--) {
            columns.add(index, comAssistColumns.get(i));
        }
    }

    private ReportColumn createComAssist(String fieldKey,String entityId, LocaleString nameLocal) {
        String columnType = "basedata";
        // 轻量版报表使用文本列
        if (Objects.equals(qpRpt.getEntityId(), "gl_rpt_accbalance_qing")) {
            columnType = "text";
        }
        // The column is "basedata" unless the report entity is the lightweight one, and the entity
        // id is attached in both cases.
        ReportColumn reportColumn = ReportHelper.createColumn(nameLocal, fieldKey, columnType);

        reportColumn.setEntityId(entityId);
        return reportColumn;
    }

    /**
     * Null until the constructor or a query sets it.
     */
    public MulOrgQPRpt getQpRpt() {
        return qpRpt;
    }
}
