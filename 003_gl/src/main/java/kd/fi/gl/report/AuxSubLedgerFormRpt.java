/*
 * Drives the auxiliary sub-ledger report form: it registers the voucher-number hyperlink, the
 * export toolbar item and the account F7 filter, and adds the page id and an openType value to
 * each query. Whatever openType was added in beforeQuery is removed from the cached show parameter
 * in afterQuery, so a later query without it blanks the stale filter item. Returned rows are
 * post-processed in processRowData. For large batches it copies configured voucher fields onto
 * each row by entry id. With flex personalization on, it swaps base-data assist values for the
 * record with the same masterid in the row's org, loaded in one cache read per type.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class AuxSubLedgerFormRpt extends BaseAuxSubLedgerFormRpt {

    /**
     * Used only to log the processed rows when debug tracing is on.
     */
    private static final Log LOGGER = LogFactory.getLog(AuxSubLedgerFormRpt.class);

    /**
     * Left empty without calling super, so this form does no filter-summary formatting of its own.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
    }

    @Override
    protected boolean isBasecurrency(FilterInfo filter) {
        // The currency type is worked out from this form's filter, as the query form works it
        // out. Base and native both count as base currency.
        CurType curType = new MulOrgQPRpt(filter, "t_rpt_aux_subledger").getCurType();
        return curType == CurType.BASE || curType == CurType.NATIVE;
    }

    /**
     * Passes true for isShowAccount whatever the caller gives, so the widths always include the
     * account column.
     */
    @Override
    protected Map<String, String> getColWidth(boolean showCurrencyCol, boolean exportExcel,
                                              boolean isBaseCurrency, boolean showQty, boolean showPrice, DynamicObject account, boolean isShowAccount) {
        return super.getColWidth(showCurrencyCol, exportExcel, isBaseCurrency, showQty, showPrice, account, true);
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the exportcuracc item of toolbarap are routed to this form's item-click
        // handling.
        addItemClickListeners("toolbarap", "exportcuracc");

        ReportList list = (ReportList) getControl("reportlistap");
        list.addHyperClickListener(evt -> {
            // The clicked row is found from the model's current row of the report list, then read
            // from the report model at that index.
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            switch (evt.getFieldName()) {
                case "voucherno":
                    long voucherId = rowData.getLong("voucherid");
                    long orgId = rowData.getLong("org_id");
                    // A row whose voucherid is 0 opens nothing.
                    if (voucherId != 0) {
                        VoucherUtil.hyperVoucher(orgId, voucherId, getView());
                    }
                    break;
                default:
                    break;
            }
        });

        // only accounts with assistant accounting can be selected
        BasedataEdit acc = (BasedataEdit) getControl("account");
        acc.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // The condition is appended to the selector's existing list filters each time the F7
            // opens.
            filterParam.getQFilters().add(new QFilter("isassist", "=", "1"));
        });
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Puts the view's page id into the query's custom parameters.
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
        // pass openType into the filter, or clear a stale one
        Object openType = getView().getFormShowParameter().getCustomParam("openType");
        FilterItemInfo openTypeFilter = queryParam.getFilter().getFilterItem("openType");
        if (Objects.nonNull(openType)) {
            queryParam.getFilter().addFilterItem("openType", openType);
        } else if (Objects.nonNull(openTypeFilter)) {
            // The stale item is kept but its value is set to an empty string rather than removed.
            openTypeFilter.setValue("");
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // after query remove openType
        getView().getFormShowParameter().setCustomParam("openType", null);
        // Re-caches the show parameter so the cleared openType is what the next beforeQuery reads;
        // without this it would be sent again.
        getView().cacheFormShowParameter();
    }

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        ReportBatchQueryInfo reportBatchQueryInfo = queryParam.byBatchInfo();
        // Normal batches go through the superclass; only large-data batches fill voucher fields
        // here.
        if (!reportBatchQueryInfo.isLargeData()) {
            super.processRowData(gridId, rowData, queryParam);
        } else {
            List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(getView().getEntityId());
            // Voucher info is keyed by the row's fentryid, which the loop below looks up.
            Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);
            for (DynamicObject row : rowData) {
                Long fentryid = row.getLong("fentryid");
                // Rows without an entry id are skipped, and so is every row when no display fields
                // are configured.
                if (fentryid == 0 || displayFields == null || displayFields.isEmpty()) {
                    continue;
                }

                DynamicObject voucherObj = vchMap.get(fentryid);
                if (Objects.isNull(voucherObj)) {
                    continue;
                }
                for (ReportFieldSettingVo vo : displayFields) {
                    // Each configured field is copied from the voucher object's property named by
                    // its field mark.
                    row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
                }
            }
        }
        if (BillParamService.flexPersonalEnable()) {
            List<FilterItemInfo> flexFilterItems = queryParam.getFilter().getFlexFilterItems();
            List<Tuple2<String, String>> tupleList = getAssistCols(flexFilterItems);
            int no = 0;
            List<String> assistBaseCols = new ArrayList<>(10);
            for (Tuple2<String, String> tuple2 : tupleList) {
                // Columns are numbered by position in the flex filter list. With items f1 (base
                // data) and f2 (non-base), f1 maps to assval and f2 to assval1. Only assval is
                // kept, since non-base items still use up an index. A flex field missing from
                // bd_asstacttype has a null type and is treated as base.
                String name = no == 0 ? "assval" : "assval" + no;
                if (!"nonbase".equals(tuple2.t1)) {
                    assistBaseCols.add(name);
                }
                no++;
            }
            // Keyed org id, then assist type name, then masterid, holding the id to show; it
            // starts with the row's own id.
            Map<Long, Map<String, Map<Long, Long>>> assistDataMasterIdToId = new HashMap<>(10);
            // Every id per type that must be loaded, across all orgs, so each type is read from
            // cache once.
            Map<String, Set<Long>> assistTypeIdMap = new HashMap<>(64);
            for (DynamicObject dyn : rowData) {
                DynamicObject orgObj = dyn.getDynamicObject("org");
                if (orgObj == null) {
                    continue;
                }
                long orgid = orgObj.getLong("id");
                for (String assistBaseCol : assistBaseCols) {
                    DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
                    // Values whose type has no masterid property are left untouched.
                    if (assistObj == null || !assistObj.containsProperty("masterid")) {
                        continue;
                    }
                    long masterid = assistObj.getLong("masterid");
                    long id = assistObj.getLong("id");

                    String assistTypeName = assistObj.getDynamicObjectType().getName();
                    assistDataMasterIdToId.computeIfAbsent(orgid, k -> new HashMap<>())
                            .computeIfAbsent(assistTypeName, k -> new HashMap<>(10))
                            .put(masterid, id);
                    assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64))
                            .add(assistObj.getLong("id"));
                }
            }
            for (Map.Entry<Long, Map<String, Map<Long, Long>>> assistDataEntry : assistDataMasterIdToId.entrySet()) {
                Long orgId = assistDataEntry.getKey();
                Map<String, Map<Long, Long>> assistNumberValues = assistDataEntry.getValue();
                for (Map.Entry<String, Map<Long, Long>> assistNumberValuesEntry : assistNumberValues.entrySet()) {
                    String assistTypeName = assistNumberValuesEntry.getKey();
                    Map<Long, Long> masterIdToId = assistNumberValuesEntry.getValue();
                    Set<Long> masterids = masterIdToId.keySet();
                    // Looks up, for this org, the base-data records of the type whose masterid is
                    // among those seen in the rows.
                    QFilter filter = new QFilter("masterid", "in", masterids);
                    DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseData(assistTypeName,
                            orgId, filter, "id,masterid");
                    for (DynamicObject assistObj : assistObjs) {
                        // computeIfPresent only replaces ids for masterids already collected. If
                        // several records share a masterid, the last one returned wins.
                        masterIdToId.computeIfPresent(assistObj.getLong("masterid"), (k, v) -> assistObj.getLong("id"));
                        // Both the original row ids and the org-specific ids stay in the load set.
                        assistTypeIdMap.computeIfAbsent(assistTypeName, k -> new HashSet<>(64))
                                .add(assistObj.getLong("id"));
                    }
                }
            }

            Map<String, Map<Long, DynamicObject>> assistDynMap = new HashMap<>(10);
            for (Map.Entry<String, Set<Long>> assistTypeIdEntry : assistTypeIdMap.entrySet()) {
                String assistTypeName = assistTypeIdEntry.getKey();
                Set<Long> idSet = assistTypeIdEntry.getValue();
                if (CollectionUtils.isNotEmpty(idSet)) {
                    // Loads the records by id from cache; the keys are cast back to Long when
                    // stored per type.
                    Map<Object, DynamicObject> assistObjsMap = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), assistTypeName);
                    for (Map.Entry<Object, DynamicObject> assistEntry : assistObjsMap.entrySet()) {
                        assistDynMap.computeIfAbsent(assistTypeName, k -> new HashMap<>(10))
                                .put((Long) assistEntry.getKey(), assistEntry.getValue());
                    }
                }
            }

            // Second pass over the rows, replacing each base assist value using the maps built
            // above.
            for (DynamicObject dyn : rowData) {
                DynamicObject orgObj = dyn.getDynamicObject("org");
                if (orgObj == null) {
                    continue;
                }
                long orgid = orgObj.getLong("id");
                Map<String, Map<Long, Long>> assistNumberValues = assistDataMasterIdToId.get(orgid);
                // Rows whose org contributed no assist values in the first pass are not changed.
                if (assistNumberValues == null || assistNumberValues.isEmpty()) {
                    continue;
                }
                for (String assistBaseCol : assistBaseCols) {
                    DynamicObject assistObj = dyn.getDynamicObject(assistBaseCol);
                    if (assistObj == null) {
                        continue;
                    }
                    String assistTypeName = assistObj.getDynamicObjectType().getName();
                    if (!assistNumberValues.containsKey(assistTypeName)) {
                        continue;
                    }
                    Map<Long, Long> masterIdToId = assistNumberValues.get(assistTypeName);
                    // The row's current masterid selects the org-specific id resolved by the query
                    // above, or the row's own id if the query found nothing.
                    Long id = masterIdToId.get(assistObj.getLong("masterid"));
                    if (Objects.isNull(assistDynMap.get(assistTypeName))) {
                        continue;
                    }
                    // Both the column object and its _id companion are set, so the two stay
                    // consistent.
                    dyn.set(assistBaseCol, assistDynMap.get(assistTypeName).get(id));
                    dyn.set(assistBaseCol + "_id", id);
                }
            }
        }
        // The whole row collection is logged only when DebugTrace is enabled.
        if (DebugTrace.enable()) {
            LOGGER.info("AuxSubledger process data:" + rowData);
        }
    }

    /**
     * Classifies each flex filter field as base or nonbase from its valuetype in bd_asstacttype.
     * It returns pairs of (type, field) in the same order as the filter items, and that order
     * gives the assval column numbering in processRowData.
     */
    private List<Tuple2<String, String>> getAssistCols(List<FilterItemInfo> flexFilterItems) {
        List<String> flexList = flexFilterItems.stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        QFilter qFilter = new QFilter("flexfield", "in", flexList);
        // One query covers all flex fields; fields with no matching record end up with no entry in
        // map.
        DynamicObjectCollection queryOne = QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype", new QFilter[]{qFilter});
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dyn : queryOne) {
            String valType = dyn.getString("valuetype");
            String flexField = dyn.getString("flexfield");
            // A valuetype that AssistValueType does not count as base data is tagged nonbase, so
            // no masterid remapping is done for it.
            if (!AssistValueType.isBaseData(valType)) {
                map.put(flexField, "nonbase");
            } else {
                map.put(flexField, "base");
            }
        }
        List<Tuple2<String, String>> result = new ArrayList<>(flexList.size());
        for (String s : flexList) {
            String type = map.get(s);
            // map.get yields null for unmatched fields, so the pair's type is null, not nonbase.
            result.add(new Tuple2<>(type, s));
        }
        return result;
    }
}
