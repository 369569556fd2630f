/*
 * Static helpers for general-ledger forms. They open list pages in a new main tab with an optional
 * serialized filter, find accounting periods of the same period type (first or last of the year,
 * or the same number in an earlier year), round amounts, and convert a DynamicObject to JSON and
 * back. They also cache assistant-group records in the page cache, trim report flex filters to the
 * selected grid rows, and load localized report texts. The goChronologicalPage overloads all end
 * in the four-argument version. getAssgrpsByRowid reads back the JSON it stores in the page cache
 * through fromDynamicString. Beyond the request context and the cache passed in, the methods share
 * no state.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.formplugin.FPFormUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * GL单据表单及调用表单的工具类
 *
 */
public class GlFormUtil {

    /**
     * Resource project name for ResManager lookups; the text methods below pass the same value as
     * a literal.
     */
    public static final String FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**
     * 跳转到凭证列表
     */
    public static void goChronologicalPageVoucher(IFormView view) {
        goChronologicalPage(view, "gl_voucher", null);
    }

    /**
     * 跳转到凭证列表
     *
     * @param filterParameter
     *            过滤器
     */
    public static void goChronologicalPageVoucher(IFormView view, String filterParameter) {
        goChronologicalPage(view, "gl_voucher", filterParameter);
    }

