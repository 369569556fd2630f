/*
 * Looks up account-book information for a set of organizations in one finance application, chosen
 * by appNum, and returns it as a JSON list of AccountBookRes. queryAccountBooks checks the map and
 * builds an org filter. Where the application has a book-type field, it adds a book-type filter.
 * For each application it then picks an entity and a select list that aliases that entity's
 * columns to shared names: org, curperiodid, periodtypeid, startperiodid, bookstypeid and
 * isfinishinit. The cas case instead joins two entities in getDataSetCAS. Every resulting row is
 * mapped the same way, and convertIsFinishInit turns each application's own status into "1" or
 * "0".
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.gl.vo.AccountBookRes;

/**
 * 获取财务系统指定组织下的账簿信息
 */
public class FinancialBooksServiceImpl implements FinancialBooksService {
    private static final Log LOG = LogFactory.getLog(FinancialBooksServiceImpl.class);
    private static final String ENABLED = "C";
    private static final String TRUE_FlAG = "1";
    private static final String FALSE_FlAG = "0";
    /**
     * Columns that every single-entity select starts with, aliased to the names read back in the
     * row loop. Each case appends bookstypeid and isfinishinit in whatever form its entity
     * provides them.
     */
    private static final String BASE_FIELDS = "org,curperiod.id curperiodid,periodtype.id periodtypeid,startperiod.id startperiodid";
    /**
     * Output columns of the cas join; bookstypeid here is the null column added to the checkout
     * data set before joining.
     */
    private static final String[] CAS_FIELDS = new String[]{"org", "curperiodid", "periodtypeid", "bookstypeid", "startperiodid", "isfinishinit"};
    /**
     * The cal select reads entry-level fields of cal_sysctrlentity and aliases them to the same
     * shared names, so it needs no suffix.
     */
    public static final String CAL_FIELD = "org,entry.currentperiod.id curperiodid,entry.calpolicy.periodtype.id periodtypeid,entry.startperiod.id startperiodid,entry.costaccount.booktype.id bookstypeid,entry.isenabled isfinishinit";

