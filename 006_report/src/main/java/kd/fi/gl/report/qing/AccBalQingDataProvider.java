/*
 * Supplies account balance data to an IQingDataProvider caller in two phases that share state only
 * through the page cache. getMeta reads the filter stored by setFilterParameter and runs the
 * balance query. It can add unit-price and id columns, caches the resulting dataset and builds
 * column metadata. It also stores the cache id, metadata, periods, common-assist entity map,
 * flex-property map and name-history settings under the page id. getData reads those entries back,
 * pages rows from the cached dataset by column index, swaps base-data ids for names, fills period
 * and assist-property columns, applies debit/credit direction display and turns null decimals into
 * zero. So setFilterParameter must run before getMeta, and getMeta before getData for the same
 * page id.
 */
package kd.fi.gl.report.qing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.report.AccBalanceQueryRpt;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.ShowByAccountDCParam;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.report.qing.util.QingBalanceLinkUtils;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.vo.NameHistoryVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 余额表获取数据代码
 */
public class AccBalQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {
    /**
     * Page-cache key for the map from flex field to its selected property keys, written by
     * getAssistPropCols and read in getDataStartFromZero to fill assist-property columns.
     */
    private static final String FLEX_PROP_CACHE = "flexprop_cache";
    private static final String FLEXFIELD = "flexfield";
    private static final String FIELDNAME = "fieldname";
    private static final String ASS_PROP = "assprop";
    private static final Log logger = LogFactory.getLog(AccBalQingDataProvider.class);
    /**
     * Key for the base64-serialized cache id of the dataset cached during metadata building;
     * getData pages its rows out of that cached dataset.
     */
    private static final String CACHE_ID = "AccBalQingDataProvider_cacheId";
    /**
     * Key for the JSON map from common-assist column key to entity id, merged into the name-lookup
     * table so those columns resolve ids to names.
     */
    private static final String COM_ASSIST_ENTITY = "comAssistEntity";
    /**
     * Key for the base64-serialized ReportQueryParam; both phases and linkage deserialize it from
     * here.
     */
    private static final String CACHE_QUERY_PARAM = "queryparam";
    private static final String QING_META = "AccBalQingDataProvider_qingMeta";
    /**
     * Key for the NameHistoryVO that fixes the org and date used when resolving assist-dimension
     * names.
     */
    private static final String NAME_HISTORY_VO = "AccBalQingDataProvider_nameHistoryVO";

    /**
     * Debit/credit field pairs for year-begin, period-begin and ending balances, registered with
     * ShowByAccountDCParam so they are shown according to account direction.
     */
    private static final String YEAR_BEGIN_DEBIT = "yearbdebit";
    private static final String YEAR_BEGIN_CREIT = "yearbcredit";
    private static final String BEGIN_DEBIT = "begindebit";
    private static final String BEGIN_CREIT = "begincredit";
    private static final String END_DEBIT = "enddebit";
    private static final String END_CREIT = "endcredit";

    /**
     * Filter-entry property holding a serialized map of property key to caption for one flex
     * field.
     */
    private static final String ASS_PROP_FIELD = "assistpropfield";

    /**
     * Batch bound for assist-dimension name lookups: once the id set grows past this many ids it
     * is resolved and cleared, so a single call never receives a larger set.
     */
    private static final int MAX_SIZE = 499999;

    /**
     * The string is stored raw but read back with deSerializeFromBase64, so callers must pass a
     * base64-serialized ReportQueryParam. This uses the plugin's own page cache, while the other
     * phases open a PageCache by page id.
     */
    public void setFilterParameter(String filterParameter) {
        getPageCache().put(CACHE_QUERY_PARAM, filterParameter);
    }

    public String getFilterParameter() {
        return getPageCache().get(CACHE_QUERY_PARAM);
    }

    @SdkDeprecated
    @Override
    public QingMeta getMeta(String pageId) {
        // Any failure is logged as formatted text and rethrown as KDBizException carrying the same
        // text.
        try {
            return _getQingMeta(pageId);
        } catch (Exception e) {
            String s = GLUtil.printError(e);
            logger.error(s);
            throw new KDBizException(s);
        }
    }