    /**
     * 跳转到指定单据的列表界面
     *
     * @param pageKey
     *            单据标识
     * @param filterParameter
     *            参数
     */
    public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter) {
        goChronologicalPage(view, pageKey, filterParameter, null);
    }

    /**
     * 跳转到指定单据的列表界面
     *
     * @param pageKey
     *            单据标识
     *
     * @param filterParameter
     *            序列化的QFilter字符串，为空串时不加过滤条件
     * @param sqlParameters
     *            sql参数
     */
    public static void goChronologicalPage(IFormView view, String pageKey, String filterParameter,
        List<SqlParameter> sqlParameters) {
        // Opens the standard bos_list form for the given bill in a new main tab on the "tabap"
        // target.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(pageKey);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("tabap");
        // A null filter attaches no ListFilterParameter at all. An empty string attaches an empty
        // one with no QFilter. Any other string is parsed by QFilter.fromSerializedString, so it
        // must be the serialized form of a QFilter.
        if (null != filterParameter) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            if (StringUtils.isNotEmpty(filterParameter)) {
                listFilterParameter.setFilter(QFilter.fromSerializedString(filterParameter));
            }
            showParameter.setListFilterParameter(listFilterParameter);
        }
        // Marks the opened list with custom param source=GLUtil, which the list page can read from
        // its show parameter.
        showParameter.setCustomParam("source", "GLUtil");
        view.showForm(showParameter);
    }

    /**
     * 获取当前年最大期间
     *
     */
    public static DynamicObject getCurYearMaxPeriod(Object curPeriodId) {
        // A null id returns null without querying.
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        // Matches periods of the same period type and year whose number is at least the current
        // one. Sorting descending puts the year's last period first: current number 3 in a
        // 12-period year gives rows 12 down to 3, and 12 is chosen.
        QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
        QFilter filterYear = new QFilter("periodyear", QCP.equals, currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", QCP.large_equals, currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] {filterType, pfilter},
            "periodnumber desc");
        if (cols.size() > 0) {
            // The query returned only ids, so the chosen id is reloaded as a full bd_period
            // entity; if no row matches, the result is null.
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
        }
        return null;
    }

    /**
     * 获取当前年第一个期间
     *
     */
    public static DynamicObject getCurYearMinPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        // Mirrors getCurYearMaxPeriod with less-or-equal and an ascending sort: current number 3
        // gives rows 1, 2, 3, and period 1 is returned.
        QFilter filterType = new QFilter("periodtype.id", QCP.equals, periodtypeid);
        QFilter filterYear = new QFilter("periodyear", QCP.equals, currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", QCP.less_equals, currPeriod.get("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[] {filterType, pfilter},
            "periodnumber");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
        }
        return null;
    }

    /**
     * 设置小数位位数,按四舍五入的方式
     */
    public static BigDecimal setScale(BigDecimal val, int scale) {
        // A null value passes through unchanged. Otherwise HALF_UP rounds away from zero on a tie:
        // 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
        if (val == null) {
            return val;
        }
        return val.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 上一年的同月，同期间。
     * 
     * @param curperiodID
     * @param beforeValue 前一年则传入1，，前二年则传入2；此以类推。
     */
    public static DynamicObject getSamePeriodOfYear(long curperiodID, int beforeValue) {
        DynamicObject result = null;
        String entityName = "bd_period";// 期间实体名称
        String selector = "id,name,periodtype,periodyear,periodnumber,begindate,enddate";
        DynamicObject[] taskObjs = BusinessDataServiceHelper.load(entityName, selector,
            new QFilter[] {new QFilter("id", QCP.equals, curperiodID)});
        // An unknown period id yields null.
        if (taskObjs == null || taskObjs.length == 0) {
            return result;
        }
        DynamicObject curPeriod = taskObjs[0];
        // Uses the loaded periodtype_id foreign key value, so only periods of the same period type
        // are matched.
        QFilter filterType2 = new QFilter("periodtype", QCP.equals, curPeriod.get("periodtype_id"));
        // Looks up the period with the same number beforeValue years back: period 5 with
        // beforeValue 2 searches periodyear minus 2, number 5.
        QFilter filterYear2 = new QFilter("periodyear", QCP.equals, curPeriod.getInt("periodyear") - beforeValue);
        QFilter filterNum2 = new QFilter("periodnumber", QCP.equals, curPeriod.getInt("periodnumber"));

        DynamicObjectCollection cols = QueryServiceHelper.query("gl.glutil.samePeriodOfYear", entityName, selector,
            new QFilter[] {filterType2, filterYear2, filterNum2}, null);
        // Returns the plain query row, holding only the selector fields, or null when that year
        // has no such period.
        if (cols.size() > 0) {
            result = cols.get(0);
        }
        return result;
    }

    /**
     * 获取默认核算主体:先取当前登录组织，如果不包含取第一个。如果无，返回null
     */
    @SdkDeprecated
    public static Long getDefaultAcctOrg(List<Long> orgPkList) {
        // 如果登录组织，在拥有权限的组织序列中，则为默认业务组织；否则，取第一个。如果第一个为空，则为空。
        Long curLoginOrg = RequestContext.get().getOrgId();
        // contains relies on Long equality, so the list must hold Long ids.
        if (orgPkList.contains(curLoginOrg)) {
            return curLoginOrg;
        }
        if (!orgPkList.isEmpty()) {
            return orgPkList.get(0);
        }
        return null;
    }

    @SdkDeprecated
    public static <K, V> void putMap(Map<K, Set<V>> map, K key, V value) {
        // Adds the value to the key's set, creating a HashSet on first use; duplicate values
        // collapse. The put re-stores the same set instance.
        if (map.containsKey(key)) {
            Set<V> accSet = map.get(key);
            accSet.add(value);
            map.put(key, accSet);
        } else {
            Set<V> accSet = new HashSet<V>();
            accSet.add(value);
            map.put(key, accSet);
        }
    }

    /**
     * F7字段过滤
     * 
     * @param edit
     * @param qFilter
     */
    @SdkDeprecated
    public static void setF7ClickFilter(BasedataEdit edit, QFilter qFilter) {
        List<QFilter> list = new ArrayList<>();
        // A null filter still replaces any existing filters with an empty list, which clears the
        // F7 restriction.
        if (qFilter != null) {
            list.add(qFilter);
        }
        edit.setQFilters(list);
    }

    /**
     * 根据srcentity获取目标单
     * 
     */
    public static List<Long> queryVoucherId(List<Long> srcentityIDs) {
        // Finds the gl_voucherrelation rows whose srcentity is in the list and collects their
        // targentity ids in the order returned. Duplicates are kept.
        QFilter filter = new QFilter("srcentity", "in", srcentityIDs);
        DataSet dataSet = QueryServiceHelper.queryDataSet("gl_adjratevoucherref.getVoucherID", "gl_voucherrelation",
            "targentity", new QFilter[] {filter}, null);
        List<Long> voucherId = new ArrayList<Long>();
        try {
            for (Row row : dataSet) {
                voucherId.add(row.getLong("targentity"));
            }
        } finally {
            dataSet.close();
        }
        return voucherId;
    }

    public static Map<String, Object> getDptNameByUserId(Long creatorId) {
        // Defaults are dpt 0L and dptName null. They are returned when the user is not found or
        // when every department entry is part-time.
        Map<String, Object> userDpt = new HashMap<String, Object>();
        userDpt.put("dpt", 0L);
        userDpt.put("dptName", null);
        String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
        QFilter idFilter = new QFilter("id", QCP.equals, creatorId);
        DynamicObjectCollection collection = QueryServiceHelper
            .query("gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[] {idFilter},"");
        if (collection.isEmpty()) {
            return userDpt;
        }
        // The query yields one row per department entry of the user; the first entry not marked
        // part-time wins.
        for (DynamicObject userObj : collection) {
            boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
            if (!ispartjob) {
                userDpt.put("dpt", userObj.get("entryentity.dpt"));
                userDpt.put("dptName", userObj.getString("entryentity.dpt.name"));
                return userDpt;
            }
        }
        return userDpt;
    }

    public static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Full locale values, complex properties and non-database properties are all serialized.
        // fromDynamicString uses the same settings, so the JSON converts back to an equivalent
        // object.
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    public static DynamicObject fromDynamicString(String value, MainEntityType entityType) {
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);

        // The entity type passed in must match the type that produced the JSON, because the binder
        // resolves properties against it.
        return (DynamicObject)jser.deserializeFromString(value, null);
    }

    public static Optional<Set<Long>> getAssgrpsByRowid(String rowid, IPageCache cache) {
        String assgrpDynStr = cache.get(rowid);
        DynamicObject assgrpDyn = null;
        // On a cache hit, the JSON stored under rowid is parsed. On a miss, the
        // gl_finalprocess_assgrp record with that assgrprow is loaded and its JSON is cached for
        // later calls. A rowid with no record is not cached, so each such call queries again.
        if (Objects.nonNull(assgrpDynStr)) {
            assgrpDyn = fromDynamicString(assgrpDynStr, EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"));
        } else {
            assgrpDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_finalprocess_assgrp",
                new QFilter("assgrprow", QCP.equals, rowid).toArray());
            if (assgrpDyn == null) {
                return Optional.empty();
            }
            cache.put(rowid, FPFormUtil.toDynamicObjectJson(assgrpDyn));
        }
        // The ids gathered by FinalProcessAssgrp from the entryentity rows; an empty set becomes
        // Optional.empty, so callers handle a single "nothing" case.
        Set<Long> assgrpIds =
            FinalProcessAssgrp.create(assgrpDyn.getDynamicObjectCollection("entryentity")).getHgIds();
        return assgrpIds.isEmpty() ? Optional.empty() : Optional.of(assgrpIds);
    }

    /**
     * 按选中行保留filterInfo中的flexFilterItems
     *
     * @param model model
     * @param entryGrid entryGrid
     * @param filterInfo filterInfo
     */
    public static void setSelectedFlexItems(IDataModel model, EntryGrid entryGrid, FilterInfo filterInfo) {
        // A refresh request leaves the filter untouched.
        if (isRefresh()) {
            return;
        }

        int[] selectRows = entryGrid.getSelectRows();
        // A set drops repeated row indexes, but its iteration order need not follow row order, so
        // the kept items may be reordered.
        Set<Integer> selectRowSet = Arrays.stream(selectRows).boxed().collect(Collectors.toSet());

        List<FilterItemInfo> flexFilterItems = filterInfo.getFlexFilterItems();
        List<FilterItemInfo> newFlexFilterItems = new ArrayList<>(flexFilterItems.size());

        for (Integer idx : selectRowSet) {
            // For each selected row, flex items whose propName equals that row's flexfield are
            // kept. With rows flexfield A and C selected and items A, B, C, only A and C remain.
            // With no selection, the list becomes empty.
            DynamicObject assisType = (DynamicObject)model.getValue("fieldname", idx.intValue());
            if (assisType == null) {
                continue;
            }
            for (FilterItemInfo filterItemInfo : flexFilterItems) {
                if (Objects.equals(filterItemInfo.getPropName(), assisType.getString("flexfield"))) {
                    newFlexFilterItems.add(filterItemInfo);
                }
            }
        }

        filterInfo.setFlexFilterItems(newFlexFilterItems);
    }

    /**
     * 判断当前请求的查询串中是否含有refresh
     * 
     * @return 是否为刷新请求
     */
    public static boolean isRefresh() {
        String queryString = RequestContext.get().getQueryString();
        boolean refresh = false;
        // Substring match, so "refresh" anywhere in the query string counts, including inside
        // another parameter name or value.
        if (queryString != null && queryString.contains("refresh")) {
            refresh = true;
        }

        return refresh;
    }

    /**
     * 币别校验提示信息：所选账簿的“%s币种”不一致，不支持查询。
     * 
     * @return 币别验证结果提示
     */
    public static String getVerifyResultSummaryTxt() {
        // The %s placeholder is left for the caller to fill, for example with one of the
        // currency-type labels below.
        return ResManager.loadKDString("所选账簿的“%s币种”不一致，不支持查询。", "GLRptTemplatePlugin_24", "fi-gl-formplugin",
            new Object[0]);
    }

    /**
     * @return 下载明细
     */
    public static String getDownloadDetailTxt() {
        return ResManager.loadKDString("下载明细", "GLRptTemplatePlugin_25", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 取消
     */
    public static String getCancelTxt() {
        return ResManager.loadKDString("取消", "GLRptTemplatePlugin_26", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 本位币为
     */
    public static String getLocalCurTxt() {
        return ResManager.loadKDString("本位币为", "GLRptTemplatePlugin_27", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 第二本位币为
     */
    public static String getSecLocalCurTxt() {
        return ResManager.loadKDString("第二本位币为", "GLRptTemplatePlugin_28", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 第三本位币为
     */
    public static String getTrdLocalCurTxt() {
        return ResManager.loadKDString("第三本位币为", "GLRptTemplatePlugin_29", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 集团本位币为
     */
    public static String getGrpLocalCurTxt() {
        return ResManager.loadKDString("集团本位币为", "GLRptTemplatePlugin_30", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * @return 明细列表_会计账簿本位币类型
     */
    public static String getMulCurVerifyFileNameTxt() {
        return ResManager.loadKDString("明细列表_会计账簿本位币类型", "GLRptTemplatePlugin_31", "fi-gl-formplugin", new Object[0]);
    }

    public static String getMulCurFormatedFilterString(String mulCur, String formatedFilterString) {
        // An empty or null mulCur returns the filter text unchanged. Otherwise the localized
        // currency name is appended after "；本位币：". An unrecognized code appends an empty name.
        if (StringUtils.isNotEmpty(mulCur)) {
            return String.format(ResManager.loadKDString("%1$s；本位币：%2$s", "AccBalanceFormRpt_7", "fi-gl-formplugin"),
                formatedFilterString, getMulCurText(mulCur));
        }

        return formatedFilterString;
    }

    /**
     * 币别字段名称
     * 
     * @param mulCur 币别字段
     * @return 币别
     */
    public static String getMulCurText(String mulCur) {
        // Maps the four currency-type codes to localized names; any other value, including null,
        // gives an empty string.
        String mulCurText = "";
        if (Objects.equals("LocalCurrency", mulCur)) {
            mulCurText = ResManager.loadKDString("本位币", "ReportPrintHelper_5", "fi-gl-formplugin");

        } else if (Objects.equals("SecLocalCurrency", mulCur)) {
            mulCurText = ResManager.loadKDString("第二本位币", "ReportPrintHelper_6", "fi-gl-formplugin");

        } else if (Objects.equals("TrdLocalCurrency", mulCur)) {
            mulCurText = ResManager.loadKDString("第三本位币", "ReportPrintHelper_7", "fi-gl-formplugin");

        } else if (Objects.equals("GrpLocalCurrency", mulCur)) {
            mulCurText = ResManager.loadKDString("集团本位币", "ReportPrintHelper_8", "fi-gl-formplugin");
        }

        return mulCurText;
    }

}