    @Override
    public String queryAccountBooks(Map<String, Object> map) {
        String msg;
        try {
            LOG.info("queryAccountBooks param:{}", map);
            if (map == null) {
                // A null map yields null rather than an error; every other failure ends in the
                // catch block below.
                return null;
            }
            if (ObjectUtils.isEmpty(map.get("appNum"))) {
                LOG.info("appNum is null");
                throw new KDBizException(ResManager.loadKDString("应用编码为空。",
                    "FinancialBooksServiceImpl_0", "fi-fcm-mservice", new Object[0]));
            }
            if (ObjectUtils.isEmpty(map.get("orgIds"))) {
                LOG.info("orgIds is null");
                throw new KDBizException(ResManager.loadKDString("“组织”值不能为空。",
                    "FinancialBooksServiceImpl_1", "fi-fcm-mservice", new Object[0]));
            }
            String appNum = map.get("appNum").toString();
            // The cast to List<Long> is unchecked. The org filter built from it applies to every
            // application, cas included.
            List<Long> orgIds = (List<Long>) map.get("orgIds");
            QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
            // When bookTypeId is given it must be a Long, or the cast fails and the error surfaces
            // through the catch block. An absent value or 0 means no book-type filter.
            Long bookTypeId = map.get("bookTypeId") == null ? 0L : (Long) map.get("bookTypeId");
            if (bookTypeId != 0L) {
                // 没有账簿类型字段的应用不按账簿类型过滤
                String property = getBookTypeField(appNum);
                // getBookTypeField returns null for ap and cas. So appNum "ap" with bookTypeId 5
                // still returns every book of the listed orgs.
                if (StringUtils.isNotEmpty(property)) {
                    QFilter bookTypeFilter = new QFilter(property, QCP.equals, bookTypeId);
                    orgFilter.and(bookTypeFilter);
                }
            }
            QFilter[] filters = new QFilter[]{orgFilter};

            String entityName = null;
            String selectFields = null;
            QFilter qFilter = null;
            switch (appNum) {
                case "ap":
                    selectFields = BASE_FIELDS + ",isfinishinit";
                    entityName = "ap_init";
                    break;
                case "ar":
                    selectFields = BASE_FIELDS + ",policytype.id bookstypeid,isfinishinit";
                    entityName = "ar_init";
                    break;
                case "gl":
                    selectFields = BASE_FIELDS + ",bookstype.id bookstypeid,isendinit isfinishinit";
                    // Only for gl: the book must be a business unit and enabled, and it is further
                    // limited to the book types the current user has data permission for.
                    qFilter = new QFilter("isbizunit", QCP.equals, Boolean.TRUE);
                    qFilter.and("enable", QCP.equals, TRUE_FlAG);
                    List<Long> bootTypeIds = getBookTypeDataPermission(orgIds);
                    if (bootTypeIds != null) {
                        qFilter.and("bookstype", QCP.in, bootTypeIds);
                    }
                    entityName = "gl_accountbook";
                    break;
                case "fa":
                    selectFields = BASE_FIELDS + ",depreuse.id bookstypeid,status isfinishinit";
                    entityName = "fa_assetbook";
                    break;
                case "cal":
                    selectFields = CAL_FIELD;
                    entityName = "cal_sysctrlentity";
                    break;
                default:
                    break;
            }

            // Only the gl case sets qFilter. It is appended to the array so the org filter and
            // these conditions are applied together.
            if (qFilter != null) {
                List<QFilter> filterList = Arrays.stream(filters).collect(Collectors.toList());
                filterList.add(qFilter);
                filters = filterList.toArray(new QFilter[0]);
            }
            DataSet dataSet;
            // cas has no case in the switch, so entityName and selectFields stay null and its data
            // comes entirely from getDataSetCAS.
            if ("cas".equals(appNum)) {
                // 查询业务结账单获取组织和会计期间，并关联现金管理初始化实体获取其他字段
                dataSet = getDataSetCAS(filters);
            } else {
                dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityName, selectFields, filters, null);
            }
            // The column is set to string type so one getString call below reads isfinishinit for
            // every application; convertIsFinishInit then interprets the text.
            dataSet.getRowMeta().getField("isfinishinit").setDataType(DataType.StringType);
            if ("ap".equals(appNum)) {
                // 应付没有账簿类型字段，补充空列
                dataSet = dataSet.addNullField("bookstypeid");
            }
            List<AccountBookRes> resList = new ArrayList<>();
            for (Row row : dataSet) {
                AccountBookRes bookRes = new AccountBookRes();
                bookRes.setOrgId(row.getLong("org"));
                // bookstypeid exists in every result set: it is selected directly, added as null
                // for ap above, or added as null inside getDataSetCAS.
                bookRes.setBookTypeId(row.getLong("bookstypeid"));
                bookRes.setCurrentPeriodId(row.getLong("curperiodid"));
                bookRes.setStartPeriodId(row.getLong("startperiodid"));
                bookRes.setPeriodTypeId(row.getLong("periodtypeid"));
                bookRes.setIsEndInit(convertIsFinishInit(appNum,row.getString("isfinishinit")));
                resList.add(bookRes);
            }
            return JSONUtils.toString(resList);
        } catch (Exception e) {
            // Any exception, including the validation errors thrown above, is wrapped in a new
            // KDBizException. Its message carries the current trace id and the full stack trace of
            // the cause.
            msg = String.format(ResManager.loadKDString("财务系统账簿查询微服务异常[%1$s]: %2$s",
                "FinancialBooksServiceImpl_2", "fi-fcm-mservice", new Object[0]),
                TraceIdUtil.getCurrentTraceIdString(), ExceptionUtils.getExceptionStackTraceMessage(e));
            LOG.error(msg, e);
            throw new KDBizException(msg);
        }
    }

    /**
     * 查询业务结账单获取组织和会计期间，并关联现金管理初始化实体获取其他字段
     */
    private DataSet getDataSetCAS(QFilter[] filters) {
        String selectFields = "org,period.id curperiodid";
        // Checkout rows whose checkoutstatus is "3" are left out. The caller's org filter is kept
        // as well.
        QFilter qFilter = new QFilter("checkoutstatus", "!=", "3");
        List<QFilter> filterList = Arrays.stream(filters).collect(Collectors.toList());
        filterList.add(qFilter);
        QFilter[] qFilters = filterList.toArray(new QFilter[0]);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_finalcheckout", selectFields, qFilters, null);
        // The init entity gets only the caller's filters, without the checkout-status condition.
        DataSet dataSetInit = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_cashmgtinit", "org,startperiod.id startperiodid,isfinishinit,periodtype.id periodtypeid", filters, null);
        dataSet = dataSet.addNullField("bookstypeid");
        // Rows are paired on org. curperiodid comes from the checkout, while startperiodid,
        // isfinishinit and periodtypeid come from the init record. An org with several matching
        // checkout rows yields one joined row per pair.
        DataSet joinDataSet = dataSet.join(dataSetInit).on("org", "org").select(CAS_FIELDS).finish();
        return joinDataSet;
    }

    /**
     * 已启用（初始化完成）：1；其他：0
     */
    private String convertIsFinishInit(String appId,String isFinishInitStr) {
        // For fa, only the status equal to ENABLED ("C") counts as finished, so "C" gives "1" and
        // "true" gives "0". For every other app, Boolean.parseBoolean makes "true" in any case
        // give "1", while null or any other text gives "0".
        if ("fa".equals(appId)) {
            if (ENABLED.equals(isFinishInitStr)) {
                return TRUE_FlAG;
            }
        } else {
            if (Boolean.parseBoolean(isFinishInitStr)) {
                return TRUE_FlAG;
            }
        }

        return FALSE_FlAG;
    }

    /**
     * 获取帐簿字段名
     */
    private String getBookTypeField(String appNum) {
        String property = null;
        // ap and cas fall through with no case and return null, which tells the caller to skip
        // book-type filtering.
        switch (appNum) {
            case "ar":
                property = "policytype";
                break;
            case "gl":
                property = "bookstype";
                break;
            case "fa":
                property = "depreuse";
                break;
            case "cal":
                property = "entry.costaccount.booktype";
                break;
        }
        return property;
    }

    /**
     * 获取帐簿类型数据权限
     */
    private List<Long> getBookTypeDataPermission(List<Long> orgIdList) {
        QFilter dataPermissionFilter;
        // A null or empty org list asks for the permission filter without org scope; otherwise the
        // filter is scoped to the given orgs.
        if (orgIdList == null || orgIdList.isEmpty()) {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype");
        } else {
            dataPermissionFilter = PermissionServiceHelper.getDataPermission(ContextUtil.getUserId(), null, "bd_accountbookstype", orgIdList);
        }
        // Ids of all permitted book types are fetched with -1 as the limit and accounttype as the
        // order. Each key is turned into a Long through its string form.
        return QueryServiceHelper.queryPrimaryKeys("bd_accountbookstype", new QFilter[]{dataPermissionFilter}, "accounttype", -1).stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
    }
}
