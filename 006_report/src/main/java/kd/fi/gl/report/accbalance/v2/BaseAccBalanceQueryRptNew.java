/*
 * Report plugin for the account balance report built on the batch query framework. It supplies the
 * batch row class and the batch and query services, stamps each result row with a name-control
 * date, and builds the column list. Column building reads the shared MulOrgQPRpt from a thread
 * cache and marks hyperlinks; in org-tree mode it adds organisation name, level and link columns.
 * Common assist dimension columns are built from a JSON custom parameter. When an older plugin
 * instance is attached, the query parameter and selection are read from it instead of from this
 * plugin.
 */
package kd.fi.gl.report.accbalance.v2;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.report.AccBalanceHelper;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.accbalance.v2.batch.AccBalBatchServiceImpl;
import kd.fi.gl.report.accbalance.v2.model.AccBalBatchRow;
import kd.fi.gl.report.batchquery.AbstractReportBatchQueryPlugin;
import kd.fi.gl.report.batchquery.IBatchService;
import kd.fi.gl.report.batchquery.IQueryService;
import kd.fi.gl.util.DateUtils;

public class BaseAccBalanceQueryRptNew extends AbstractReportBatchQueryPlugin<AccBalBatchRow> {

    private static final Log logger = LogFactory.getLog(BaseAccBalanceQueryRptNew.class);
    /**
     * Set by addColumns and null until columns are built; createComAssistColumns and
     * createComAssist both depend on it.
     */
    private MulOrgQPRpt qpRpt;
    private AccBalanceQueryRpt oldPlugin;

    @Override
    protected Class<AccBalBatchRow> getBatchRowClazz() {
        return AccBalBatchRow.class;
    }

    @Override
    protected IBatchService<AccBalBatchRow> getBatchService(ReportQueryParam param) {
        return new AccBalBatchServiceImpl();
    }

    @Override
    protected IQueryService<AccBalBatchRow> getQueryService(ReportQueryParam param, Object selectObj) {
        return new AccBalQueryServiceImpl();
    }

    /**
     * Every row gets a constant field, namectrldate, holding the end date of the period in the
     * endperiod filter as rendered by DateUtils.
     */
    @Override
    public DataSet query(ReportQueryParam param, Object selectObj) throws Throwable {
        DataSet rawDs = super.query(param, selectObj);
        // 本期末
        Date nameCtrlDate = PeriodService.getEndDate(param.getFilter().getLong("endperiod"));
        rawDs = rawDs.addField(DateUtils.getYearMonthDayFuncStr(nameCtrlDate), "namectrldate");
        return rawDs;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return addColumns(columns);
    }