    @Override
    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        return QingBalanceLinkUtils.getLinkageInfo(pageId, ctrKey);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Drill-through reuses the filter stored by setFilterParameter, so the linked query
        // matches the one shown.
        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(getFilterParameter());
        QingBalanceLinkUtils.fireLinkageInfo(ids, pageId, formId, appId, queryParam, this.getView());
    }

    private QingMeta _getQingMeta(String pageId) {
        IPageCache pageCache = getPageCache(pageId);
        ReportQueryParam queryParam = getReportQueryParam(pageCache);
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(queryParam.getFilter(), "gl_rpt_accbalance_qing");
        // Only detail rows are queried; summary rows are not sent to the analysis view.
        qpRpt.setOnlyShowDetailData(true);

        // Periods are loaded once to restrict the query and are cached so getData can fill period
        // name and number without another query.
        Map<Long, DynamicObject> allPeriods = getAllPeriods(qpRpt);
        qpRpt.setPeriods(allPeriods.keySet());
        pageCache.put("periods", SerializationUtils.serializeToBase64(allPeriods));
        AccBalanceQueryRpt accQueryRpt = new AccBalanceQueryRpt(qpRpt);
        DataSet dataSet = accQueryRpt.query(null, null);

        // 是否显示单价
        boolean showPrice = isShowPrice(queryParam, qpRpt.getPorg());
        if (showPrice) {
            // Each '#' is replaced three times to build quantity, amount and price aliases for one
            // balance kind.
            String field = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,enddebit#,endcredit#,yeardebit#,yearcredit#";

            Field[] fields = dataSet.getRowMeta().getFields();
            List<String> list = new ArrayList<>(fields.length);
            for (Field f : fields) {
                // Existing price columns are dropped so the recomputed ones below do not duplicate
                // their aliases.
                if (!f.getAlias().endsWith("price")) {
                    list.add(f.getAlias());
                }
            }
            for (String s : field.split(",")) {
                String qty = s.replace("#", "qty");
                // The amount suffix is "for" when a currency is queried, otherwise "local". For
                // "begindebit#" with a currency this yields "case when begindebitqty != 0 then
                // begindebitfor/begindebitqty else 0 end as begindebitprice", so a zero quantity
                // gives price 0.
                String amt = s.replace("#", qpRpt.isQueryCurrency() ? "for" : "local");
                String price = s.replace("#", "price");
                // 防止除0的异常
                String priceField =
                    String.format("case when %s != 0 then %s/%s else 0 end as %s", qty, amt, qty, price);
                list.add(priceField);
            }
            dataSet = dataSet.select(list.toArray(new String[0]));
        }
        // 添加id 字段
        dataSet = QingBalanceLinkUtils.addIdField(dataSet);
        // 只有 在 显示辅助核算的时候，才查询
        List<AbstractReportColumn> assgrpColList = getAssgrpColList(dataSet.copy(), qpRpt.isShowAssist());

        // Only the cache id goes into the page cache; the rows stay in the algo cache until
        // getData reads them.
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();

        pageCache.put(CACHE_ID, SerializationUtils.serializeToBase64(cacheId));

        // Pairs are converted to a map, so a repeated key keeps only its last entity id.
        Map<String, String> comAssistEntity = new HashMap<String, String>(qpRpt.getComAssistEntityList().size());
        qpRpt.getComAssistEntityList().stream().forEach(x -> {
            String s = comAssistEntity.put(x.t1, x.t2);
        });
        pageCache.put(COM_ASSIST_ENTITY, SerializationUtils.toJsonString(comAssistEntity));

        List<AbstractReportColumn> columnList = new ArrayList<AbstractReportColumn>();
        // The order in which columns are added here fixes their order in the metadata, and so the
        // index of each value in getData rows.
        columnList.add(ReportHelper.createColumn(
            new LocaleString(
                ResManager.loadKDString("\u79d1\u76ee", "AccBalQingDataProvider_0", "fi-gl-report", new Object[0])),
            "number", "text"));
        columnList.add(ReportHelper.createColumn(
            new LocaleString(ResManager.loadKDString("\u79d1\u76ee\u540d\u79f0", "AccBalQingDataProvider_1", "fi-gl-report", new Object[0])),
            "name", "text"));
        columnList.add(ReportHelper.createColumn(
            new LocaleString(ResManager.loadKDString("\u5e01\u79cd", "AccBalQingDataProvider_2", "fi-gl-report", new Object[0])),
            "currency", "text"));
        columnList.add(ReportHelper.createColumn(
            new LocaleString(ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7", "AccBalQingDataProvider_3", "fi-gl-report", new Object[0])),
            "org", "text"));
        columnList
            .add(ReportHelper.createColumn(
                new LocaleString(
                    ResManager.loadKDString("\u6838\u7b97\u7ef4\u5ea6", "AccBalQingDataProvider_4", "fi-gl-report", new Object[0])),
                "assgrp", "basedata"));
        columnList
            .add(ReportHelper.createColumn(
                new LocaleString(
                    ResManager.loadKDString("\u8ba1\u91cf\u5355\u4f4d", "AccBalQingDataProvider_5", "fi-gl-report", new Object[0])),
                "measureunit", "text"));
        // The org-number column is filled in getData from the second item of the org lookup tuple,
        // not from the dataset.
        if (qpRpt.isShowOrg()) {
            ReportColumn column = ReportHelper.createColumn(new LocaleString(
                ResManager.loadKDString("\u6838\u7b97\u7ec4\u7ec7\u7f16\u7801", "AccBalQingDataProvider_9", "fi-gl-report", new Object[0])),
                "orgnumber", "text");
            columnList.add(column);
        }
        columnList.add(ReportHelper.createColumn(
            new LocaleString(ResManager.loadKDString("\u79d1\u76eeid", "AccBalQingDataProvider_6", "fi-gl-report", new Object[0])),
            "account",
            "basedata"));
        // Period columns have no dataset field of the same name; getData fills them from the
        // cached periods map using the row's period id.
        if (queryParam.getFilter().getBoolean("showperiod")) {
            columnList
                .add(ReportHelper.createColumn(
                    new LocaleString(
                        ResManager.loadKDString("\u671f\u95f4\u540d\u79f0", "AccBalQingDataProvider_7", "fi-gl-report", new Object[0])),
                    "periodname", "text"));
            columnList
                .add(ReportHelper.createColumn(
                    new LocaleString(
                        ResManager.loadKDString("\u671f\u95f4\u7f16\u7801", "AccBalQingDataProvider_8", "fi-gl-report", new Object[0])),
                    "periodnumber", "text"));
        }
        // A hidden id column keyed by its own alias, holding the value added by addIdField.
        columnList.add(ReportHelper.createColumn(new LocaleString("AccBalQingDataProvider_id"),
            "AccBalQingDataProvider_id", "text"));

        columnList.addAll(assgrpColList);
        // 添加 显示辅助属性 列
        List<AbstractReportColumn> assistPropCols = getAssistPropCols(queryParam, pageCache);
        columnList.addAll(assistPropCols);

        // The query report object produces the final column tree from these base columns.
        List<AbstractReportColumn> columns = accQueryRpt.getColumns(columnList);
        // 扁平columnList
        List<ReportColumn> allReportColumns = getAllReportColumns(columns, null);

        // 彩云报表中需要隐藏的字段
        List<String> needHideFields = new ArrayList<>();
        // These columns are kept in the metadata but marked hidden, so their values still reach
        // each row: account is needed for direction display, assgrp for assist names, and the id
        // for linkage.
        needHideFields.add("assgrp");
        needHideFields.add("account");
        needHideFields.add("AccBalQingDataProvider_id");

        QingMeta qingMeta = createQingMeta(allReportColumns, needHideFields);
        pageCache.put(QING_META, SerializationUtils.serializeToBase64(qingMeta));

        // 放入NameHistoryVO到缓存
        Map<Long, SubsidiaryPeriod> periodMap = SubsidiaryReportDatasetBuilder.initPeriodMap(qpRpt.getEndPeriod(),
            qpRpt.getEndPeriod());
        Date nameCtrlDate = periodMap.get(qpRpt.getEndPeriod()).getEnddate();// 取出objectname使用的日期
        NameHistoryVO nameHistoryVO = new NameHistoryVO();
        nameHistoryVO.setOrgId(qpRpt.getPorg());
        nameHistoryVO.setNameCtrlDate(nameCtrlDate);
        pageCache.put(NAME_HISTORY_VO, SerializationUtils.serializeToBase64(nameHistoryVO));

        return qingMeta;
    }

    /**
     * Price columns appear only when quantities are shown and the org's p_showprice parameter is
     * true; a missing parameter counts as false.
     */
    private boolean isShowPrice(ReportQueryParam queryParam, long orgId) {
        boolean showQty = queryParam.getFilter().getBoolean("showqty");
        if (!showQty) {
            return false;
        }

        Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", orgId);
        return showPrice == null ? false : showPrice;
    }

    private List<AbstractReportColumn> getAssistPropCols(ReportQueryParam queryParam, IPageCache pageCache) {
        // For each flex property with a field and a non-empty serialized map, one text column is
        // made per property. For flex field "f1" named "Material" with {"color":"Color"}, the
        // column key is "f1.color", its caption is "Material.Color", and the cache gets
        // {"f1":["color"]}.
        List<DynamicObject> flexProps = (List<DynamicObject>) queryParam.getFilter()
            .getFilterItem(ASS_PROP).getValue();
        List<AbstractReportColumn> result = new ArrayList<>(8);
        // On an empty selection the flex-property cache entry is not written, so getData falls
        // back to an empty map.
        if (flexProps == null || flexProps.isEmpty()) {
            return result;
        }
        // 需要放进缓存的-辅助属性字段
        Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(flexProps.size());
        for (DynamicObject flexProp : flexProps) {
            DynamicObject field = flexProp.getDynamicObject(FIELDNAME);
            if (field == null) {
                continue;
            }
            String flexName = field.getString("name");
            String flexField = field.getString(FLEXFIELD);
            String fieldValues = flexProp.getString(ASS_PROP_FIELD);
            if (StringUtils.isEmpty(fieldValues)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>) GLUtil.fromSerializedString(fieldValues);
            List<String> props = new ArrayList<>(map.size());
            for (Entry<String, String> entry : map.entrySet()) {
                String propAlias = flexField + "." + entry.getKey();
                result.add(ReportHelper.createColumn(
                    new LocaleString(flexName + "." + entry.getValue()), propAlias,
                    "text"));
                props.add(entry.getKey());
            }

            flexFieldAndPropMap.put(flexField, props);
        }
        // 为取名称做准备
        pageCache.put(FLEX_PROP_CACHE, GLUtil.toSerializedString(flexFieldAndPropMap));

        return result;
    }

    private ReportQueryParam getReportQueryParam(IPageCache pageCache) {
        String filterStr = pageCache.get(CACHE_QUERY_PARAM);
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(filterStr);
    }

    /**
     * 核算维度 分组名称
     */
    private List<AbstractReportColumn> getAssgrpColList(DataSet ds, boolean showAssist) {
        // Builds one text column per distinct assist dimension, keyed by the dimension number and
        // captioned by its name, only when assist display is on. The set of name maps removes
        // dimensions repeated across rows and batches.
        List<AbstractReportColumn> result = new ArrayList<>();
        if (showAssist) {
            Set<Long> assgrpIds = new HashSet<>();
            Set<Map<String, String>> assgrpNames = new HashSet<>();
            for (Row d : ds) {
                // Rows without an assist group are skipped so nulls never enter the id set.
                if (d.getLong("assgrp") == null) {
                    continue;
                }
                assgrpIds.add(d.getLong("assgrp"));
                if (assgrpIds.size() > MAX_SIZE) {
                    assgrpNames.addAll(RptUtil.getAllAssgrpName(assgrpIds));
                    assgrpIds.clear();
                }
            }
            // Columns are created inside this branch from every name map gathered so far,
            // including earlier batches.
            if (assgrpIds.size() > 0) {
                assgrpNames.addAll(RptUtil.getAllAssgrpName(assgrpIds));
                for (Map<String, String> assgrpName : assgrpNames) {
                    result.add(ReportHelper.createColumn(new LocaleString(assgrpName.get("name")),
                        assgrpName.get("number"), "text"));
                }
            }
        }
        return result;
    }

    private IPageCache getPageCache(String pageId) {
        // A cache bound to the given page id, so both phases read and write the same entries even
        // across plugin instances.
        return new PageCache(pageId, false);
    }

    private QingMeta createQingMeta(List<ReportColumn> columns, List<String> needHideFields) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn) column;
            // Columns flagged hidden on the report are left out entirely, unlike needHideFields,
            // which stay in the metadata with the hide flag set.
            if (reportColumn.isHide()) {
                continue;
            }
            String fieldKey = reportColumn.getFieldKey();
            LocaleString caption = reportColumn.getCaption();
            String fieldType = reportColumn.getFieldType();
            int qingType = getQingType(fieldType);
            String entity = null;

            // Only base-data columns carry an entity id; all others pass null.
            if (qingType == QingFieldType.BaseData.toNumber()) {
                entity = reportColumn.getEntityId();
            }
            qingMeta.addColumn(createFieldObj(fieldKey, caption, qingType, needHideFields.contains(fieldKey), entity));
        }
        return qingMeta;
    }

    // 根据字段类型获取对应的彩云报表字段类型
    private int getQingType(String fieldType) {
        // Both "basedata" and "integer" map to Int. Any unlisted type yields 0.
        switch (fieldType) {
            case "basedata":
                return QingFieldType.Int.toNumber();
            case "price":
            case "qty":
            case "amount":
                return QingFieldType.Number.toNumber();
            case "text":
                return QingFieldType.String.toNumber();
            case "integer":
                return QingFieldType.Int.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            default:
                return 0;
        }
    }

    // 创建彩云报表的 Field 字段
    private kd.bos.entity.qing.Field createFieldObj(String key, LocaleString name, int fieldType, boolean hide,
        String entity) {
        kd.bos.entity.qing.Field field = new kd.bos.entity.qing.Field();

        field.setKey(key);
        field.setName(name);
        field.setFieldType(fieldType);
        field.setHide(hide);
        field.setEntity(entity);
        return field;
    }

    /**
     * Flattens column groups recursively and rewrites each leaf caption in place with its
     * immediate group caption. Outer group "A" holding group "B" holding leaf "C" gives "B-C",
     * because the nested call receives only the inner group's caption.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns, String parentName) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (parentName != null) {
                    column.setCaption(new LocaleString(parentName + "-" + column.getCaption().getLocaleValue()));
                }
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(
                    getAllReportColumns(group.getChildren(), group.getCaption().getLocaleValue()));
            }
        }
        return list;
    }

    /**
     * startRow is zero-based here. Each returned row is an Object[] positioned by the metadata
     * column order.
     */
    private QingData getDataStartFromZero(String pageId, int startRow, int limit) {
        IPageCache pageCache = getPageCache(pageId);
        QingMeta qingMeta = (QingMeta) SerializationUtils
            .deSerializeFromBase64(pageCache.get(QING_META));
        String cacheId = (String) SerializationUtils.deSerializeFromBase64(pageCache.get(CACHE_ID));
        Map<String, String> comAssistEntity =
            (Map<String, String>) SerializationUtils.fromJsonString(pageCache.get(COM_ASSIST_ENTITY), Map.class);

        QingData qingData = new QingData();
        // The map is built in metadata column order, so index i in each row array is the i-th
        // metadata column.
        Map<String, Integer> fieldMap = buildQingDataIndexMap(qingMeta);
        int size = fieldMap.size();
        List<Object[]> rowList = new ArrayList<>();
        // 按基础资料字段收集id
        Map<String, Set<Long>> baseDataMap = initBaseDataMap(fieldMap);
        List<String> bigDecimalFields = null;
        if (cacheId != null) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            int rowCount = cacheDataSet.getRowCount();
            List<Row> list;
            // A start past the end gives an empty page instead of calling getList.
            if (startRow >= rowCount) {
                list = new ArrayList<>(0);
            } else {
                list = cacheDataSet.getList(startRow, limit);
            }
            String[] fieldNames = cacheDataSet.getRowMeta().getFieldNames();
            Map<Long, DynamicObject> periods = (Map<Long, DynamicObject>) SerializationUtils
                .deSerializeFromBase64(pageCache.get("periods"));
            for (Row row : list) {
                // Ids are gathered per base-data column over the whole page so each column needs a
                // single name lookup afterwards.
                for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
                    String key = entry.getKey();
                    Set<Long> ids = entry.getValue();
                    if (row.getLong(key) == null) {
                        continue;
                    }
                    ids.add(row.getLong(key));
                }
                Object[] data = new Object[size];
                // Dataset fields absent from the metadata are dropped. Metadata columns absent
                // from the dataset stay null until filled below.
                for (String fieldName : fieldNames) {
                    Integer idx = fieldMap.get(fieldName);
                    if (idx != null) {
                        data[idx] = row.get(fieldName);
                    }
                }
                if (fieldMap.containsKey("periodnumber")
                    || fieldMap.containsKey("periodname")) {
                    // The period id comes from the row's "period" field; an id not in the cached
                    // map yields an empty string.
                    Long period = row.getLong("period");
                    setPeriodField(fieldMap, data, "periodnumber", period, periods);
                    setPeriodField(fieldMap, data, "periodname", period, periods);
                }
                rowList.add(data);
            }
            // BigDecimal field names are noted here so nulls can be set to zero after direction
            // processing.
            bigDecimalFields = Arrays.stream(cacheDataSet.getRowMeta().getFields())
                .filter(x -> x.getDataType().equals(DataType.BigDecimalType))
                .map(x -> x.getName())
                .collect(Collectors.toList());
        }

        // 取到辅助属性字段
        String propCache = pageCache.get(FLEX_PROP_CACHE);
        // Without a cached flex-property map, an empty map is used, so no assist-property values
        // are filled.
        Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(8);
        if (!StringUtils.isEmpty(propCache)) {
            flexFieldAndPropMap = (Map<String, List<String>>) GLUtil.fromSerializedString(propCache);
        }
        // 获取到id 对应的名字.
        setBaseDataName(rowList, fieldMap, baseDataMap, flexFieldAndPropMap, comAssistEntity, pageCache);

        qingData.setDataindex(fieldMap);
        qingData.setRows(rowList);

        // Amount types are derived from which begin-debit columns exist: "local" always, and
        // "for", "qty" or "rpt" when the matching begindebit column is present.
        List<String> amountTypes = getAmountTypes(fieldMap);

        ReportQueryParam queryParam = getReportQueryParam(pageCache);
        ShowByAccountDCParam param =
            new ShowByAccountDCParam(getParentOrg(queryParam), queryParam.getFilter().getLong("accounttable"));
        // The account column is always added during metadata building, so its index exists here;
        // it is passed as a string.
        param.setAccountField(fieldMap.get("account").toString());
        param.setAmountTypes(amountTypes);
        param.addBalField(YEAR_BEGIN_DEBIT, YEAR_BEGIN_CREIT);
        param.addBalField(BEGIN_DEBIT, BEGIN_CREIT);
        param.addBalField(END_DEBIT, END_CREIT);
        ReportUtils.showRowDataByActDC(param, rowList, fieldMap);
        // Decimal columns left null after name filling and direction display become
        // BigDecimal.ZERO.
        if (!CollectionUtils.isEmpty(bigDecimalFields)) {
            for (Object[] row : rowList) {
                bigDecimalFields.stream().forEach(field -> {
                    Integer index = fieldMap.get(field);
                    if (index != null && Objects.isNull(row[index])) {
                        row[index] = BigDecimal.ZERO;
                    }
                });
            }
        }
        return qingData;
    }

    private List<String> getAmountTypes(Map<String, Integer> fieldMap) {
        Set<String> props = fieldMap.keySet();
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("local");
        if (props.contains("begindebitfor")) {
            amountTypes.add("for");
        }

        if (props.contains("begindebitqty")) {
            amountTypes.add("qty");
        }

        if (props.contains("begindebitrpt")) {
            amountTypes.add("rpt");
        }
        return amountTypes;
    }

    private Long getParentOrg(ReportQueryParam queryParam) {
        // Without a "parentOrg" filter the parent org is 0; otherwise the filter's value is parsed
        // as a long.
        Map<String, QFilter> commFilter = queryParam.getFilter().getCommFilter();
        QFilter filter = commFilter.get("parentOrg");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(filter)) {
            return 0L;
        }
        return Long.parseLong(filter.getValue().toString());
    }

    @SdkDeprecated
    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        try {
            // The caller's 1-based start is converted to zero-based: startRow 1 reads from row 0.
            return this.getDataStartFromZero(pageId, startRow - 1, limit);
        } catch (Exception e) {
            String s = GLUtil.printError(e);
            logger.error(s);
            throw new KDBizException(s);
        }
    }

    // 设置核算维度及基础资料字段的名称
    private void setBaseDataName(List<Object[]> rowList, Map<String, Integer> fieldMap,
        Map<String, Set<Long>> baseDataMap,
        Map<String, List<String>> flexFieldAndPropMap, Map<String, String> comAssistEntity, IPageCache pageCache) {
        // Lookup table from base-data column key to entity id: three fixed entries plus any
        // common-assist columns, which can override a fixed key.
        Map<String, String> keyToTypeMap = new HashMap<>();
        keyToTypeMap.put("currency", "bd_currency");
        keyToTypeMap.put("org", "bos_org");
        keyToTypeMap.put("measureunit", "bd_measureunits");
        if (!comAssistEntity.isEmpty()) {
            comAssistEntity.entrySet().stream().forEach(x -> {
                String s = keyToTypeMap.put(x.getKey(), x.getValue());
            });
        }
        for (Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
            String key = entry.getKey();
            Integer idx = fieldMap.get(key);
            Set<Long> ids = entry.getValue();

            // Assist groups are resolved with the flex-property map and name history. Their values
            // go into assist-property columns, while the hidden assgrp column keeps its id.
            if ("assgrp".equals(key)) {
                NameHistoryVO nameHistoryVO =
                    (NameHistoryVO) SerializationUtils.deSerializeFromBase64(pageCache.get(NAME_HISTORY_VO));
                Map<Long, Map<String, Map<String, String>>> assgrpPropsById =
                    RptUtil.getAssgrpNameById(ids, flexFieldAndPropMap, nameHistoryVO);
                for (Object[] obj : rowList) {
                    Long assgrp = (Long) obj[idx];
                    // Rows with a null or zero group id have no assist values to fill.
                    if (assgrp == null || assgrp == 0) {
                        continue;
                    }
                    Map<String, Map<String, String>> flexMap = assgrpPropsById.get(assgrp);
                    if (flexMap == null) {
                        continue;
                    }
                    for (Entry<String, Map<String, String>> ff : flexMap.entrySet()) {
                        Map<String, String> propAndVals = ff.getValue();
                        String flexField = ff.getKey();
                        if (CollectionUtils.isEmpty(propAndVals)) {
                            continue;
                        }
                        for (Entry<String, String> propAndVal : propAndVals.entrySet()) {
                            String prop = propAndVal.getKey();
                            String fieldKey = "";
                            // A property with the same key as its flex field fills the column
                            // keyed by the field itself. Otherwise the key "flexField.prop"
                            // matches the alias built in getAssistPropCols.
                            if (prop.equals(flexField)) {
                                fieldKey = prop;
                            } else {
                                fieldKey = flexField + "." + prop;
                            }

                            Integer ffIndex = fieldMap.get(fieldKey);
                            if (ffIndex != null) {
                                obj[ffIndex] = propAndVal.getValue();
                            }
                        }
                    }
                }
                continue;
            }
            // For the remaining columns the id in each row is replaced in place by its name.
            String entityId = keyToTypeMap.get(key);

            Map<Long, Tuple<String, String>> baseDataIdNameMap = RptUtil
                .getIdNameMap(entityId, ids);
            for (Object[] obj : rowList) {
                Long id = (Long) obj[idx];
                Tuple<String, String> tuple = baseDataIdNameMap.get(id);
                if (tuple != null) {
                    obj[idx] = tuple.item1;
                    // The org lookup also supplies the org number, written only when the
                    // org-number column was added.
                    if (key.equals("org") && fieldMap.get("orgnumber") != null) {
                        obj[fieldMap.get("orgnumber")] = tuple.item2;
                    }
                } else {
                    // Ids with no name, including null, become an empty string.
                    obj[idx] = "";
                }
            }
        }
    }

    private Map<String, Set<Long>> initBaseDataMap(Map<String, Integer> fieldMap) {
        Map<String, Set<Long>> result = new HashMap<>();
        // Fixed base-data columns; any column not in the metadata is skipped, and every column
        // whose key starts with "comassist" is added as well.
        String baseDataStr = "currency,org,assgrp,measureunit";
        for (String str : baseDataStr.split(",")) {
            Integer idx = fieldMap.get(str);
            if (idx == null) {
                // 没有该列时跳过
                continue;
            }
            result.put(str, new HashSet<>());
        }
        fieldMap.keySet().stream().forEach(x -> {
            if (x.startsWith("comassist")) {
                result.put(x, new HashSet<>());
            }
        });
        return result;
    }

    private static Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
        // A LinkedHashMap keeps metadata order, so iteration over the index map follows column
        // order.
        Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(16);
        int columnSeqNo = 0;
        for (kd.bos.entity.qing.Field col : qingMeta.getColumns()) {
            qingDataIndexMap.put(col.getKey(), columnSeqNo++);
        }
        return qingDataIndexMap;
    }

    private Map<Long, DynamicObject> getAllPeriods(MulOrgQPRpt qpRpt) {
        // Selects periods of the report's period type whose id lies in the inclusive range from
        // the start to the end period id.
        QFilter filter = new QFilter("periodtype", "=", Long.valueOf(qpRpt.getPeriodType()));
        QFilter startPeriod = new QFilter("id", ">=", Long.valueOf(qpRpt.getStartPeriod()));
        QFilter endPeriod = new QFilter("id", "<=", Long.valueOf(qpRpt.getEndPeriod()));
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_period",
            "id periodid,name periodname,number periodnumber",
            new QFilter[] {filter, startPeriod, endPeriod},
            null);
        // Keyed by period id for direct lookup from each row's period field.
        Map<Long, DynamicObject> periods = new HashMap<>(collection.size());
        for (DynamicObject dyn : collection) {
            periods.put(dyn.getLong("periodid"), dyn);
        }
        return periods;
    }

    private void setPeriodField(Map<String, Integer> fieldMap, Object[] data, String fieldName, Long period,
        Map<Long, DynamicObject> periods) {
        Integer idx = fieldMap.get(fieldName);
        if (idx != null) {
            DynamicObject dyn = periods.get(period);
            // The value is read by the column name, and a period missing from the map gives an
            // empty string.
            data[idx] = dyn == null ? "" : dyn.get(fieldName);
        }

    }

}
