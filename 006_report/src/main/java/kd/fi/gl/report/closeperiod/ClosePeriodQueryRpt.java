/*
 * Builds the tree-shaped period-close report. One parent row is produced per account book that
 * matches the filter, and child rows are added for the check items of each book that failed. A
 * period-close or period-check run stores its results in the period-close distributed cache under
 * the page id, and query reads them from there. A close result takes precedence over a check
 * result. query also sets queryType, which getColumns reads later, so the caption change for check
 * mode only works when query runs before getColumns. getResultDs turns the check items into child
 * rows, using getAllColumnIndex to find columns by alias and getFailUrl to build a link.
 */
package kd.fi.gl.report.closeperiod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.report.ReportUtils;

public class ClosePeriodQueryRpt extends AbstractReportListDataPlugin {
    private static final String CLOSE_SUCC = "b";
    private static final String CLOSE_FAIL = "c";
    private static final String CHECK_SUCC = "d";
    private static final String CHECK_FAIL = "e";
    /**
     * Maps the header-filter column keys to their field names and value types; ReportUtils uses it
     * when header filters are applied in "viewall" mode.
     */
    private static final Map<String, Tuple<String, Class<?>>> cloumMap = new HashMap<>();

    static {
        cloumMap.put("status", Tuple.create("status", String.class));
        cloumMap.put("checkitem", Tuple.create("checkitem", String.class));
        cloumMap.put("dealfail", Tuple.create("dealfail", String.class));
    }