    List<AbstractReportColumn> addColumns(List<AbstractReportColumn> columns) {
        ReportQueryParam queryParam = this.getQueryParam();
        // Reuses the parameter object cached for this thread under gl_rpt_accountbalance, so other
        // code on the same thread sees the same instance.
        this.qpRpt = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(queryParam,
                "gl_rpt_accountbalance", false);
        List<AbstractReportColumn> reportCols = new AccBalanceHelper(qpRpt).getReportColumn(columns);
        // Indexes columns by field key, skipping entries that are not ReportColumn; when two share
        // a key, the first is kept.
        Map<String, ReportColumn> columnMap =
                (Map) reportCols.stream().filter(x -> x instanceof ReportColumn)
                        .map(ReportColumn.class::cast)
                        .collect(Collectors.toMap(ReportColumn::getFieldKey, column -> column, (original, current) -> original));

        // The account number column is a link by default.
        ReportColumn accountNumberColumn = columnMap.get("number");
        if (Objects.nonNull(accountNumberColumn)) {
            accountNumberColumn.setHyperlink(true);
        }
        // In org-tree mode, drilling moves from the account number and currency columns onto the
        // organisation name column.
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
            orgnameColumn.setCaption(
                    new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            orgnameColumn.setFieldType("text");
            // Inserted at position 3, so reportCols must already hold at least three columns or
            // add throws.
            reportCols.add(3, orgnameColumn);

            // A hidden companion column with the same caption, appended at the end.
            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(
                    new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0])));
            forgnameColumn.setFieldType("text");
            reportCols.add(forgnameColumn);


            ReportColumn orgIdColumn = columnMap.get("orgid");
            if (Objects.nonNull(orgIdColumn)) {
                orgIdColumn.setHide(true);
            }
        }
        // The flex org id column and the assist dimension columns go into the caller's columns
        // list, not into reportCols.
        columns.add(ReportHelper.createFlexOrgidColumn());

        createComAssistColumns(columns);
        if (qpRpt.isShowOrgTree()) {
            ReportColumn orgLevelColumn = new ReportColumn();
            orgLevelColumn.setHide(true);
            orgLevelColumn.setFieldKey("orglevel");
            orgLevelColumn.setCaption(new LocaleString("orglevel"));
            orgLevelColumn.setFieldType("integer");
            reportCols.add(orgLevelColumn);
            ReportColumn linkColumn = new ReportColumn();
            linkColumn.setHide(true);
            linkColumn.setFieldKey("islink");
            linkColumn.setCaption(new LocaleString("islink"));
            linkColumn.setFieldType("boolean");
            reportCols.add(linkColumn);
        }
        return reportCols;
    }

    //核算维度列
    private void createComAssistColumns(List<AbstractReportColumn> columns) {
        // Nothing is added when the filter turns showcomassist off or when the custom parameter
        // ComAssistEntityListStr is absent; a null filter info does not block the columns.
        FilterInfo filter = this.qpRpt.getFilterInfo();
        if (filter != null && !filter.getBoolean("showcomassist")) {
            return;
        }

        String comAssistValsListStr = (String) this.qpRpt.getCustomParam("ComAssistEntityListStr");
        if (comAssistValsListStr == null) {
            return;
        }

        List<AbstractReportColumn> comAssistColumns = new ArrayList<>(8);
        // Each entry is read by position as a field key, an entity id and a map from locale to
        // caption.
        List<List<Object>> comAssistList = SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
        if (0 != comAssistList.size()) {
            for (int i = 0; i < comAssistList.size(); i++) {
                List<Object> tuplMap = (List) comAssistList.get(i);
                String comFieldKey = (String) tuplMap.get(0);
                String entityId = (String) tuplMap.get(1);
                LocaleString nameLocal = new LocaleString();
                LinkedHashMap<String, String> nameMap = (LinkedHashMap) tuplMap.get(2);
                for (Map.Entry<String, String> map : nameMap.entrySet()) {
                    String key = map.getKey();
                    String val = map.getValue();
                    nameLocal.setItem(key, val);
                }
                comAssistColumns.add(createComAssist(comFieldKey, entityId, nameLocal));
            }
        }
        if (!comAssistColumns.isEmpty()) {
            // index is incremented before each check, so on reaching the org or orgid column it
            // points just after it. If neither column is present, it ends at columns.size() and
            // the new columns are appended.
            int index = 0;
            for (AbstractReportColumn x : columns) {
                index++;
                if (!(x instanceof ReportColumn)) {
                    continue;
                }
                String fieldKey = ((ReportColumn) x).getFieldKey();
                if ("org".equals(fieldKey) || "orgid".equals(fieldKey)) {
                    break;
                }
            }
            // Inserting backwards at a fixed index keeps the original order: with org at position
            // 2, B goes to 3 and then A goes to 3, giving A, B after org.
            for (int i = comAssistColumns.size() - 1; i >= 0; i--) {
                columns.add(index, comAssistColumns.get(i));
            }
        }
    }

    private ReportColumn createComAssist(String fieldKey, String entityId, LocaleString nameLocal) {
        String columnType = "basedata";
        // The column is plain text for gl_rpt_accbalance_qing and basedata otherwise; the entity
        // id is set in both cases.
        if (Objects.equals(qpRpt.getEntityId(), "gl_rpt_accbalance_qing")) {
            columnType = "text";
        }

        ReportColumn reportColumn = ReportHelper.createColumn(nameLocal, fieldKey, columnType);
        reportColumn.setEntityId(entityId);
        return reportColumn;
    }


    /**
     * Null until addColumns has run.
     */
    public MulOrgQPRpt getQpRpt() {
        return qpRpt;
    }

    public void setOldPlugin(AccBalanceQueryRpt oldPlugin) {
        this.oldPlugin = oldPlugin;
    }

    /**
     * Because addColumns reads this, delegating makes column building use the old plugin's
     * parameters.
     */
    @Override
    public ReportQueryParam getQueryParam() {
        return this.oldPlugin != null ? this.oldPlugin.getQueryParam() : super.getQueryParam();
    }

    @Override
    public Object getSelectedObj() {
        return this.oldPlugin != null ? this.oldPlugin.getSelectedObj() : super.getSelectedObj();
    }
}
