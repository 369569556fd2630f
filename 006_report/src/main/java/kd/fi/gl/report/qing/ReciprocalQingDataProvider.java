/*
 * Supplies the reciprocal-account report to the Qing analysis framework in two stages that share
 * state through the "gl" application cache, keyed by page id. getMeta runs the report query,
 * caches the result DataSet and stores its cache id. It then builds the column list (fixed
 * columns, one column per accounting-dimension name found in the data, and optional common-assist
 * columns) and stores the resulting QingMeta. getData must come after getMeta for the same page:
 * it reads both back, pages through the cached rows, and fills in write-off voucher numbers from
 * the reciprocal log tables. It then replaces raw base-data ids with numbers or names.
 */
package kd.fi.gl.report.qing;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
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
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReciprocalAcctQueryRpt;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * Acts as a form plugin so it can use page caches, and as the Qing provider that answers the meta
 * and data calls for one report page.
 */
public class ReciprocalQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    /**
     * Page-cache key under which the Base64-serialized ReportQueryParam is stored and later read
     * by getReportQueryParam.
     */
    private static final String CACHE_RECIPROCAL_QUERY_PARAM = "reciprocalqueryparam";

    /**
     * Prefix of the app-cache key, completed with the page id, that holds the serialized id of the
     * cached result DataSet.
     */
    private static final String DATA_CACHE_ID = "reciprocalQingDataProvider_data_cacheId";

    /**
     * Prefix of the app-cache key, completed with the page id, that holds the serialized QingMeta
     * built by getMeta.
     */
    private static final String QING_META = "reciprocalQingDataProvider_qingMeta";

    /**
     * 科目查询字段，%s 为科目名称字段
     */
    private final static String ACCOUNT_FIELDS = "id, number , %s accountname";

    /**
     * Report context shared by both stages; the account-table lookup, filter info and
     * common-assist entity list are read from it, so it must be set before setBaseDataName or
     * getComAssgrpColumns run.
     */
    private MulOrgQPRpt qpRpt;

    /**
     * Lets a caller inject the report context; otherwise getMeta and getData each build one from
     * the query filter when the field is still null.
     */
    void setQpRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
    }

    private static final Log logger = LogFactory.getLog(ReciprocalQingDataProvider.class);


    /**
     * 设置过滤条件参数
     */
    public void setFilterParameter(String filterParameter) {
        // Writes into this plugin's own page cache; getMeta and getData later read the same key
        // through a PageCache opened on the page id.
        getPageCache().put(CACHE_RECIPROCAL_QUERY_PARAM, filterParameter);
    }

    /**
     * 获取过滤条件参数
     */
    public String getFilterParameter() {
        return getPageCache().get(CACHE_RECIPROCAL_QUERY_PARAM);
    }


    @Override
    public QingMeta getMeta(String pageId) {
        // Any failure, checked or not, is logged with its printed stack and rethrown as a
        // KDBizException carrying that same text.
        try {
            return _getMeta(pageId);
        } catch (Throwable e) {
            String errorStr = GLUtil.printError(e);
            logger.error(errorStr);
            throw new KDBizException(errorStr);
        }
    }


    /**
     * Order matters here: the query runs once, its dimension names are read from a copy, then the
     * original is cached so getData can page through it without rerunning the query.
     */
    QingMeta _getMeta(String pageId) throws Throwable {
        IAppCache appCache = AppCache.get("gl");
        IPageCache pageCache = getPageCache(pageId);
        ReportQueryParam queryParam = getReportQueryParam(pageCache);
        // Built on first use from the deserialized filter; "gl_reciprocal_qing" is passed as the
        // report identifier.
        if (qpRpt == null) {
            qpRpt = new MulOrgQPRpt(queryParam.getFilter(), "gl_reciprocal_qing");
        }
        DataSet dataSet = queryQing(queryParam, qpRpt);
        // Iterates a copy so the original DataSet stays unconsumed for caching below.
        List<AbstractReportColumn> assgrpColList = getAssgrpColList(dataSet.copy());
        CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
        String cacheId = cachedDataSet.getCacheId();
        // Stores the cache id per page so a later getData for the same page id can reopen the
        // cached rows.
        appCache.put(DATA_CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));
        List<AbstractReportColumn> columnList = new ArrayList<>();
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("组织",
                "ReciprocalQingDataProvider_1",
                "fi-gl-report", new Object[0])), "org", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目名称",
                "ReciprocalQingDataProvider_2",
                "fi-gl-report", new Object[0])), "accountname", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("科目编码",
                "ReciprocalQingDataProvider_3",
                "fi-gl-report", new Object[0])), "accountno", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核算维度",
                "ReciprocalQingDataProvider_4",
                "fi-gl-report", new Object[0])), "assgrp", "basedata"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("币种",
                "ReciprocalQingDataProvider_5",
                "fi-gl-report", new Object[0])), "currencyfield", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("期间",
                "ReciprocalQingDataProvider_6",
                "fi-gl-report", new Object[0])), "periodnumber", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("业务日期",
                "ReciprocalQingDataProvider_7",
                "fi-gl-report", new Object[0])), "bizdate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("记账日期",
                "ReciprocalQingDataProvider_18",
                "fi-gl-report", new Object[0])), "bookeddate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("业务编号",
                "ReciprocalQingDataProvider_8",
                "fi-gl-report", new Object[0])), "biznum", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("凭证类型",
                "ReciprocalQingDataProvider_9",
                "fi-gl-report", new Object[0])), "vouchertype", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("凭证号",
                "ReciprocalQingDataProvider_10",
                "fi-gl-report", new Object[0])), "voucherno", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核销凭证号",
                "ReciprocalQingDataProvider_11",
                "fi-gl-report", new Object[0])), "writeoffvoucherno", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("摘要",
                "ReciprocalQingDataProvider_12",
                "fi-gl-report", new Object[0])), "desc", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("到期日",
                "ReciprocalQingDataProvider_13",
                "fi-gl-report", new Object[0])), "expiredate", "text"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("挂账金额",
                "ReciprocalQingDataProvider_14",
                "fi-gl-report", new Object[0])), "amountfor", "price"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("核销金额",
                "ReciprocalQingDataProvider_15",
                "fi-gl-report", new Object[0])), "reciprocalamount", "price"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("余额",
                "ReciprocalQingDataProvider_16",
                "fi-gl-report", new Object[0])), "amountbalfor", "price"));
        columnList.add(ReportHelper.createColumn(new LocaleString(ResManager.loadKDString("往来记录id",
                "ReciprocalQingDataProvider_17",
                "fi-gl-report", new Object[0])), "entryid", "text"));
        // Dimension columns come after the fixed ones, so their positions in the Qing row follow
        // the fixed columns.
        columnList.addAll(assgrpColList);
        // Common-assist columns are appended last and are empty unless the filter enables them.
        List<AbstractReportColumn> comAssgrpColumns = getComAssgrpColumns();
        columnList.addAll(comAssgrpColumns);
        // Flattens any column groups into plain columns; passing null means top-level captions
        // keep no prefix.
        List<ReportColumn> allReportColumns = getAllReportColumns(columnList, null);
        List<String> needHideFields = new ArrayList<>();
        // 核算维度不在qing上展示
        needHideFields.add("assgrp");
        // 记账日期不在qing上展示
        needHideFields.add("bookeddate");
        // Hidden fields stay in the meta with a hide flag, so they still get a row index; getData
        // relies on that for assgrp and bookeddate when resolving dimension names.
        QingMeta qingMeta = createQingMeta(allReportColumns, needHideFields);
        // Persisted per page because getData rebuilds its field index from this meta rather than
        // from the report.
        appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));
        return qingMeta;
    }

    DataSet queryQing(ReportQueryParam queryParam, MulOrgQPRpt qpRpt) throws Throwable {
        // Delegates the actual report query; the returned DataSet must contain the fields read in
        // getData, such as entryid, org, bookeddate, assgrp, amountfor, amountbalfor and
        // voucherno.
        return new ReciprocalAcctQueryRpt().queryQing(queryParam, qpRpt);
    }


    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        // Reads what _getMeta stored for this page id; if getMeta never ran for the page, both
        // values come back empty.
        IAppCache appCache = AppCache.get("gl");
        QingMeta qingMeta = SerializationUtils.deSerializeFromBase64(appCache.get(QING_META + pageId, String.class));
        String cacheId = SerializationUtils.deSerializeFromBase64(appCache.get(DATA_CACHE_ID + pageId, String.class));
        QingData qingData = new QingData();

        // Maps each lower-cased column key to its slot in the Object[] rows returned to Qing.
        Map<String, Integer> fieldMap = buildQingDataIndexMap(qingMeta);
        List<Object[]> rowList = new ArrayList<>();
        // 基础资料来源map
        Map<String, Set<Long>> baseDataMap = initBaseDataMap(fieldMap);
        // 往来记录id与核销凭证号
        Map<Long, List<String>> buyerentryVchNoMap = new HashMap<>();
        // 核算维度缓存
        Table<Long, Date, Set<Long>> orgBookedDateAssgrpId = HashBasedTable.create();
        IPageCache pageCache = getPageCache(pageId);
        ReportQueryParam queryParam = getReportQueryParam(pageCache);
        // getData may run on an instance that never handled getMeta, so the report context is
        // rebuilt here too.
        if (qpRpt == null) {
            qpRpt = new MulOrgQPRpt(queryParam.getFilter(), "gl_reciprocal_qing");
        }
        // Without a cache id no rows are produced, and the later steps then run over an empty row
        // list.
        if (cacheId != null) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            int rowCount = cacheDataSet.getRowCount();
            List<Row> list;
            // startRow is 1-based while the cached list is 0-based; for example with 100 cached
            // rows, startRow 101 yields an empty page and startRow 1 with limit 50 yields rows 0
            // to 49.
            if (startRow - 1 >= rowCount) {
                list = new ArrayList<>(0);
            } else {
                list = cacheDataSet.getList(startRow - 1, limit);
            }
            int size = fieldMap.size();
            String[] fieldNames = cacheDataSet.getRowMeta().getFieldNames();
            // 核销凭证号
            Map<Long, String> reciIdVchNoMap = new HashMap<>();
            List<Long> acccurrentIds = new ArrayList<>();
            List<Long> buyerEntryIds = new ArrayList<>();
            List<Long> writeoffEntryIds = new ArrayList<>();
            for (Row row : list) {
                // Rows without an entry id are also never seen by the write-off lookups below.
                if (row.getLong("entryid") == null) {
                    // 不展示没有往来记录id的行
                    continue;
                }
                // Groups dimension ids by (org, booked date) so RptUtil can resolve their names
                // per date; a row whose org or booked date is null finds no set here and is
                // dropped entirely by the check below.
                Set<Long> assgrpIdSet = orgBookedDateAssgrpId.get(row.getLong("org"), row.getDate("bookeddate"));
                if (CollectionUtils.isEmpty(assgrpIdSet)) {
                    assgrpIdSet = new HashSet<>(32);
                    Long orgId = row.getLong("org");
                    Date bookeddate = row.getDate("bookeddate");
                    if (orgId == null || bookeddate == null) {
                        continue;
                    }
                    orgBookedDateAssgrpId.put(orgId, bookeddate, assgrpIdSet);
                }
                assgrpIdSet.add(row.getLong("assgrp"));
                // Collects the ids whose write-off voucher numbers must be looked up once the
                // whole page has been read.
                processWriteOffVchNO(reciIdVchNoMap, acccurrentIds, buyerEntryIds, writeoffEntryIds, row);
                // Gathers the distinct ids of every base-data column on this page so each entity
                // is queried once in setBaseDataName.
                for (Map.Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
                    String key = entry.getKey();
                    Set<Long> ids = entry.getValue();
                    if (row.getLong(key) == null) {
                        continue;
                    }
                    ids.add(row.getLong(key));
                }
                Object[] data = new Object[size];
                // 按顺序添加对应值
                for (String fieldName : fieldNames) {
                    Integer idx = fieldMap.get(fieldName);
                    if (idx != null) {
                        data[idx] = row.get(fieldName);
                    }
                }
                rowList.add(data);
            }
            // Runs once per page, after every row has been classified, so the log and voucher
            // queries cover the whole page in one batch each.
            processWriteOffData(buyerentryVchNoMap, reciIdVchNoMap, buyerEntryIds, writeoffEntryIds);
        }


        Map<String, List<String>> flexFieldAndPropMap = new HashMap<>(8);

        // Must run before setBaseDataName, which does not touch the entryid or writeoffvoucherno
        // slots.
        setWriteOffVchNo(fieldMap, rowList, buyerentryVchNoMap);

        setBaseDataName(rowList, fieldMap, baseDataMap, flexFieldAndPropMap, orgBookedDateAssgrpId);
        qingData.setDataindex(fieldMap);
        qingData.setRows(rowList);
        return qingData;
    }

    /**
     * Fills the write-off voucher column from the entry-id lookup; rows without an entry in the
     * map keep whatever the DataSet supplied.
     */
    void setWriteOffVchNo(Map<String, Integer> fieldMap, List<Object[]> rowList,
                                  Map<Long, List<String>> buyerentryVchNoMap) {
        for (Object[] obj : rowList) {
            Integer idx = fieldMap.get("writeoffvoucherno");
            Long entryid = (Long) obj[fieldMap.get("entryid")];
            List<String> writeoffentryList = buyerentryVchNoMap.get(entryid);
            if (writeoffentryList != null) {
                // Several counterpart vouchers are joined with commas, for example ["V1", "V2"]
                // becomes "V1,V2".
                if (writeoffentryList.size() == 1) {
                    obj[idx] = writeoffentryList.get(0);
                } else {
                    // 核销凭证号拼接
                    obj[idx] = String.join(",", writeoffentryList);
                }
            }
        }
    }

    /**
     * Builds, for each entry on the page, the voucher numbers of the entries it was reconciled
     * against, walking the reciprocal log in both directions (buyer to write-off and write-off to
     * buyer).
     */
    void processWriteOffData(Map<Long,
            List<String>> buyerentryVchNoMap, Map<Long, String> reciIdVchNoMap, List<Long> buyerEntryIds,
                                     List<Long> writeoffEntryIds) {
        String logSelectFields = "id entryid,buyerentry buyerentryid,writeoffentry writeoffentry";
        // Log rows where a page entry acts as the buyer side; their write-off entries are the
        // counterparts.
        QFilter[] logFilters = new QFilter[]{new QFilter("buyerentry", "in", buyerEntryIds)};
        DataSet logDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
                logSelectFields, logFilters, null);
        List<Long> byAndWrIds = new ArrayList<>();
        // Iterates a copy because logDataSet is iterated again further down to build the result
        // map.
        for (Row row : logDataSet.copy()) {
            Long writeoffentryId = row.getLong("writeoffentry");
            // Only counterparts whose voucher number is not already known from the page need a
            // database lookup.
            if ((reciIdVchNoMap.get(writeoffentryId) == null)) {
                byAndWrIds.add(writeoffentryId);
            }
        }

        // Mirror query for page entries on the write-off side; their buyer entries are the
        // counterparts.
        QFilter[] wrOfflogFilters = new QFilter[]{new QFilter("writeoffentry", "in", writeoffEntryIds)};
        DataSet wrOfflogDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log",
                logSelectFields, wrOfflogFilters, null);
        for (Row row : wrOfflogDataSet.copy()) {
            Long buyerentryid = row.getLong("buyerentryid");
            if (reciIdVchNoMap.get(buyerentryid) == null) {
                byAndWrIds.add(buyerentryid);
            }
        }
        // Resolves counterpart entry ids to voucher ids through the current-account records.
        String vchIdSelectFields = "voucherid byAndWroffentryVoucherid,id";
        QFilter vchIdSelectFilter = new QFilter("id", "in", byAndWrIds);
        DataSet vchIdDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",
                vchIdSelectFields, new QFilter[]{vchIdSelectFilter}, null);
        List<Long> vchIds = new ArrayList<>();
        for (Row row : vchIdDataSet.copy()) {
            Long voucherid = row.getLong("byAndWroffentryVoucherid");
            // A zero voucher id is skipped, so such an entry gets no voucher number.
            if (voucherid != 0) {
                vchIds.add(voucherid);
            }
        }
        QFilter qFilter = new QFilter("id", "in", vchIds);
        String vchNoSelectFields = "id vchid,billno voucherno";
        DataSet queryWriteoffVoucherDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_querywriteoffvoucher",
                "gl_voucher", vchNoSelectFields, new QFilter[]{qFilter}, null);

        // The inner join keeps only entries whose voucher was found, giving entry id to voucher
        // number pairs that are merged into the map of known numbers.
        DataSet joinDataSet = vchIdDataSet.join(queryWriteoffVoucherDataSet, JoinType.INNER)
                .on("byAndWroffentryVoucherid", "vchid").select(new String[]{"id", "voucherno"}).finish();

        for (Row row : joinDataSet) {
            reciIdVchNoMap.put(row.getLong("id"), row.getString("voucherno"));
        }

        // For each buyer-side log row, the write-off entry's voucher number is appended to the
        // buyer entry's list; the list is stored only once a non-empty number has been added.
        for (Row row : logDataSet) {
            List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("buyerentryid"));
            if (vchNoList == null) {
                vchNoList = new ArrayList<>();
            }
            String writeoffentry = reciIdVchNoMap.get(row.getLong("writeoffentry"));
            if (StringUtils.isNotEmpty(writeoffentry)) {
                vchNoList.add(writeoffentry);
                buyerentryVchNoMap.put(row.getLong("buyerentryid"), vchNoList);
            }
        }
        // Same step in the other direction: write-off entries on the page collect the voucher
        // numbers of their buyer entries.
        for (Row row : wrOfflogDataSet) {
            List<String> vchNoList = buyerentryVchNoMap.get(row.getLong("writeoffentry"));
            if (vchNoList == null) {
                vchNoList = new ArrayList<>();
            }
            String buyerentryid = reciIdVchNoMap.get(row.getLong("buyerentryid"));
            if (StringUtils.isNotEmpty(buyerentryid)) {
                vchNoList.add(buyerentryid);
                buyerentryVchNoMap.put(row.getLong("writeoffentry"), vchNoList);
            }
        }
    }

    /**
     * 设置核销凭证号
     *
     * @param reciIdVchNoMap  往来id核销凭证号Map
     * @param acccurrentIds   往来ids
     * @param buyerEntryIds   挂账记录ids
     * @param writeoffEntryIds 核销记录ids
     */
    void processWriteOffVchNO(
            Map<Long, String> reciIdVchNoMap, List<Long> acccurrentIds, List<Long> buyerEntryIds,
            List<Long> writeoffEntryIds, Row row) {
        // Every entry id is recorded, but only entries whose amount differs from their balance are
        // treated as written off and classified for the log lookup.
        Long acccurrentId = row.getLong("entryid");
        acccurrentIds.add(acccurrentId);
        BigDecimal amountfor = row.getBigDecimal("amountfor");
        BigDecimal amountbalfor = row.getBigDecimal("amountbalfor");
        // For example an amount of 100 with a balance of 40 differs, so the entry's own voucher
        // number is remembered and, being positive, the id joins the buyer side; an amount equal
        // to its balance is skipped.
        if (amountfor.compareTo(amountbalfor) != 0) {
            String voucherno = row.getString("voucherno");
            if (StringUtils.isNotEmpty(voucherno)) {
                reciIdVchNoMap.put(acccurrentId, voucherno);
            }
            // Positive amounts are looked up as buyer entries, negative ones as write-off entries,
            // and a zero amount as neither.
            if (amountfor.compareTo(BigDecimal.ZERO) > 0) {
                buyerEntryIds.add(acccurrentId);
            } else if (amountfor.compareTo(BigDecimal.ZERO) < 0) {
                writeoffEntryIds.add(acccurrentId);
            }
        }
    }

    /**
     * 查询基础资料名称
     */
    void setBaseDataName(List<Object[]> rowList, Map<String, Integer> fieldMap, Map<String,
            Set<Long>> baseDataMap, Map<String, List<String>> flexFieldAndPropMap, Table<Long,
            Date, Set<Long>> orgBookedDateAssgrpId) {
        // Maps each base-data column key to the entity whose id it holds, so the ids gathered in
        // getData can be turned into readable values.
        Map<String, String> keyToTypeMap = new HashMap<>();
        keyToTypeMap.put("currencyfield", "bd_currency");
        keyToTypeMap.put("org", "bos_org");
        keyToTypeMap.put("accountno", "bd_accountview");
        keyToTypeMap.put("vouchertype", "gl_vouchertype");
        // 添加辅助核算字段类型
        List<Tuple2<String, String>> comAssistEntityList = qpRpt.getComAssistEntityList();
        for (Tuple2<String, String> comAssistEntity : comAssistEntityList) {
            String comassitField = comAssistEntity.t1;
            if (baseDataMap.containsKey(comassitField)) {
                keyToTypeMap.put(comassitField, comAssistEntity.t2);
            }
        }
        // Iterates in the LinkedHashMap order set by initBaseDataMap, which puts assgrp before
        // org; buildAssgrpKey reads the org slot as a Long, so it must run before org ids are
        // replaced by names.
        for (Map.Entry<String, Set<Long>> entry : baseDataMap.entrySet()) {
            String key = entry.getKey();
            Integer idx = fieldMap.get(key);
            Set<Long> ids = entry.getValue();
            if ("assgrp".equals(key)) {
                // 核算维度需要特殊处理
                Map<String, Map<String, Map<String, String>>> assgrpPropsById = RptUtil.getAssgrpNameById(orgBookedDateAssgrpId, flexFieldAndPropMap);
                for (Object[] obj : rowList) {
                    Long assgrp = (Long) obj[idx];
                    // Rows without a dimension, null or 0, keep their flexfield columns empty.
                    if (assgrp == null || assgrp == 0L) {
                        continue;
                    }
                    String assgrpKey = buildAssgrpKey(fieldMap, obj);
                    Map<String, Map<String, String>> flexMap = assgrpPropsById.get(assgrpKey);
                    if (flexMap != null) {
                        // 填充一行所有的核算维度数据
                        for (Map.Entry<String, Map<String, String>> ff : flexMap.entrySet()) {
                            Map<String, String> propAndVals = ff.getValue();
                            String flexField = ff.getKey();
                            if (CollectionUtils.isEmpty(propAndVals)) {
                                continue;
                            }
                            for (Map.Entry<String, String> propAndVal : propAndVals.entrySet()) {
                                String prop = propAndVal.getKey();
                                String fieldKey = "";
                                // 如果都相等代表是一般的字段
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
                }
            } else if ("accountno".equals(key)) {
                String entityId = keyToTypeMap.get(key);
                // Accounts are looked up separately because both the account number and the
                // account name are needed.
                Map<Long, Tuple2<String, String>> baseDataIdFnumberMap = getIdFnumberMap(entityId, ids);
                Integer accountNameidx = fieldMap.get("accountname");
                for (Object[] obj : rowList) {
                    Long id = (Long) obj[idx];
                    Tuple2<String, String> tuple2 = baseDataIdFnumberMap.get(id);
                    if (tuple2 != null) {
                        // The id in the accountno slot is replaced by the account number and the
                        // accountname slot is overwritten with the looked-up name; ids not found
                        // keep their raw value.
                        obj[idx] = tuple2.t1;
                        obj[accountNameidx] = tuple2.t2;
                    }
                }
            } else {
                String entityId = keyToTypeMap.get(key);
                // Any other base-data column has its id replaced by the first item of the
                // id-to-name tuple; ids not found stay as raw ids.
                Map<Long, Tuple<String, String>> baseDataIdNameMap = RptUtil.getIdNameMap(entityId, ids);
                for (Object[] obj : rowList) {
                    Long id = (Long) obj[idx];
                    Tuple<String, String> tuple = baseDataIdNameMap.get(id);
                    if (tuple != null) {
                        obj[idx] = tuple.item1;
                    }
                }
            }
        }
    }


    /**
     * Reads org, booked date and dimension id from the row in the same combination used when
     * grouping ids in getData, so the key matches the one RptUtil builds.
     */
    String buildAssgrpKey(Map<String, Integer> fieldMap, Object[] data) {
        Integer orgIdx = fieldMap.get("org");
        Integer bookedDateIdx = fieldMap.get("bookeddate");
        Integer assgrpIdx = fieldMap.get("assgrp");
        return RptUtil.buildAssgrpKey((Long) data[orgIdx], (Date) data[bookedDateIdx],
                (Long) data[assgrpIdx]);
    }

    /**
     * Returns account id mapped to (number, name); the name field is chosen per the system
     * parameter of the org in the report filter.
     */
    Map<Long, Tuple2<String, String>> getIdFnumberMap(String entityId, Set<Long> ids) {
        Map<Long, Tuple2<String, String>> result = new HashMap<>();
        QFilter[] filter = {new QFilter("id", "in", ids)};
        FilterInfo filterInfo = qpRpt.getFilterInfo();
        DynamicObject org = filterInfo.getDynamicObject("org");
        String accountNameField = GLUtil.getAcctNameBySysParam((Long) org.getPkValue());
        // Fills the account-name field into the select template, aliased as accountname so the row
        // reader below need not know which field was chosen.
        String accSelectField = String.format(ACCOUNT_FIELDS, accountNameField);
        DataSet dataSet = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".getIdNameMap", entityId,
                accSelectField, filter, null);
        // The try block closes the DataSet once all rows have been read.
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                result.put(row.getLong("id"), new Tuple2<>(row.getString("number"), row.getString("accountname")));
            }
        }
        return result;
    }

    /**
     * Indices are assigned in meta column order and keys are lower-cased; a key seen again, even
     * in other case, keeps its first index, so "Org", "org", "accountname" gives org→0,
     * accountname→1.
     */
    Map<String, Integer> buildQingDataIndexMap(QingMeta qingMeta) {
        Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
        int columnSeqNo = 0;
        for (Field col : qingMeta.getColumns()) {
            if (!qingDataIndexMap.containsKey(col.getKey().toLowerCase())) {
                qingDataIndexMap.put(col.getKey().toLowerCase(), columnSeqNo++);
            }
        }
        return qingDataIndexMap;
    }

    /**
     * Opens the cache of the given page rather than this plugin's own page cache.
     */
    IPageCache getPageCache(String pageId) {
        return new PageCache(pageId, false);
    }

    /**
     * Recursively flattens column groups into leaf columns, keeping their order.
     */
    List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns, String parentName) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                if (parentName != null) {
                    // Changes the column's caption in place, for example child "Debit" under group
                    // "Amount" becomes "Amount-Debit"; nested groups pass only their own caption,
                    // not the full path.
                    column.setCaption(new LocaleString(parentName + "-" + column.getCaption().getLocaleValue()));
                }
                list.add((ReportColumn) column);
            } else {
                if (column instanceof ReportColumnGroup) {
                    ReportColumnGroup group = (ReportColumnGroup) column;
                    list.addAll(getAllReportColumns(group.getChildren(), group.getCaption().getLocaleValue()));
                }
            }
        }
        return list;
    }

    QingMeta createQingMeta(List<ReportColumn> columns, List<String> needHideFields) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn) column;
            // Columns marked hidden in the report are left out of the meta altogether, unlike
            // needHideFields, which are kept but flagged hidden.
            if (reportColumn.isHide()) {
                //忽略隐藏的字段
                continue;
            }
            String fieldKey = reportColumn.getFieldKey();
            LocaleString caption = reportColumn.getCaption();
            String fieldType = reportColumn.getFieldType();
            int qingType = getQingType(fieldType);
            String entity = null;
            // Only base-data columns carry an entity id to Qing.
            if (qingType == QingFieldType.BaseData.toNumber()) {
                entity = ((ReportColumn) column).getEntityId();
            }
            // Hide flags are matched by exact field key.
            qingMeta.addColumn(createFieldObj(fieldKey, caption, qingType, needHideFields.contains(fieldKey), entity));
        }
        return qingMeta;
    }

    /**
     * Maps report field types to Qing type numbers; base data is treated as Int because its values
     * are ids.
     */
    int getQingType(String fieldType) {
        int type;
        switch (fieldType) {
            case "text":
                type = QingFieldType.String.toNumber();
                break;
            case "qty":
            case "amount":
            case "price":
                type = QingFieldType.Number.toNumber();
                break;
            case "integer":
            case "basedata":
                //基础资料以id标识，类型为int
                type = QingFieldType.Int.toNumber();
                break;
            case "date":
                type = QingFieldType.Date.toNumber();
                break;
            // Any unrecognised type maps to 0.
            default:
                type = 0;
        }
        return type;
    }

    Field createFieldObj(String key, LocaleString name, int fieldType, boolean hide, String entity) {
        Field field = new Field();
        field.setKey(key);
        field.setName(name);
        field.setFieldType(fieldType);
        field.setHide(hide);
        field.setEntity(entity);
        return field;
    }


    /**
     * Produces one text column per distinct accounting-dimension name found in the data, keyed by
     * the dimension number.
     */
    List<AbstractReportColumn> getAssgrpColList(DataSet dataSet) {
        List<AbstractReportColumn> result = new ArrayList<>(16);
        Set<Long> assgrpIds = new HashSet<>();
        // This consumes the DataSet passed in, which is why the caller passes a copy.
        for (Row row : dataSet) {
            if (row.getLong("assgrp") == null) {
                continue;
            }
            assgrpIds.add(row.getLong("assgrp"));
        }
        List<Map<String, String>> assgrpNames = RptUtil.getAllAssgrpName(assgrpIds);
        for (Map<String, String> assgrpName : assgrpNames) {
            result.add(ReportHelper.createColumn(new LocaleString(assgrpName.get("name")), assgrpName.get("number"),
                    "text"));
        }
        return result;
    }


    /**
     * Expects setFilterParameter to have stored the query parameter for this page; the stored
     * string is Base64-serialized.
     */
    ReportQueryParam getReportQueryParam(IPageCache pageCache) {
        String queryParamStr = pageCache.get(CACHE_RECIPROCAL_QUERY_PARAM);
        return SerializationUtils.deSerializeFromBase64(queryParamStr);
    }

    /**
     * Only base-data fields that have a Qing column get an id set, so later lookups never touch
     * absent columns.
     */
    Map<String, Set<Long>> initBaseDataMap(Map<String, Integer> fieldMap) {
        Map<String, Set<Long>> result = new LinkedHashMap<>();
        String baseDataStr = "currencyfield,assgrp,org,accountno,vouchertype";
        for (String baseDataField : baseDataStr.split(",")) {
            Integer idx = fieldMap.get(baseDataField);
            if (idx != null) {
                result.put(baseDataField, new HashSet<>());
            }
        }
        // 添加辅助核算字段
        for (String field : fieldMap.keySet()) {
            if (field.startsWith("comassist")) {
                result.put(field, new HashSet<>());
            }
        }
        return result;
    }

    List<AbstractReportColumn> getComAssgrpColumns() {
        List<AbstractReportColumn> comAssistColumns = new ArrayList<>(2);
        FilterInfo filter = qpRpt.getFilterInfo();
        // Common-assist columns are produced only when the filter's showcomassist flag is set and
        // the report carries the serialized entity list.
        if (filter != null && filter.getBoolean("showcomassist")) {
            String comAssistValsListStr = (String) qpRpt.getCustomParam("ComAssistEntityListStr");
            if (comAssistValsListStr != null) {
                long accountTable = qpRpt.getAccountTable();
                ComAssistTable comAssistTable = ComAssistTable.get(accountTable);
                // Allowed keys are the keys of common assists flagged by isAccheck with "id"
                // appended, for example "abc" becomes "abcid".
                Set<String> includeColumns = comAssistTable.getCommonAssists().stream()
                        .filter(CommonAssist::isAccheck)
                        .map(x -> x.getKey() + "id")
                        .collect(Collectors.toSet());
                // The custom parameter is a JSON list of lists; element 0 is the field key and
                // element 2 is a locale-to-name map.
                List<List<Object>> comAssistList = SerializationUtils.fromJsonString(comAssistValsListStr, List.class);
                if (!comAssistList.isEmpty()) {
                    for (List<Object> tuplMap : comAssistList) {
                        String comFieldKey = (String) tuplMap.get(0);
                        if (!includeColumns.contains(comFieldKey)) {
                            continue;
                        }
                        LocaleString nameLocal = new LocaleString();

                        // Copies every locale entry so the column caption carries all the supplied
                        // translations.
                        LinkedHashMap<String, String> nameMap = (LinkedHashMap<String, String>) tuplMap.get(2);
                        for (Map.Entry<String, String> map : nameMap.entrySet()) {
                            String key = map.getKey();
                            String val = map.getValue();
                            nameLocal.setItem(key, val);
                        }
                        comAssistColumns.add(ReportHelper.createColumn(nameLocal, comFieldKey, "text"));
                    }
                }
            }
        }
        return comAssistColumns;
    }

}