    /**
     * Instance state written by query and read by getColumns; it stays null unless the
     * check-period result is used.
     */
    private String queryType;
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        QFilter orgQfilter = null;
        QFilter booksTypesQfilter = null;
        QFilter periodQfilter = null;
        FilterInfo filterInfo = param.getFilter();
        if (filterInfo.getDynamicObjectCollection("periodcloseorg") != null) {
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("periodcloseorg");
            List<Long> orgs = dyns.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            orgQfilter = new QFilter("org", "in", orgs);
        } else {
            // With no organizations chosen, the query falls back to the caller's "hasViewPermOrgs"
            // list, and an absent list means an empty "in" filter.
            List<Long> hasViewPermOrgList = (List<Long>) param.getCustomParam()
                    .getOrDefault("hasViewPermOrgs", Collections.EMPTY_LIST);
            orgQfilter = new QFilter("org", "in", hasViewPermOrgList);
        }
        // A zero bookscombo or period means no selection, so that filter stays null; periodtype
        // has no such check and must always be set.
        if (filterInfo.getLong("bookscombo") != 0) {
            Long booksTypes = filterInfo.getLong("bookscombo");
            booksTypesQfilter = new QFilter("bookstype", "in", booksTypes);
        }
        if (filterInfo.getLong("period") != 0) {
            periodQfilter = new QFilter("curperiod", "=", filterInfo.getDynamicObject("period").getPkValue());
        }
        QFilter periodTypeQfilter = new QFilter("periodtype", "=",
                filterInfo.getDynamicObject("periodtype").getPkValue());
        DataSet booksTypesDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook",
                "id booktype,bookstype,org,curperiod",
                new QFilter[] {orgQfilter, booksTypesQfilter, periodTypeQfilter, periodQfilter}, null);

        String pageId = param.getCustomParam().get("pageid").toString();
        Map<String, String> dealInfo = new HashMap<>();
        List<String> closeRsult = null;
        Map<String, kd.fi.gl.common.Tuple<Boolean, String>> checkPeriod = null;
        // The two cache entries are keyed by page id. When both hold data, only closeresult is
        // read and checkperiod is ignored.
        String closeResultCache = cache.get(pageId + "closeresult");
        String checkPeriodCache = cache.get(pageId + "checkperiod");
        if (StringUtils.isNotEmpty(closeResultCache)) {
            closeRsult = JSONUtils.cast(closeResultCache, List.class);
            if (!CollectionUtils.isEmpty(closeRsult)) {
                for (String cr : closeRsult) {
                    ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
                    // Status keys have the form org_bookstype (for example "100_200"), which is
                    // the same format as the keys of the checkPeriod map, so one lookup serves
                    // both modes.
                    String key = info.getOrg() + "_" + info.getBooksType();
                    dealInfo.put(key, info.isSuccess() ? CLOSE_SUCC : CLOSE_FAIL);
                }
            }
        } else if (StringUtils.isNotEmpty(checkPeriodCache)) {
            checkPeriod = SerializationUtils.deSerializeFromBase64(checkPeriodCache);
            for (Map.Entry<String, kd.fi.gl.common.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                kd.fi.gl.common.Tuple<Boolean, String> value = entry.getValue();
                dealInfo.put(entry.getKey(), value.item1 ? CHECK_SUCC : CHECK_FAIL);
            }
            queryType = "checkperiod";
        }

        // One counter numbers every row. Parents draw from it first, starting at 1111, and child
        // rows continue from the next value. This keeps every child's rowid higher than every
        // parent's, which the final sort depends on.
        AtomicLong rowId = new AtomicLong(1111L);
        //在每行中添加自定义字段
        RowMeta newRowMeta = LogOperactionListutils.rowMetaAddField(booksTypesDataSet.getRowMeta(), "pid",
                DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "rowid", DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "isgroupnode", DataType.LongType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "status", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "checkitem", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "dealfail", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formquery", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "formnumber", DataType.StringType);
        newRowMeta = LogOperactionListutils.rowMetaAddField(newRowMeta, "message", DataType.StringType);

        List<Object[]> rows = new ArrayList<>();
        for (Row row : booksTypesDataSet.copy()) {
            Row perRow = RowUtil.persist(row);
            Long org = row.getLong("org");
            Long bookstype = row.getLong("bookstype");
            String status = dealInfo.get(org + "_" + bookstype);
            // A book with no cached status counts as successful, so before any close or check has
            // run every parent row is a plain, non-group row.
            boolean isSucc = StringUtils.isEmpty(status) || CLOSE_SUCC.equals(status) || CHECK_SUCC.equals(status);
            Object[] rowValues = RowUtil.toArray(perRow);
            int len = rowValues.length;
            // For example, with the four queried columns len is 4, giving slots 4 to 12: pid 0,
            // then rowid, then isgroupnode (1 only on failure), then status.
            Object[] newValues = new Object[len + 9];
            System.arraycopy(rowValues, 0, newValues, 0, len);
            newValues[len] = 0L;
            newValues[len + 1] = rowId.getAndAdd(1L);
            newValues[len + 2] = isSucc ? 0L : 1L;
            newValues[len + 3] = status;
            // The "view details" text in checkitem appears on failed parents only outside
            // "viewall" mode.
            if (!isSucc && StringUtils.isEmpty(cache.get(pageId + "viewall"))) {
                newValues[len + 4] = ResManager.loadKDString("查看详情", "ClosePeriodQueryRpt_3", "fi-gl-report");
            }
            rows.add(newValues);
        }
        booksTypesDataSet = Algo.create(this.getClass().getName()).createDataSet(rows.iterator(), newRowMeta);

        // Starts as an empty set with the parent row layout, so the child sets from getResultDs
        // can be unioned onto it one at a time.
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(Collections.emptyIterator(),
                booksTypesDataSet.getRowMeta());
        if (!CollectionUtils.isEmpty(closeRsult)) {
            for (String cr : closeRsult) {
                ClosePeriodResultInfo info = (ClosePeriodResultInfo) SerializationUtils.deSerializeFromBase64(cr);
                Long org = info.getOrg();
                Long bookstype = info.getBooksType();
                String orgAndBook = org + "_" + bookstype;
                String requestId = info.getRequestId();
                Long period = info.getPeriod();
                ClosePeriodInfo closePeriodInfo = info.getClosePeriodInfo();
                String formId = closePeriodInfo.getFormId();
                if (!info.isSuccess()) {
                    QFilter qf = new QFilter("company", QCP.equals, org);
                    // The account-book condition is added only when the failing subsystem form is
                    // gl_accountbook and the accounting system returns a book for this org and
                    // book type.
                    if ("gl_accountbook".equals(formId)) {
                        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(org, bookstype);
                        if (accountBookInfo != null) {
                            qf.and(new QFilter("accountbooks", QCP.equals, accountBookInfo.getId() + ""));
                        }
                    }
                    QFilter stateQf = new QFilter("closestate", QCP.equals, "2");
                    QFilter formIdQf = new QFilter("subsysformnum", QCP.equals, formId);
                    // When the result carries no reach period, the period is read from the
                    // subsystem's own current period. It stays at info.getPeriod() only if no
                    // record exists or that record's curperiod is 0.
                    if (info.getReachPeriodId() == null || info.getReachPeriodId() == 0) {
                        QFilter qfilter = new QFilter("org", QCP.equals, org);
                        if (bookstype != null) {
                            qfilter.and(new QFilter(closePeriodInfo.getTypeFieldName(), QCP.equals, bookstype));
                        }
                        DynamicObject collection = QueryServiceHelper.queryOne(formId, "curperiod", qfilter.toArray());
                        boolean havePeriod =
                                collection == null || collection != null && collection.getLong("curperiod") == 0;
                        period = havePeriod ? period : collection.getLong("curperiod");
                    }
                    QFilter periodQf = new QFilter("period", QCP.equals, period);
                    DynamicObjectCollection doc = QueryServiceHelper.query("gl_closestate", "id",
                            new QFilter[] {qf, stateQf, periodQf, formIdQf}, "closedate asc");
                    if (doc.size() != 0) {
                        // The check items for this run are cached under
                        // CLOSE_PERIOD.<requestId>_<org>_<bookstype> as a serialized
                        // bd_closecheckitem object.
                        String closeKey = "CLOSE_PERIOD." + requestId + "_" + orgAndBook;
                        QFilter filter = new QFilter("id", QCP.equals,
                                Long.valueOf((doc.get(0).getLong("id"))));
                        QFilter[] filters = new QFilter[] {filter};
                        String selectProperties =
                                "id, company, subsysformnum, accountbooks, period, thisclosetime,closedetails";
                        DynamicObjectCollection closestateColl =
                                QueryServiceHelper.query("gl_closestate", selectProperties, filters);
                        if (closestateColl.size() == 0) {
                            return null;
                        }
                        DataSet filterDs =
                                booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
                        String s = cache.get(closeKey);
                        if (StringUtils.isNotBlank(s)) {
                            DynamicObject sd = (DynamicObject) (DataEntitySerializer.deSerializerFromString(s,
                                    EntityMetadataCache.getDataEntityType("bd_closecheckitem")));
                            DynamicObjectCollection checkItemColl = sd.getDynamicObjectCollection("entryentity");
                            if (checkItemColl.size() == 0) {
                                // A cached object with no check items adds no children, and the
                                // loop moves on to the next close result.
                                continue;
                            }
                            result = result.union(getResultDs(filterDs, checkItemColl, rowId));
                        }
                    }
                }
            }
        } else if (!CollectionUtils.isEmpty(checkPeriod)) {
            for (Map.Entry<String, kd.fi.gl.common.Tuple<Boolean, String>> entry : checkPeriod.entrySet()) {
                String org2bookstype = entry.getKey();
                // The key "100_200" splits into org 100 and bookstype 200; a key that is not two
                // numbers separated by "_" throws NumberFormatException.
                Long org = Long.parseLong(org2bookstype.split("_")[0]);
                Long bookstype = Long.parseLong(org2bookstype.split("_")[1]);
                // item2 holds a Base64-serialized collection of check items; when it is empty, the
                // book gets no child rows.
                if (StringUtils.isNotEmpty(entry.getValue().item2)) {
                    DynamicObjectCollection entryEntity =
                            SerializationUtils.deSerializeFromBase64(entry.getValue().item2);
                    DataSet filterDs =
                            booksTypesDataSet.copy().filter("org=" + org).filter("bookstype = " + bookstype);
                    result = result.union(getResultDs(filterDs, entryEntity, rowId));
                }
            }
        }
        // In "viewall" mode the table-header filters apply only to the child rows in result, so
        // the parent rows stay in the output whatever the filter.
        if (StringUtils.isNotEmpty(cache.get(pageId + "viewall"))) {
            List<QFilter> qFilters = ReportUtils.tableHeadFilter2QFilters(filterInfo.getTableHeadFilterItems(), cloumMap);
            for (QFilter qFilter : qFilters) {
                result = result.filter(qFilter.toString());
            }
        }
        // Children copy their parent's booktype and have higher rowids, so sorting by booktype and
        // then rowid places each book's parent before its check items.
        booksTypesDataSet = booksTypesDataSet.union(result).orderBy(new String[] {"booktype", "rowid"});
        return booksTypesDataSet;
    }

    /**
     * Joins the domain context URL and menuid with exactly one "/": a root ending in "/" with
     * menuid "x/y" gives the root without the slash plus "/x/y". menuid must not be null.
     */
    private String getFailUrl(String menuid) {
        String rootUrl = UrlService.getDomainContextUrl();
        // URL最后以/结束，去除最后的/
        if (rootUrl.endsWith("/")) rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        if (menuid.startsWith("/")) {
            menuid = rootUrl + menuid;
        } else {
            menuid = rootUrl + "/" + menuid;
        }
        return menuid;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // Only in check-period mode is the status column caption changed to "检查结果" (check result).
        // Every column must be a ReportColumn, or the cast throws.
        if ("checkperiod".equals(queryType)) {
            Iterator<AbstractReportColumn> it = columns.iterator();
            while (it.hasNext()) {
                ReportColumn column = (ReportColumn)it.next();
                if ("status".equals(column.getFieldKey())) {
                    column.setCaption(new LocaleString(ResManager.loadKDString("检查结果", "ClosePeriodQueryRpt_0", "fi-gl-report")));
                }
            }
        }
        return columns;
    }

    /**
     * Maps each field alias to its position in the row; if two fields share an alias, the later
     * position wins.
     */
    private Map<String, Integer> getAllColumnIndex(RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Map<String, Integer> indexs = new HashMap<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            indexs.put(fields[i].getAlias(), i);
        }
        return indexs;
    }

    /**
     * Produces one child row for each check item and each row of filterDs. The child rows use the
     * parent layout, and rowids are drawn from the counter that query shares.
     */
    private DataSet getResultDs(DataSet filterDs, DynamicObjectCollection entryentity, AtomicLong rowid) {
        List<Object[]> seqRows = new ArrayList<>();
        int length = filterDs.getRowMeta().getFields().length;
        List<DynamicObject> entityList =
                entryentity.stream().sorted(Comparator.comparing(entity -> "1".equals(entity.getString("checkstate")) ? 1 : 0)).collect(Collectors.toList());
        Map<String, Integer> allIndex = getAllColumnIndex(filterDs.getRowMeta());
        for (DynamicObject dyn : entityList) {
            Object[] newValues = new Object[length];
            for (Row row : filterDs.copy()) {
                Object[] rowValues = RowUtil.toArray(row);
                int len = rowValues.length;
                System.arraycopy(rowValues, 0, newValues, 0, len);
                // The copy from the parent row is overwritten with the item's data, and pid is set
                // to the parent's rowid, which is what links the child to its parent in the tree.
                newValues[allIndex.get("checkitem")] = dyn.getString("checkitem");
                newValues[allIndex.get("dealfail")] = getFailUrl(dyn.getString("menuid"));
                newValues[allIndex.get("pid")] = row.getLong("rowid");
                newValues[allIndex.get("isgroupnode")] = 0;
                newValues[allIndex.get("rowid")] = rowid.getAndAdd(1L);
                newValues[allIndex.get("formquery")] = dyn.getString("formquery");
                newValues[allIndex.get("formnumber")] = dyn.getString("formnumber");
                newValues[allIndex.get("message")] = dyn.getString("message");
                // The dealfail text always ends up as a label. A passed item shows "检查通过" (check
                // passed). A failed item with no message shows "处理" (handle), and one with a
                // message shows "查看详情" (view details).
                if ("1".equals(dyn.getString("checkstate"))) {
                    newValues[allIndex.get("dealfail")] =
                            ResManager.loadKDString("检查通过", "ClosePeriodQueryRpt_1", "fi-gl-report");
                } else if (StringUtils.isEmpty(dyn.getString("message"))) {
                    newValues[allIndex.get("dealfail")] =
                            ResManager.loadKDString("处理", "ClosePeriodQueryRpt_2", "fi-gl-report");
                } else {
                    newValues[allIndex.get("dealfail")] =
                            ResManager.loadKDString("查看详情", "ClosePeriodQueryRpt_3", "fi-gl-report");
                }
                // Children carry a blank status and zero org, bookstype and curperiod, so they
                // keep none of the parent's key values and link to it only through pid.
                newValues[allIndex.get("status")] = "";
                newValues[allIndex.get("org")] = 0L;
                newValues[allIndex.get("bookstype")] = 0L;
                newValues[allIndex.get("curperiod")] = 0L;
                seqRows.add(newValues);
            }
        }
        DataSet ds =
                Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), filterDs.getRowMeta());
        return ds;
    }
}
