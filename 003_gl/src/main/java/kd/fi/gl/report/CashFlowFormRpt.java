/*
 * Backs a cash-flow report form: it checks and completes the query filter, reshapes each batch of
 * returned rows, and opens a drill-down target when an amount cell is clicked. Filter edits are
 * kept consistent in propertyChanged and the show helpers, which switch between period and
 * date-range mode, keep the two internal-cash-flow checkboxes exclusive and rebuild level and
 * common-assist fields. processRowData indents names, numbers top-level items, blanks repeated
 * names and orgs, and clears isleaf on rows that cannot be drilled, which packageData and the
 * hyperlink handler then read. Between batches it keeps state in the distributed cache under the
 * page id plus "count" or "exportItemMap". An "exportexcel" page-cache flag, set in
 * beforeItemClick and removed in afterDoOperation, changes that processing while an export runs.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Report plugin whose public methods are hooks the report framework calls; filter-level behaviour
 * comes from AssistRptFilterPlugin and is extended here with cash-flow-specific rules.
 */
public class CashFlowFormRpt extends AssistRptFilterPlugin {
    public static final String IS_FROM_HYPER = "isFromHyper";
    private static final String FSEQ = "fseq";
    /**
     * Thirty-nine localized ordinal prefixes, each ending in the enumeration comma; getNumber
     * picks one by a running count of top-level rows, wrapping around after the last.
     */
    private String[] numberPrefixes = {ResManager.loadKDString("一、", "CashFlowFormRpt_0", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二、", "CashFlowFormRpt_1", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三、", "CashFlowFormRpt_2", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("四、", "CashFlowFormRpt_3", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("五、", "CashFlowFormRpt_4", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("六、", "CashFlowFormRpt_5", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("七、", "CashFlowFormRpt_6", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("八、", "CashFlowFormRpt_7", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("九、", "CashFlowFormRpt_8", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十、", "CashFlowFormRpt_9", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十一、", "CashFlowFormRpt_10", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十二、", "CashFlowFormRpt_11", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十三、", "CashFlowFormRpt_12", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十四、", "CashFlowFormRpt_13", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十五、", "CashFlowFormRpt_14", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十六、", "CashFlowFormRpt_15", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十七、", "CashFlowFormRpt_16", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十八、", "CashFlowFormRpt_17", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("十九、", "CashFlowFormRpt_18", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十、", "CashFlowFormRpt_19", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十一、", "CashFlowFormRpt_20", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十二、", "CashFlowFormRpt_21", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十三、", "CashFlowFormRpt_22", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十四、", "CashFlowFormRpt_23", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十五、", "CashFlowFormRpt_24", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十六、", "CashFlowFormRpt_25", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十七、", "CashFlowFormRpt_26", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十八、", "CashFlowFormRpt_27", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("二十九、", "CashFlowFormRpt_28", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十、", "CashFlowFormRpt_29", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十一、", "CashFlowFormRpt_30", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十二、", "CashFlowFormRpt_31", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十三、", "CashFlowFormRpt_32", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十四、", "CashFlowFormRpt_33", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十五、", "CashFlowFormRpt_34", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十六、", "CashFlowFormRpt_35", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十七、", "CashFlowFormRpt_36", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十八、", "CashFlowFormRpt_37", "fi-gl-formplugin", new Object[0]), ResManager.loadKDString("三十九、", "CashFlowFormRpt_38", "fi-gl-formplugin", new Object[0])};
    private static final Log logger = LogFactory.getLog(CashFlowFormRpt.class);
    public static final String EXPORTEXCEL = "exportexcel";
    public static final String COUNT = "count";
    public static final String EXPORT_ITEM_MAP = "exportItemMap";
    private static final String FIELD_NAME = "fieldname";
    public static final String REMOVE_VERSION_NAME = "removeVersionName";
    public static final String VERSION_ITEM = "versionItem";
    private static final String ITEM_LONGNUMBER = "cfitemid.longnumber";
    /**
     * Shared across requests rather than per view, so processRowData can continue the prefix
     * counter and the export name list between separate row batches of the same page; keys are the
     * page id followed by a suffix.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);

    public void initialize() {
        super.initialize();
    }

    /**
     * The four flags below are read once here and captured by the click handler, so they reflect
     * the filter at registration; the captured filter object is still read again at click time for
     * showcomassist and showorg.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList control = (ReportList)this.getControl("reportlistap");
        FilterInfo filter = this.getQueryParam().getFilter();
        boolean isQueryByPeriod = filter.getBoolean("isquerybyperiod");
        boolean isShowAssist = filter.getBoolean("showassist");
        boolean isUnShowInsideCf = filter.getBoolean("unshowinsidecf");
        boolean isOnlyShowInsideCf = filter.getBoolean("onlyshowinsidecf");
        // On an amount hyperlink, works out which auxiliary groups the clicked row stands for,
        // then opens the account balance report, the daily report or the cash-flow list, in that
        // order of preference.
        control.addHyperClickListener((evt) -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            IReportListModel listModel = control.getReportModel();
            DynamicObject rowData = listModel.getRowData(rowIndex);
            String name = evt.getFieldName();
            String number = rowData.getString("number");
            String cfItemName = rowData.getString("name");
            long orgId = rowData.getLong("orgid_id");
            // Null when common assist is not shown; isShowCFItem and showCFItem both treat null
            // like an empty map.
            Map<String, Long> comassistVals = filter.getBoolean("showcomassist") ? this.getComassistVals(rowData) : null;
            Set<Long> assgrpSet = new HashSet(8);
            boolean isOrgAssgrp = false;
            if (isShowAssist) {
                // With the number equal to the previous row's, this holds only when that previous
                // row is a leaf and, if orgs are shown, has the same org; the clicked row is then
                // a detail line under its item and only its own group is passed on.
                if (rowIndex != 1 && number.equals(listModel.getRowData(rowIndex - 1).getString("number")) && (!number.equals(listModel.getRowData(rowIndex - 1).getString("number")) || listModel.getRowData(rowIndex - 1).getBoolean("isleaf")) && (!filter.getBoolean("showorg") || !number.equals(listModel.getRowData(rowIndex - 1).getString("number")) || listModel.getRowData(rowIndex - 1).getLong("orgid_id") == orgId)) {
                    assgrpSet.add(rowData.getLong("assgrp_id"));
                    // isOrgAssgrp later decides whether showCFItem may drop zero group ids; it is
                    // set only when the previous row belongs to the same org.
                    if (listModel.getRowData(rowIndex - 1).getLong("orgid_id") == orgId) {
                        isOrgAssgrp = true;
                    }
                } else {
                    // Otherwise the clicked row is taken as the head of a block and the groups of
                    // the rows below it are gathered instead of its own.
                    int rowCount = listModel.getRowCount();

                    // Scans downward and stops at the first row with another number or org; for
                    // example rows 6 to 8 sharing the number and org of clicked row 5 contribute
                    // their three group ids, while row 5's own group is not added.
                    for(int i = rowIndex + 1; i < rowCount; ++i) {
                        DynamicObject row = listModel.getRowData(i);
                        if (!number.equals(row.getString("number")) || orgId != row.getLong("orgid_id")) {
                            break;
                        }

                        assgrpSet.add(row.getLong("assgrp_id"));
                    }

                    isOrgAssgrp = true;
                }
            } else if (isUnShowInsideCf || isOnlyShowInsideCf) {
                // Without auxiliary rows, an internal-cash-flow filter still needs the groups
                // whose values point at internal partners, so they are queried from the ledger.
                assgrpSet = this.getIntAssgrp(filter, orgId, rowData.getLong("cfitemid_id"));
            }

            boolean isleaf = rowData.getBoolean("isleaf");
            // Rows flagged isprefit with a name go to a balance report before any number test; the
            // period flag picks the period-based balance report or the date-based daily report.
            if (cfItemName != null && rowData.getBoolean("isprefit")) {
                if (isQueryByPeriod) {
                    this.showAccountBalance(cfItemName, rowData);
                } else {
                    this.showDailyAccountBalance(cfItemName, rowData);
                }
            } else if (this.isShowAccBal(number)) {
                if (isQueryByPeriod) {
                    this.showAccountBalance(cfItemName, rowData);
                } else {
                    this.showDailyAccountBalance(cfItemName, rowData);
                }
            } else if (this.isShowCFItem(number, orgId, (Long)(assgrpSet.size() == 0 ? 0L : assgrpSet.iterator().next()), isleaf, comassistVals, cfItemName)) {
                this.showCFItem(number, name, orgId, assgrpSet, rowData, filter, comassistVals, isOrgAssgrp);
            }

        });
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"labelperiod", "labeldate"});
    }

    private Optional<DynamicObject> getMinStartPeriod() {
        String minPeirodStr = this.getPageCache().get("_minPeirodId");
        if (minPeirodStr == null) {
            return Optional.empty();
        } else {
            long minPeriodId = Long.parseLong(minPeirodStr);
            return Optional.ofNullable(BusinessDataServiceHelper.loadSingle(minPeriodId, "bd_period"));
        }
    }

    /**
     * Builds the set of auxiliary group ids, for one cash-flow item and org, whose values
     * reference a customer, supplier, business partner or org flagged as internal. It reads the
     * flex field names of those four sources, queries matching cash-flow ledger rows, parses each
     * group's value JSON into an index from base id to group ids, narrows each source's ids to
     * internal ones and maps them back to groups.
     */
    private Set<Long> getIntAssgrp(FilterInfo filter, long orgId, long cfItemId) {
        Map<String, List<String>> flexfieldMap = this.getBaseFlwxfield();
        List<String> customerFlexfield = flexfieldMap.getOrDefault("bd_customer", new ArrayList());
        List<String> supplierFlexfield = flexfieldMap.getOrDefault("bd_supplier", new ArrayList());
        List<String> bizpartnerFlexfield = flexfieldMap.getOrDefault("bd_bizpartner", new ArrayList());
        List<String> orgresultFlexfield = flexfieldMap.getOrDefault("bos_org", new ArrayList());
        List<String> allFlexfield = new ArrayList(customerFlexfield);
        allFlexfield.addAll(supplierFlexfield);
        allFlexfield.addAll(bizpartnerFlexfield);
        allFlexfield.addAll(orgresultFlexfield);
        Set<Long> intCustomer = new HashSet(16);
        Set<Long> intSupplier = new HashSet(16);
        Set<Long> intBizpartner = new HashSet(16);
        Set<Long> intOrgresult = new HashSet(16);
        Map<Long, Set<Long>> baseId2AssgrpId = new HashMap(16);
        List<QFilter> list = new ArrayList(8);
        // An org id of 0 means the row carries no org, so the filter's org is used.
        list.add(new QFilter("org", "=", orgId == 0L ? filter.getLong("org") : orgId));
        list.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        // The ledger is matched on the item's masterid, not on the id shown in the row.
        DynamicObject cashflow = BusinessDataServiceHelper.loadSingleFromCache(cfItemId, "gl_cashflowitem", "masterid");
        list.add(new QFilter("cfitem", "=", cashflow.getLong("masterid")));
        list.add(new QFilter("assgrp", "!=", 0L));
        list.add(new QFilter("currency", "=", filter.getLong("currency")));
        // In period mode both ends of the window are the start period; in date mode they become
        // the periods containing the begin and end dates, keeping the start period when a lookup
        // finds none.
        Long periodId = filter.getLong("startperiod");
        Long periodEndId = periodId;
        if (!filter.getBoolean("isquerybyperiod")) {
            DynamicObject periodBegin = GLUtil.getPeriodByDate(filter.getDate("datebegin"), filter.getLong("periodtype"));
            if (periodBegin != null) {
                periodId = periodBegin.getLong("id");
            }

            DynamicObject periodEnd = GLUtil.getPeriodByDate(filter.getDate("dateend"), filter.getLong("periodtype"));
            if (periodEnd != null) {
                periodEndId = periodEnd.getLong("id");
            }
        }

        // Rows must still be open after the window start, begin no later than its end, and start
        // no earlier than periodId rounded down by integer division to a multiple of
        // GLUtil.TYPE_PERIOD_L.
        list.add(new QFilter("endperiod", "in", PeriodUtil.getPeriodIds(">", periodId)));
        list.add(new QFilter("period", "<=", periodEndId));
        list.add(new QFilter("period", ">=", periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        // Sorted by assgrp so repeated groups arrive next to each other and the single remembered
        // id below is enough to parse each group once.
        DataSet ds = QueryServiceHelper.queryDataSet("CashFlowFormRpt", "gl_cashflow", "assgrp,assgrp.assvals", list.toArray(new QFilter[0]), "assgrp");
        // Closes the dataset in every case; if the loop failed, an error from close is attached to
        // that failure as suppressed instead of replacing it.
        Throwable failure = null;

        try {
            long assgrp = 0L;

            for (Row row : ds) {
                // 过滤重复值
                if (assgrp == 0L || assgrp != row.getLong("assgrp")) {
                    assgrp = row.getLong("assgrp");
                    // Null for a group with blank values, in which case the group adds nothing.
                    Map<String, Object> assgrpValueMap = this.getAssgrpValueMap(row.getString("assgrp.assvals"));
                    if (assgrpValueMap != null) {
                        for (Map.Entry<String, Object> entry : assgrpValueMap.entrySet()) {
                            String flexfield = entry.getKey();
                            // Keys outside the four sources' flex fields are ignored; the value is
                            // parsed as the referenced record's id, so a non-numeric value throws
                            // NumberFormatException.
                            if (allFlexfield.contains(flexfield)) {
                                long value = Long.parseLong(entry.getValue().toString());
                                // One base record can appear in several groups, so each id maps to
                                // a set of group ids.
                                baseId2AssgrpId.compute(value, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet(16);
                                    }

                                    v.add(row.getLong("assgrp"));
                                    return v;
                                });
                                // The first matching list wins in the order customer, supplier,
                                // partner, org, so a flex field listed under two sources is
                                // counted once.
                                if (customerFlexfield.contains(flexfield)) {
                                    intCustomer.add(value);
                                } else if (supplierFlexfield.contains(flexfield)) {
                                    intSupplier.add(value);
                                } else if (bizpartnerFlexfield.contains(flexfield)) {
                                    intBizpartner.add(value);
                                } else {
                                    intOrgresult.add(value);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (ds != null) {
                if (failure != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        // Each source set shrinks to the ids its entity marks as internal, and org ids to children
        // of the filter org in the chosen view; since every id came from the loop above, each
        // still has an entry in baseId2AssgrpId.
        intCustomer = this.getIntValue("bd_customer", intCustomer);
        intSupplier = this.getIntValue("bd_supplier", intSupplier);
        intBizpartner = this.getIntValue("bd_bizpartner", intBizpartner);
        intOrgresult = this.getIntOrg(intOrgresult, filter.getLong("org"), filter.getLong("orgview"));
        return this.getIntAssgrp(intCustomer, intSupplier, intBizpartner, intOrgresult, baseId2AssgrpId);
    }

    /**
     * Maps each of the four value sources to the flex field names of its assist types; a source
     * with no types is absent, which the getOrDefault calls above turn into an empty list.
     */
    private Map<String, List<String>> getBaseFlwxfield() {
        Map<String, List<String>> map = new HashMap(3);
        QFilter sourceF = new QFilter("valuesource", "in", new String[]{"bd_customer", "bd_supplier", "bos_org", "bd_bizpartner"});
        DataSet ds = QueryServiceHelper.queryDataSet("", "bd_asstacttype", "valuesource,flexfield", new QFilter[]{sourceF}, "valuesource");
        Throwable failure = null;

        try {
            for (Row row : ds) {
                map.compute(row.getString("valuesource"), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList(16);
                    }

                    v.add(row.getString("flexfield"));
                    return v;
                });
            }
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            if (ds != null) {
                if (failure != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return map;
    }

    /**
     * Returns null for null or blank text; malformed JSON raises a business exception that quotes
     * the raw text.
     */
    private Map<String, Object> getAssgrpValueMap(String assgrpValue) {
        if (assgrpValue != null && !assgrpValue.trim().equals("")) {
            Map assgrpValueMap = null;

            try {
                assgrpValueMap = JSONUtils.cast(assgrpValue, Map.class);
                return assgrpValueMap;
            } catch (IOException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("维度解析异常：sassval:%s", "CashFlowFormRpt_51", "fi-gl-formplugin", new Object[0]), assgrpValue));
            }
        } else {
            return null;
        }
    }

    /**
     * An empty input is returned as the same instance without querying; otherwise the result holds
     * the ids among the input whose internal_company is not 0, taken from the keys of the loaded
     * map.
     */
    private Set<Long> getIntValue(String entityName, Set<Long> ids) {
        if (ids.isEmpty()) {
            return ids;
        } else {
            Set<Long> intIds = new HashSet(16);
            QFilter idf = new QFilter("id", "in", ids);
            QFilter uFilter = new QFilter("internal_company", "!=", 0);
            Map<Object, DynamicObject> intCustomers = BusinessDataServiceHelper.loadFromCache(entityName, "id", new QFilter[]{idf, uFilter});

            for (Object key : intCustomers.keySet()) {
                intIds.add(Long.valueOf(key.toString()));
            }

            return intIds;
        }
    }

    /**
     * Keeps the ids that are child orgs of the given org under the given view; retainAll alters
     * the set returned by AccSysUtil, and that set is returned.
     */
    private Set<Long> getIntOrg(Set<Long> ids, Long orgId, Long orgViewId) {
        if (ids.isEmpty()) {
            return ids;
        } else {
            Set<Long> childOrgs = AccSysUtil.getChildOrgsByView(orgId, orgViewId, "gl_rpt_cashflow");
            childOrgs.retainAll(ids);
            return childOrgs;
        }
    }

    /**
     * Unions the group sets of every internal id across the four sources; a group referencing two
     * internal partners appears once because the result is a set.
     */
    private Set<Long> getIntAssgrp(Set<Long> intCustomer, Set<Long> intSupplier, Set<Long> intBizpartner, Set<Long> intOrgresult, Map<Long, Set<Long>> baseId2AssgrpId) {
        Set<Long> intAssgrps = new HashSet(16);

        for (Long id : intCustomer) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intSupplier) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intBizpartner) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        for (Long id : intOrgresult) {
            intAssgrps.addAll(baseId2AssgrpId.get(id));
        }

        return intAssgrps;
    }

    /**
     * Appends the period name in period mode, or "begin ~ end" as yyyy-MM-dd in date mode, to the
     * shown filter text; a missing date leaves its side empty, and a missing start period leaves
     * the text unchanged.
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        boolean isQueryByPeriod = evt.getFilter().getBoolean("isquerybyperiod");
        if (isQueryByPeriod) {
            StringBuilder sb = new StringBuilder(evt.getFormatedFilterString());
            DynamicObject startperiod = evt.getFilter().getDynamicObject("startperiod");
            if (startperiod != null) {
                String name = startperiod.getString("name");
                sb.append(ResManager.loadKDString(";  期间：", "CashFlowFormRpt_39", "fi-gl-formplugin", new Object[0])).append(name);
                evt.setFormatedFilterString(sb.toString());
            }
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            StringBuilder sb = new StringBuilder(evt.getFormatedFilterString());
            sb.append(ResManager.loadKDString(";  日期：", "CashFlowFormRpt_40", "fi-gl-formplugin", new Object[0]));
            Date date = (Date)evt.getFilter().getFilterItem("datebegin").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }

            sb.append(" ~ ");
            date = (Date)evt.getFilter().getFilterItem("dateend").getValue();
            if (date != null) {
                sb.append(format.format(date));
            }

            evt.setFormatedFilterString(sb.toString());
        }
    }

    /**
     * Marks amount and year-amount cells of non-drillable rows with a "<nolink>" prefix so the
     * cell is not rendered as a hyperlink; an array value contributes only its first element, and
     * the tests match those used by the click handler.
     */
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn column = (ReportColumn)packageDataEvent.getSource();
        String fieldKey = column.getFieldKey();
        if ("amount".equals(fieldKey) || "yearamount".equals(fieldKey)) {
            DynamicObject rowData = packageDataEvent.getRowData();
            String number = rowData.getString("number");
            long orgId = rowData.getLong("orgid_id");
            FilterInfo filter = this.getQueryParam().getFilter();
            long assgrp = filter.getBoolean("showassist") ? rowData.getLong("assgrp_id") : 0L;
            boolean isleaf = rowData.getBoolean("isleaf");
            Map<String, Long> comassistVals = filter.getBoolean("showcomassist") ? this.getComassistVals(rowData) : null;
            String name = rowData.getString("name");
            if (!this.isShowAccBal(number) && !this.isShowCFItem(number, orgId, assgrp, isleaf, comassistVals, name)) {
                Object formatValue = packageDataEvent.getFormatValue();
                if (formatValue != null) {
                    if (formatValue instanceof Object[]) {
                        Object[] arr = (Object[])formatValue;
                        packageDataEvent.setFormatValue("<nolink>" + arr[0]);
                    } else {
                        packageDataEvent.setFormatValue("<nolink>" + formatValue);
                    }
                }
            }
        }

    }

    /**
     * Rows whose number contains "{" drill into the balance reports rather than the cash-flow
     * list.
     */
    private boolean isShowAccBal(String number) {
        return number != null && number.contains("{");
    }

    /**
     * A row links to the cash-flow list only if it is a leaf with a number lacking the enumeration
     * comma. For an entity org type that is enough; otherwise it also needs an org, a group,
     * common-assist values or an empty name, so a non-entity summary row with org 0, group 0, no
     * assist values and a name gets no link.
     */
    private boolean isShowCFItem(String number, long orgId, long assgrp, boolean isleaf, Map<String, Long> comassistVals, String name) {
        if (isleaf && number != null && !number.contains("、")) {
            return !this.getModel().getValue("orgtype").equals(OrgType.ENTITY.getValue()) ? orgId != 0L || assgrp != 0L || !CollectionUtils.isEmpty(comassistVals) || StringUtils.isEmpty(name) : true;
        } else {
            return false;
        }
    }

    /**
     * For each common-assist key of the selected account table, reads the row's "<key>id" id field
     * and keeps the non-zero ones as key to id; an empty map means the row carries none.
     */
    private Map<String, Long> getComassistVals(DynamicObject rowData) {
        long accountTable = (Long)this.getModel().getValue(GLField.id_("accounttable"));
        Map<String, Long> map = (Map)ComAssistTable.get(Long.valueOf(accountTable)).getAllCommonAssistKeys().stream().filter((comassist) -> {
            return rowData.getLong(GLField.id_(new StringBuilder().append(comassist).append("id").toString())) != 0L;
        }).collect(Collectors.toMap((k) -> {
            return k;
        }, (v) -> {
            return rowData.getLong(GLField.id_(v + "id"));
        }));
        return map;
    }

    /**
     * Opens the cash-flow list in a new main tab, passing dates, org, groups, item number and long
     * number, type, book type, common-assist values and shown sub items as custom parameters.
     */
    private void showCFItem(String cfItemNumber, String name, long orgId, Set<Long> assgrps, DynamicObject rowData, FilterInfo filterInfo, Map<String, Long> comassistVals, boolean isOrgAssgrp) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        boolean isQueryByPeriod = info.getBoolean("isquerybyperiod");
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("gl_cashflowlist");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dateList = new ArrayList();
        DynamicObject period = info.getDynamicObject("startperiod");
        QFilter filter;
        // Here name is the clicked field key: "amount" starts at the period's or date range's
        // begin, while the year column starts at the earliest period of the same period type and
        // year.
        if ("amount".equals(name)) {
            Date begindate;
            if (isQueryByPeriod) {
                begindate = period.getDate("begindate");
            } else {
                begindate = info.getDate("datebegin");
            }

            dateList.add(format.format(begindate));
        } else {
            List<QFilter> qFilters = new ArrayList();
            filter = new QFilter("periodtype", "=", info.getDynamicObject("periodtype").getLong("id"));
            qFilters.add(filter);
            if (isQueryByPeriod) {
                filter = new QFilter("periodyear", "=", period.get("periodyear"));
            } else {
                DynamicObject periodByDate = GLUtil.getPeriodByDate(info.getDate("dateend"), info.getLong("periodtype"));
                if (periodByDate != null) {
                    filter = new QFilter("periodyear", "=", periodByDate.get("periodyear"));
                }
            }

            qFilters.add(filter);
            if (isQueryByPeriod) {
                qFilters.add(new QFilter("id", "<=", period.getPkValue()));
            }

            // Sorted by begin date so the first row is the year's first period; with no rows only
            // the end date is added to the list.
            DynamicObjectCollection dync = QueryServiceHelper.query("bd_period", "id, begindate, enddate", qFilters.toArray(new QFilter[0]), "begindate");
            if (dync != null && dync.size() > 0) {
                Date begindate = dync.get(0).getDate("begindate");
                dateList.add(format.format(begindate));
                // In period mode the ids of the year's periods up to the selected one are also
                // passed, so the list can match by period as well as by date.
                if (isQueryByPeriod) {
                    List<Object> periodIds = (List)dync.stream().map((m) -> {
                        return m.getLong("id");
                    }).collect(Collectors.toList());
                    para.setCustomParam("periods", periodIds);
                }
            }
        }

        Date enddate;
        if (isQueryByPeriod) {
            enddate = period.getDate("enddate");
        } else {
            enddate = info.getDate("dateend");
        }

        dateList.add(format.format(enddate));
        // A row without an org uses the filter's org.
        if (orgId == 0L) {
            para.setCustomParam("org", info.getDynamicObject("org").get("id"));
        } else {
            para.setCustomParam("org", orgId);
        }

        if (!CollectionUtils.isEmpty(assgrps)) {
            // With orgs shown and a row org that was not matched through its neighbours, zero
            // group ids are dropped; if none remain, no group parameter is sent.
            if (filterInfo.getBoolean("showorg") && orgId != 0L && !isOrgAssgrp) {
                assgrps = (Set)assgrps.stream().filter((e) -> {
                    return e != 0L;
                }).collect(Collectors.toSet());
            }

            if (!CollectionUtils.isEmpty(assgrps)) {
                // The parameter key depends on the mode: plain groups when auxiliary rows are
                // shown, otherwise the internal groups plus showinsidecf false or true for the
                // exclude or only-internal options.
                if (filterInfo.getBoolean("showassist")) {
                    para.setCustomParam("assgrp", assgrps);
                } else if (filterInfo.getBoolean("unshowinsidecf")) {
                    para.setCustomParam("showinsidecf", false);
                    para.setCustomParam("intassgrp", assgrps);
                } else if (filterInfo.getBoolean("onlyshowinsidecf")) {
                    para.setCustomParam("showinsidecf", true);
                    para.setCustomParam("intassgrp", assgrps);
                }
            }
        }

        Multimap<String, Long> comassistMultimap = HashMultimap.create();
        // Row values take precedence; only a row without them falls back to the values chosen in
        // the filter.
        if (MapUtils.isNotEmpty(comassistVals)) {
            comassistVals.forEach(comassistMultimap::put);
        } else {
            comassistMultimap.putAll(this.getComassistValuesFromFilter());
        }

        para.setCustomParam("bookeddate", dateList);
        para.setCustomParam("cfitemnumber", cfItemNumber);
        para.setCustomParam("type", rowData.getString("type"));
        para.setCustomParam("booktype", info.getDynamicObject("booktype").getLong("id") + "");
        para.setCustomParam("comassist", comassistMultimap.asMap());
        para.setCustomParam("cfitemlongnumber", rowData.getString(ITEM_LONGNUMBER));
        // Only added when the clicked item has descendant rows shown directly below it in the
        // report.
        Set<String> displayedSubNumbers = this.getDisplayedSubLongNumbers();
        if (!displayedSubNumbers.isEmpty()) {
            para.setCustomParam("sublongnumber", displayedSubNumbers);
        }

        this.getView().showForm(para);
    }

    /**
     * Collects the long numbers of the rows right after the current one that start with its long
     * number, skipping rows equal to it such as repeated auxiliary lines. The walk ends at the
     * first row whose value is null or does not share the prefix, so descendants shown elsewhere
     * are not included.
     */
    private Set<String> getDisplayedSubLongNumbers() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
        ReportList control = (ReportList)this.getControl("reportlistap");
        IReportListModel reportModel = control.getReportModel();
        Set<String> result = new HashSet(1);
        String currentItemLongNumber = (String)reportModel.getValue(currentRowIndex, ITEM_LONGNUMBER);

        // collect the sub items shown directly below the current row
        while (true) {
            ++currentRowIndex;
            String iterItemLongNumber = (String)reportModel.getValue(currentRowIndex, ITEM_LONGNUMBER);
            if (iterItemLongNumber == null || !iterItemLongNumber.startsWith(currentItemLongNumber)) {
                return result;
            }

            if (!iterItemLongNumber.equals(currentItemLongNumber)) {
                result.add(iterItemLongNumber);
            }
        }
    }

    /**
     * Reads, for each common-assist key, the multi-select values the user picked in the filter
     * entity and maps the key to each picked id; the multimap keeps one copy of a repeated pair.
     */
    private Multimap<String, Long> getComassistValuesFromFilter() {
        Multimap<String, Long> result = HashMultimap.create();
        ComAssistTable comAssistTable = ComAssistTable.get((Long)this.getModel().getValue(GLField.id_("accounttable")));

        for (String comassistKey : comAssistTable.getAllCommonAssistKeys()) {
            DynamicObjectCollection comassistValues = this.getModel().getDataEntity().getDynamicObjectCollection(comassistKey);
            if (!comassistValues.isEmpty()) {
                for (DynamicObject comassistValue : comassistValues) {
                    result.put(comassistKey, comassistValue.getLong("fbasedataid_id"));
                }
            }
        }

        return result;
    }

    /**
     * The two labels switch the filter between period and date-range entry.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label) {
            Label label = (Label)source;
            String key = label.getKey();
            switch(key) {
                case "labelperiod":
                    this.showPeriod();
                    break;
                case "labeldate":
                    this.showDate();
                    break;
            }
        }

    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key) {
            case "close":
                this.getView().close();
                break;
        }

    }

    /**
     * After a saved scheme is loaded, restores the entry mode it stored and reapplies the earliest
     * allowed date.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        if (scheme.getBoolean("isquerybyperiod")) {
            this.showPeriod();
        } else {
            this.showDate();
        }

        this.resetDateRange();
    }

    /**
     * Starting an export sets the page flag and resets the shared counter to "0", so the exported
     * rows are numbered from the first prefix again.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch(itemKey) {
            case "exportexcel":
                this.getPageCache().put("exportexcel", "true");
                this.cache.put(this.getView().getPageId() + "count", "0");
                break;
        }

    }

    /**
     * The export flag lives only for one export; removing it returns processRowData to normal
     * display handling.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("exportexcel")) {
            this.getPageCache().remove("exportexcel");
        }

    }

    /**
     * Hides the period field, shows the date range and records date mode in the model.
     */
    private void showDate() {
        IReportView view = this.getView();
        view.setVisible(false, new String[]{"startperiod"});
        view.setVisible(true, new String[]{"daterange"});
        this.getModel().setValue("isquerybyperiod", false);
    }

    /**
     * Reverse of showDate: shows the period field, hides the date range and records period mode.
     */
    private void showPeriod() {
        IReportView view = this.getView();
        view.setVisible(true, new String[]{"startperiod"});
        view.setVisible(false, new String[]{"daterange"});
        this.getModel().setValue("isquerybyperiod", true);
    }

    /**
     * Passes true to getABQueryParam so the filter carries a single org and the date range, and
     * marks the target as opened from a hyperlink.
     */
    private void showDailyAccountBalance(String cfItemName, DynamicObject rowData) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("gl_rpt_daily");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getABQueryParam(cfItemName, true, rowData);
        parameter.setQueryParam(queryParam);
        parameter.setCustomParam(IS_FROM_HYPER, Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    private void showAccountBalance(String cfItemName, DynamicObject rowData) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("gl_rpt_accountbalance");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = this.getABQueryParam(cfItemName, false, rowData);
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    /**
     * Builds the balance report filter from the current query: the account set follows the item
     * name text, and flag chooses between single org with dates (daily report) and an orgs entry
     * (period balance report).
     */
    private ReportQueryParam getABQueryParam(String cfItemName, Boolean flag, DynamicObject rowData) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo info = param.getFilter();
        QFilter isCash = (new QFilter("iscash", "=", true)).or(new QFilter("isbank", "=", true));
        QFilter isCashEQ = new QFilter("iscashequivalent", "=", true);
        List<QFilter> qFilters = new ArrayList();
        // The longer phrase is tested inside the shorter: a name with "cash and cash equivalents"
        // takes cash, bank and equivalent accounts, one with only "cash equivalents" takes
        // equivalents, and one with just "cash" takes cash and bank accounts. Tests use the
        // localized text.
        if (cfItemName.contains(ResManager.loadKDString("现金等价物", "CashFlowFormRpt_41", "fi-gl-formplugin", new Object[0]))) {
            if (cfItemName.contains(ResManager.loadKDString("现金及现金等价物", "CashFlowFormRpt_42", "fi-gl-formplugin", new Object[0]))) {
                qFilters.add(isCash.or(isCashEQ));
            } else {
                qFilters.add(isCashEQ);
            }
        } else if (cfItemName.contains(ResManager.loadKDString("现金", "CashFlowFormRpt_43", "fi-gl-formplugin", new Object[0]))) {
            qFilters.add(isCash);
        } else if (rowData.getBoolean("isprefit")) {
            qFilters.add(new QFilter("pltype", "!=", '0'));
            qFilters.add(new QFilter("accounttype.accounttype", "not in", Arrays.asList("A", "B", "C")));
        }

        long accountTableId = info.getLong("accounttable");
        long orgId = info.getLong("org");
        long bookTypeId = info.getLong("booktype");
        Set<Long> accountIds = AccountUtils.queryAccountIds(orgId, accountTableId, qFilters);
        // The table's maximum level is passed as the account level.
        int accountLevel = BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable").getInt("maxlevel");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgview", info.getLong("orgview"));
        filter.addFilterItem("booktype", bookTypeId);
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("accounttable", accountTableId);
        filter.addFilterItem("accountlevel", accountLevel);
        filter.addFilterItem("account", accountIds);
        filter.addFilterItem("issubstractpl", true);
        if (flag) {
            filter.addFilterItem("org", orgId);
            filter.addFilterItem("datebegin", info.getDate("datebegin"));
            filter.addFilterItem("dateend", info.getDate("dateend"));
        } else {
            filter.addFilterItem("orgs", orgId);
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * For a new form: fills the level choices for the org, copies the start period's dates, bounds
     * the date range, builds the common-assist fields, sets the auxiliary entry state, and starts
     * in period mode.
     */
    public void afterCreateNewData(EventObject e) {
        this.setItemLevel(this.getModel().getValue("org_id"));
        this.setDate((DynamicObject)this.getModel().getValue("startperiod"));
        this.resetDateRange();
        this.setComassistFilds();
        this.setVisibleAssistEntry();
        this.showPeriod();
    }

    /**
     * Fills the level combo with max entries and selects the one at index max - 1, so with max 3
     * the third entry is chosen; an empty list leaves the combo untouched.
     */
    private void setItemLevel(Object orgId) {
        int max = GLUtil.getCFItemMaxLevel(orgId);
        List<ComboItem> com = ReportFormUtil.createItemList(max);
        if (com != null && !com.isEmpty()) {
            ComboEdit levelEdit = (ComboEdit)this.getControl("itemlevel");
            levelEdit.setComboItems(com);
            this.getModel().setValue("itemlevel", com.get(max - 1).getValue());
        }
    }

    /**
     * Copies the selected flex items into the filter first, then rejects a missing level, a
     * VIRTUAL_M org type, or a missing period or date in the current mode, each with a tip. On
     * success it prepares the parameter and drops the cached counter and export names, so the new
     * result numbers top-level items from the start.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IReportView view = this.getView();
        if (queryParam != null && queryParam.getFilter() != null) {
            FilterInfo filterInfo = queryParam.getFilter();
            GlFormUtil.setSelectedFlexItems(this.getModel(), (EntryGrid)this.getControl("entryentity"), filterInfo);
            String itemlevel = filterInfo.getString("itemlevel");
            if (itemlevel == null) {
                view.showTipNotification(ResManager.loadKDString("请输入项目级次。", "CashFlowFormRpt_45", "fi-gl-formplugin", new Object[0]));
                return false;
            } else if (OrgType.VIRTUAL_M.getValue().equals(filterInfo.getString("orgtype"))) {
                view.showTipNotification(ResManager.loadKDString("该虚体下的核算组织本位币不同，无法查询。", "CashFlowFormRpt_46", "fi-gl-formplugin", new Object[0]));
                return false;
            } else {
                boolean isQueryByPeriod = queryParam.getFilter().getBoolean("isquerybyperiod");
                if (isQueryByPeriod) {
                    DynamicObject period = filterInfo.getDynamicObject("startperiod");
                    if (period == null) {
                        view.showTipNotification(ResManager.loadKDString("请先选择“期间”。", "CashFlowFormRpt_47", "fi-gl-formplugin", new Object[0]));
                        return false;
                    }
                } else if (filterInfo.getDate("datebegin") == null || filterInfo.getDate("dateend") == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择“日期”。", "CashFlowFormRpt_48", "fi-gl-formplugin", new Object[0]));
                    return false;
                }

                this.beforeQuerySetParam(queryParam);
                this.cache.remove(this.getView().getPageId() + "count");
                this.cache.remove(this.getView().getPageId() + "exportItemMap");
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A loaded scheme can carry another org, so the level choices are rebuilt for it.
     */
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        this.setItemLevel(scheme.getLong("org_id"));
    }

    /**
     * Only the first change is read, and a null new value stops all handling, so clearing a field
     * triggers none of the syncing below.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        if (value != null) {
            IDataModel model = this.getModel();
            // Choosing a start period also sets the end period to it and copies its begin and end
            // dates into the date fields.
            if ("startperiod".equals(propertyName)) {
                DynamicObject period = (DynamicObject)value;
                model.setValue("endperiod", value);
                this.setDate(period);
            } else {
                Date dateBegin;
                Date dateEnd;
                if ("org".equals(propertyName)) {
                    DynamicObject org = (DynamicObject)value;
                    this.setItemLevel(org.getPkValue());
                    this.resetDateRange();
                } else if ("booktype".equals(propertyName)) {
                    this.resetDateRange();
                } else {
                    // Keeps begin no later than end by moving the other bound: a begin later than
                    // the current end also becomes the end, and an end earlier than the begin also
                    // becomes the begin.
                    if ("datebegin".equals(propertyName)) {
                        dateBegin = (Date)value;
                        dateEnd = (Date)this.getModel().getValue("dateend");
                        if (dateEnd == null || dateEnd.before(dateBegin)) {
                            this.getModel().setValue("dateend", dateBegin);
                        }
                    } else if ("dateend".equals(propertyName)) {
                        dateEnd = (Date)value;
                        dateBegin = (Date)this.getModel().getValue("datebegin");
                        if (dateBegin == null || dateBegin.after(dateEnd)) {
                            this.getModel().setValue("datebegin", dateEnd);
                        }
                    } else if ("unshowinsidecf".equals(propertyName)) {
                        // The two checkboxes exclude each other; between beginInit and endInit the
                        // other box is cleared without raising another change event, so updateView
                        // is needed to show it.
                        model.beginInit();
                        model.setValue("onlyshowinsidecf", false);
                        model.endInit();
                        this.getView().updateView("onlyshowinsidecf");
                    } else if ("onlyshowinsidecf".equals(propertyName)) {
                        model.beginInit();
                        model.setValue("unshowinsidecf", false);
                        model.endInit();
                        this.getView().updateView("unshowinsidecf");
                    } else if ("accounttable".equals(propertyName)) {
                        this.setComassistFilds();
                    } else if ("fieldname".equals(propertyName)) {
                        // A new field in an auxiliary row discards that row's typed text before
                        // the entry state is recalculated.
                        model.setValue("textinput", (Object)null, e.getChangeSet()[0].getRowIndex());
                        this.setVisibleAssistEntry();
                    }
                }

            }
        }
    }

    /**
     * Does nothing when the page cache holds no minimum period id or the period cannot be loaded.
     */
    private void resetDateRange() {
        Optional<DynamicObject> minStartPeriodDynOptional = this.getMinStartPeriod();
        minStartPeriodDynOptional.ifPresent((periodDyn) -> {
            ((DateRangeEdit)this.getControl("daterange")).setMinDate(periodDyn.getDate("begindate"));
        });
    }

    /**
     * Clears every model field whose key starts with "comassist", skipping ones already null.
     */
    protected void cleanComAssistValue() {
        Set<String> comAssistFields = (Set)this.getModel().getDataEntityType().getAllFields().keySet().stream().filter((field) -> {
            return field.startsWith("comassist");
        }).collect(Collectors.toSet());
        comAssistFields.forEach((comAssistField) -> {
            Object value = this.getModel().getValue(comAssistField);
            if (Objects.nonNull(value)) {
                this.getModel().setValue(comAssistField, (Object)null);
            }

        });
    }

    /**
     * A null period leaves both dates unchanged.
     */
    private void setDate(DynamicObject period) {
        if (period != null) {
            Date begindate = (Date)period.get("begindate");
            Date enddate = (Date)period.get("enddate");
            this.getModel().setValue("datebegin", begindate);
            this.getModel().setValue("dateend", enddate);
        }
    }

    /**
     * Runs once per batch of rows and may run without a view, in which case the page id comes from
     * the query's custom parameters. The prefix counter continues from the cache unless this batch
     * starts at fseq 1; for example a first batch with three top-level items stores 3, so the next
     * batch's first top-level row gets the fourth prefix.
     */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        logger.info("processRowData----start--rowData:" + rowData.size() + "gridPK:" + gridPK);
        FilterInfo filter = queryParam.getFilter();
        String pageId;
        if (this.getView() != null) {
            pageId = this.getView().getPageId();
            long orgId = (Long)this.getModel().getValue("org_id");
            long endPeriod = this.getEndPeriod(filter);
        } else {
            pageId = (String)queryParam.getCustomParam().get("pageId");
            long orgId = (Long)queryParam.getCustomParam().get("orgId");
            long endPeriod = (Long)queryParam.getCustomParam().get("endPeriodId");
        }

        // Holds the previous row's name (under "number") and org id, so a repeat in the next row
        // can be blanked; the org entry exists only when orgs are shown.
        Map<String, String> accMap = new HashMap();
        accMap.put("number", "");
        if (existOrg(filter)) {
            accMap.put("orgid_id", "");
        }

        List<String> exportCfitemNames = (List)this.getCache("exportItemMap", pageId, new ArrayList());
        String cacheCount = this.cache.get(pageId + "count");
        boolean isFirstPageRows = !rowData.isEmpty() && rowData.get(0).getInt("fseq") == 1;
        int count = cacheCount != null && !isFirstPageRows ? Integer.parseInt(cacheCount) : 0;

        for (DynamicObject obj : rowData) {
            // Indentation is applied before the prefix, but level-1 rows get no indent, so their
            // prefix still lands at the start of the name.
            this.setStyle(obj);
            count = this.setPrefixNumber(count, obj, exportCfitemNames);
            obj.set("rownumber", obj.getInt("fseq"));
            Map<String, Long> comassistVals = filter.getBoolean("showcomassist") ? this.getComassistVals(obj) : null;
            // During export, repeated names and orgs stay filled and isleaf is left as queried.
            if (this.getPageCache() != null && this.getPageCache().get("exportexcel") != null) {
                continue;
            }

            for (Map.Entry<String, String> entry : accMap.entrySet()) {
                String key = entry.getKey();
                String newValue;
                // When the org id equals the previous row's, the shown org field is cleared; the
                // remembered value is the id text, so consecutive rows without an org both give
                // "null" and also match.
                if ("orgid_id".equals(key)) {
                    newValue = String.valueOf(obj.get(key));
                    if (entry.getValue().equals(newValue)) {
                        obj.set(key.replace("_id", ""), (Object)null);
                    }
                } else {
                    // Rows without an item skip the name check and keep the earlier remembered
                    // name, because continue also skips the update below.
                    if (obj.get("cfitemid") == null) {
                        continue;
                    }

                    // The comparison uses the already indented and prefixed name, so consecutive
                    // rows of one item, such as auxiliary lines, show the name only once.
                    newValue = String.valueOf(obj.get("name"));
                    if (entry.getValue().equals(newValue)) {
                        if (key.endsWith("_id")) {
                            obj.set(key.replace("_id", ""), (Object)null);
                        } else {
                            obj.set("name", "");
                        }
                    }
                }

                accMap.put(key, newValue);
            }

            // Rows with an amount that can't be drilled get isleaf false, so packageData and the
            // click handler, which both test isleaf, treat them as plain text.
            if (this.getView() != null && (obj.getBigDecimal("yearamount") != null || obj.getBigDecimal("amount") != null)) {
                String number = obj.getString("number");
                long assgrp = filter.getBoolean("showassist") ? obj.getLong("assgrp_id") : 0L;
                boolean isleaf = obj.getBoolean("isleaf");
                if (!this.isShowAccBal(obj.getString("number")) && !this.isShowCFItem(number, obj.getLong("orgid_id"), assgrp, isleaf, comassistVals, obj.getString("name"))) {
                    obj.set("isleaf", false);
                }
            }
        }

        // The counter is saved after every batch, while the prefixed names are saved only during
        // an export.
        this.cache.put(pageId + "count", count + "");
        if (this.getPageCache() != null && this.getPageCache().get("exportexcel") != null) {
            this.putCache(EXPORT_ITEM_MAP, pageId, exportCfitemNames);
        }

        logger.info("processRowData----end");
    }

    /**
     * Tells the query which field carries the flex org id.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
    }

    protected String[] getAssistValueType() {
        return new String[]{"1", "2", "3"};
    }

    /**
     * Blank text gives an empty set; otherwise a one-element set with the trimmed text.
     */
    protected void setAssistTxtValue(IDataModel model, int i, FilterItemInfo item) {
        String value = (String)model.getValue("textinput", i);
        if (value == null || kd.bos.dataentity.utils.StringUtils.isEmpty(value.trim())) {
            item.setValue(new HashSet(0));
        } else {
            Set<Object> idList = new HashSet();
            idList.add(value.trim());
            item.setValue(idList);
        }

    }

    /**
     * Prefixes level-1 names by the running count and returns the advanced count. A name already
     * recorded in an earlier export batch neither advances the count nor gets a new prefix.
     * Otherwise the count always advances, but if the name already contains the prefix without its
     * final comma, for example the numeral of "二、", the name is left as is.
     */
    private int setPrefixNumber(int count, DynamicObject obj, List<String> exportCfitemNames) {
        String oldName = obj.getString("name");
        if (obj.getInt("level") == 1) {
            if (exportCfitemNames.contains(oldName)) {
                return count;
            }

            String newPrefix = this.getNumber(count++);
            int length = newPrefix.length();
            if (!oldName.contains(newPrefix.substring(0, length - 1))) {
                obj.set("name", newPrefix + oldName);
                exportCfitemNames.add(oldName);
            }
        }

        return count;
    }

    /**
     * Whether the report shows an org column, which decides if repeated orgs are blanked.
     */
    private static boolean existOrg(FilterInfo filter) {
        return filter.getBoolean("showorg");
    }

    /**
     * Indents by eight spaces per level below the first: level 3 gets sixteen spaces, level 1
     * none.
     */
    private void setStyle(DynamicObject obj) {
        int level = obj.getInt("level");
        StringBuilder sb = new StringBuilder();

        for(int i = 1; i < level; ++i) {
            sb.append("        ");
        }

        sb.append(obj.getString("name"));
        obj.set("name", sb.toString());
    }

    /**
     * Wraps by modulo, so count 39 yields the first prefix again.
     */
    private String getNumber(int i) {
        return this.numberPrefixes[i % this.numberPrefixes.length];
    }

    /**
     * Only an account table id above 0 rebuilds the common-assist fields for that table on the
     * view and then clears their old values.
     */
    private void setComassistFilds() {
        long accountTable = (Long)this.getModel().getValue(GLField.id_("accounttable"));
        if (accountTable > 0L) {
            ComAssistTable comAssistTable = ComAssistTable.get(accountTable);
            ComAssistTableService.modifyCommonAssistFields(comAssistTable, this.getView());
            this.cleanComAssistValue();
        }

    }

    /**
     * Returns the default untouched when the key is missing or empty; otherwise parses the JSON
     * into the default's class, so an ArrayList default yields a new list.
     */
    private Object getCache(String cacheKey, String pageId, Object result) {
        String cacheValue = this.cache.get(pageId + cacheKey);
        if (StringUtils.isNotEmpty(cacheValue)) {
            result = SerializationUtils.fromJsonString(cacheValue, result.getClass());
        }

        return result;
    }

    /**
     * Empty values are not written, so an earlier entry under the same key stays.
     */
    private void putCache(String cacheKey, String pageId, Object value) {
        if (!ObjectUtils.isEmpty(value)) {
            this.cache.put(pageId + cacheKey, SerializationUtils.toJsonString(value));
        }

    }

    /**
     * Period mode returns the filter's end period; date mode returns the period containing the end
     * date, or 0 when none is found.
     */
    private long getEndPeriod(FilterInfo filter) {
        long period = 0L;
        if (filter.getBoolean("isquerybyperiod")) {
            period = filter.getLong("endperiod");
        } else {
            Long periodTypeId = filter.getLong("periodtype");
            Date endDate = filter.getDate("dateend");
            DynamicObject dyn = GLUtil.getPeriodByDate(endDate, periodTypeId);
            if (dyn != null) {
                period = dyn.getLong("id");
            }
        }

        return period;
    }

    /**
     * Rows whose chosen field is manual text enable the text input and disable the value picker;
     * others enable the picker without changing the text input. The text column is visible only
     * when at least one row is manual.
     */
    private void setVisibleAssistEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int size = model.getEntryRowCount("entryentity");
        boolean isManualAssist = false;

        for(int i = 0; i < size; ++i) {
            DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", i);
            if (fieldNameDyn != null) {
                if (AssistValueType.isManualTxt(fieldNameDyn.getString("valuetype"))) {
                    isManualAssist = true;
                    view.setEnable(true, i, new String[]{"textinput"});
                    view.setEnable(false, i, new String[]{"value"});
                } else {
                    view.setEnable(true, i, new String[]{"value"});
                }
            }
        }

        view.setVisible(isManualAssist, new String[]{"textinput"});
    }

    /**
     * Returns the long numbers of items visible to the filter org that begin with the given long
     * number followed by "@", which is how descendants are matched.
     */
    private Set<String> getAllSubLongNumber(String longNumber) {
        ReportQueryParam param = this.getQueryParam();
        FilterInfo filterInfo = param.getFilter();
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterInfo.getLong("org"));
        DynamicObjectCollection coll = QueryServiceHelper.query("gl_cashflowitem", "longnumber", new QFilter[]{baseDataFilter, new QFilter("longnumber", "like", longNumber + "@%")});
        return (Set)coll.stream().map((m) -> {
            return m.getString("longnumber");
        }).collect(Collectors.toSet());
    }
}
