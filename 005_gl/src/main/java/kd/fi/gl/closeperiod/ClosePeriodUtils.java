/*
 * Provides the period-closing helpers for the general ledger and other apps that share its closing
 * screen. Period helpers map a period id onto the period calendar of a given account book and
 * order periods. closeCheck runs the period check, the disabled-book check, a balance and
 * cash-flow recalculation and the registered check items, appending one result row per check to
 * the caller's collection. doReverseClosing builds reverse-closing operation rows from the page
 * and runs the "anticloseperiod" operation, with a confirm-and-retry round for one warning code.
 * The remaining helpers open the voucher, gap-list, form or URL views linked from a check-detail
 * row, write a closing operation log and resolve which orgs the user may close.
 */
package kd.fi.gl.closeperiod;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

public class ClosePeriodUtils {
    private static final String APP_GL = "gl";
    private static final Log LOGGER = LogFactory.getLog(ClosePeriodUtils.class);

    private static final String GL_AUTOCLOSEPERIOD = "gl_autocloseperiod";

    /**
     * Permission item id passed to PermissionServiceHelper.getAllPermOrgs in
     * getHasClosePermOrgIds.
     */
    private static final String PERM_CLOSE = "4730fc9f000001ae";

    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_FILTER = "filter";
    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_SOURCE = "source";
    private static final String BOS_LIST = "bos_list";

    private ClosePeriodUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Loads the single gl_accountbook that matches both the org and the book type, reading only
     * the comma-separated properties in field.
     */
    public static DynamicObject getAccountBook(Long orgId, Long bookTypeId, String field) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", field, new QFilter[]{orgFilter, bookTypeFilter});
    }

    /**
     * Loads one bd_period by primary key with only the requested properties.
     */
    public static DynamicObject getPeriod(Long periodId, String field) {

        QFilter filter = new QFilter("id", "=", periodId);
        return BusinessDataServiceHelper.loadSingle("bd_period", field, filter.toArray());
    }

    /**
     * Ids at or below 100000000, and nulls, count as no period and sort before any real id, so two
     * such values compare equal. Otherwise only the remainder modulo 100000000 is compared. For
     * example, 100000005 against 200000003 compares 5 with 3 and returns a positive value.
     */
    public static int comparePeriod(Long periodId, Long otherPeriodId) {
        if (periodId == null || periodId <= 100000000l) {
            if (otherPeriodId == null || otherPeriodId <= 100000000l) {
                return 0;
            }
            return -1;
        } else {
            if (otherPeriodId == null || otherPeriodId <= 100000000l) {
                return 1;
            }
        }
        if (periodId.equals(otherPeriodId)) {
            return 0;
        }
        // The modulo is taken only after both ids are known to be above the threshold and unequal.
        Long periodNumber = periodId % 100000000l;
        Long otherPeriodNumber = otherPeriodId % 100000000l;

        return periodNumber.compareTo(otherPeriodNumber);
    }

    /**
     * 检查是否为历史打开期间
     *
     * @param orgId      公司id
     * @param bookTypeId 账簿id
     * @param periodId   期间id
     * @return true 是 false 否
     */
    public static boolean isHistoryOpenedPeriod(Long orgId, Long bookTypeId, Long periodId) {
        // The check is true only if a gl_openedperiod row matches all three of org, book type and
        // period.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("booktype", "=", bookTypeId);
        qfBuilder.add("period", "=", periodId);
        return QueryServiceHelper.exists("gl_openedperiod", qfBuilder.toArray());
    }

    /**
     * 通过传入期间id 查询账簿已经启用的同一个期间 id
     * <p>
     * 例如：通过2019年6月的id和账簿id，查询账簿已经启用的账簿上的2019年6月
     *
     * @param periodId   期间id
     * @param bookTypeId 账簿id
     * @param orgId      公司id
     * @return 账簿对应的相同期间id， 如果查询不到，返回0
     */
    public static long getSelfPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {
        // The result is memoised in ThreadCache under a key such as
        // "ClosePeriodUtils.getSelfPeriodIdByPeriodId_1_2_3" for org 1, book type 2 and period 3.
        // Repeated calls on the same thread therefore skip both the book lookup and the queries.
        return (long) ThreadCache.get(String.join("_", "ClosePeriodUtils.getSelfPeriodIdByPeriodId",
                        Long.toString(orgId), Long.toString(bookTypeId), Long.toString(periodId)),
                () -> {
                    // Without a book for the org and book type there is no period type to map
                    // onto, so the result is 0.
                    AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    if (accountBook == null) {
                        return 0L;
                    }
                    QFBuilder filters = new QFBuilder();
                    filters.add("id", "=", periodId);
                    DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters.toArray());
                    if (periodDyn == null) {
                        return 0L;
                    }
                    int periodYear = periodDyn.getInt("periodyear");
                    int periodNumber = periodDyn.getInt("periodnumber");
                    boolean isAdjust = periodDyn.getBoolean("isadjustperiod");
                    // The matching period must have the same year, number and adjusting flag, and
                    // must belong to the book's own period type. Only the first matching primary
                    // key is used.
                    long periodTypeId = accountBook.getPeriodTypeId();
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("periodyear", "=", periodYear);
                    qfBuilder.add("periodnumber", "=", periodNumber);
                    qfBuilder.add("isadjustperiod", "=", isAdjust);
                    qfBuilder.add("periodtype", "=", periodTypeId);
                    List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", qfBuilder.toArray(), null, 1);
                    return periodIds.size() > 0 ? Long.parseLong(periodIds.get(0).toString()) : 0L;
                }
        );
    }

    /**
     * 通过传入期间id 查询账簿已经启用的上一个的期间id
     *
     * @param periodId   期间id
     * @param bookTypeId 账簿id
     * @param orgId      公司id
     * @return 账簿对应的上一个的期间id， 如果查询不到，返回0
     */
    public static long getSelfPreviousPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {
        // A missing book returns 0 before the same-period lookup runs.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (accountBook == null) {
            return 0L;
        }
        // The input period is first mapped onto the book's own calendar. If that mapping finds
        // nothing, the selfPeriodId is 0 and the filter below becomes "id < 0".
        long selfPeriodId = getSelfPeriodIdByPeriodId(periodId, bookTypeId, orgId);
        long periodTypeId = accountBook.getPeriodTypeId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("periodtype", "=", periodTypeId);
        qfBuilder.add("id", "<", selfPeriodId);
        // The previous period is taken as the first row, sorted by year, then number, then id, all
        // descending, among ids lower than the mapped period in the same period type.
        List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", qfBuilder.toArray(), "periodyear desc, periodnumber desc, id desc", 1);
        return periodIds.size() > 0 ? Long.parseLong(periodIds.get(0).toString()) : 0L;
    }

    /**
     * 期末结账界面反结账校验，已废弃，始终返回空字符串
     *
     * @param bizAppId       业务应用标识
     * @param bookEntityName 账簿实体名称
     * @param orgId          公司id
     * @param orgName        公司名称
     * @param bookTypeField  反结账所需的账簿标识字段
     * @param bookTypeVal    反结账所需的账簿标识字段的值
     * @param periodId       选择的反结账期间
     * @return 空字符串
     */
    @Deprecated
    @SdkDeprecated
    public static String antiCloseValidateOnGlClosePeriodHome(String bizAppId, String bookEntityName, Long orgId,
                                                              String orgName, String bookTypeField, Object bookTypeVal, Long periodId) {
        return "";
    }

    /**
     * 根据检查项应用编码（如GL）和检查项标识（如gl_profitisvouched, fa_depreciation）以及其他维度来判断该检查项的执行开关
     *
     * @param bizAppCode           检查项应用编码（如GL）
     * @param subBizAppCode        业务应用下级标识
     * @param orgId                公司ID，默认传0
     * @param checkItemNumber      检查项标识
     * @return true                开启，进行检查；false                不开启，不需要检查
     */
    public static boolean getCheckItemEnable(String bizAppCode, String subBizAppCode, Long orgId, String checkItemNumber) {
        // A blank item number matches no check item.
        if (StringUtils.isBlank(checkItemNumber)) {
            return false;
        }
        List<CheckItemDetail> checkItemDetails
                = ClosePeriodCheckExecutor.queryCheckItemList(BizAppServiceHelp.getAppIdByAppNumber(bizAppCode), subBizAppCode, orgId, null);
        return checkItemDetails.stream().anyMatch(x -> checkItemNumber.equals(x.getNumber()) && x.getIsEffective());
    }

    /**
     * 明细表点击分录时处理跳转凭证断号列表的请求
     *
     * @param bookId
     * @param orgId
     * @param period
     * @param view
     */
    public static void createVoucherBreakPoingOnCloseDetail(Long bookId, Long orgId, Long period, IFormView view) {
        // Each exit below returns silently, so nothing opens when the view, the book or the
        // accounting-system book cannot be found.
        if (null == view) {
            return;
        }

        // Only bookstype is read from the book row, because the accounting-system lookup needs the
        // org and book type rather than the book id.
        DynamicObject bookDyn = BusinessDataServiceHelper.loadSingleFromCache(
                "gl_accountbook", "bookstype", new QFBuilder("id", "=", bookId).toArray());
        if (null == bookDyn) {
            return;
        }
        Long bookTypeId = bookDyn.getLong(GLField.id_("bookstype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (null == bookInfo) {
            return;
        }

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("gl_vouchernoadjust_layout");
        list.setFormId("gl_vouchernolist");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("booktype", bookInfo.getBookTypeId());

        // The gap list receives a single org/book-type/period entry, pre-checked and serialized to
        // JSON under "orgBookTypePeriodList".
        OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId(), period);
        orgBooktypePeriod.setChecked(true);
        List<OrgBooktypePeriod> orgBookTypePeriodList = Collections.singletonList(orgBooktypePeriod);

        customParams.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
        list.setCustomParams(customParams);
        view.showForm(list);
    }

    /**
     * 明细表点击分录时处理跳转凭证序时簿的请求
     *
     * @param filter
     * @param periodId
     * @param view
     */
    public static void createVoucherListOnCloseDetail(QFilter filter, Long periodId, IFormView view) {
        if (null == view) {
            return;
        }

        ListShowParameter list = new ListShowParameter();
        if (filter != null) {
            // The top filter and every nested filter are scanned. A condition on booktype or
            // booktype.id, or on org, copies its value into the list's custom parameter of the
            // same name. If several conditions name the same property, the last one visited wins.
            Stream.concat(Stream.of(filter), filter.getNests(true).stream().map(QFilter.QFilterNest::getFilter)).forEach(f -> {
                switch (f.getProperty()) {
                    case "booktype":
                    case "booktype.id":
                        list.setCustomParam("booktype", f.getValue().toString());
                        break;
                    case "org":
                        list.setCustomParam("org", f.getValue().toString());
                        break;
                    default:
                        break;
                }
            });
            // Every gl_voucher primary key that matches the full filter (limit -1) becomes a
            // link-query id, so the list shows exactly those vouchers.
            QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{filter}, null, -1).forEach(list::addLinkQueryPkId);
        }

        // When the period exists, its begin and end dates are passed as a two-element array under
        // "bookeddate". A missing period leaves that parameter unset.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(
                "bd_period", "begindate,enddate", new QFBuilder("id", "=", periodId).toArray());
        if (null != periodDyn) {
            JSONArray bookdate = new JSONArray();
            bookdate.add(periodDyn.getDate("begindate"));
            bookdate.add(periodDyn.getDate("enddate"));
            list.setCustomParam("bookeddate", bookdate);
        }
        list.setCustomParam(VOUCHER_LIST_CUSTOM_PARAM_KEY_SOURCE, "PeriodCloseDetail");
        list.setBillFormId("gl_voucher");
        list.setFormId(BOS_LIST);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }

    /**
     * 明细表点击打开动态表单
     *
     * @param formId
     * @param customParams
     * @param view
     */
    public static void createFormOnCloseDetail(String formId, Map<String, Object> customParams, IFormView view) {
        if (null == view) {
            return;
        }

        FormShowParameter form = new FormShowParameter();
        form.setFormId(formId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setCustomParams(customParams);
        view.showForm(form);
    }

    /**
     * 明细表分录超链接打开单据列表
     *
     * @param formNumber
     * @param queryContitions
     * @param view
     */
    public static void createJumpInterfaceOnCloseDetail(String formNumber, String queryContitions, IFormView view) {
        if (null == view) {
            return;
        }

        if (StringUtils.isBlank(formNumber)) {
            return;
        }

        //若标识是以http或https，则直接打开该链接，不需要查询单据列表
        if (formNumber.startsWith("https://") || formNumber.startsWith("http://")) {
            view.openUrl(formNumber);
            return;
        }

        // A serialized filter that cannot be parsed is logged with its stack text and then
        // reported to the user as a KDBizException, so the list is never opened without its
        // filter.
        QFilter filter = null;
        try {
            filter = QFilter.fromSerializedString(queryContitions);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败，请联系管理员。",
                    "ClosePeriodUtils_2", "fi-gl-common") + GLUtil.printError(e));
            throw new KDBizException(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败，请联系管理员。",
                    "ClosePeriodUtils_2", "fi-gl-common"));
        }

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(formNumber);
        list.setFormId(BOS_LIST);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // If parsing yields null, the list opens with no link-query ids.
        if (null != filter) {
            List<Object> queryPrimaryKeys = queryPrimaryKeys(formNumber, filter);
            for (Object pk : queryPrimaryKeys) {
                list.addLinkQueryPkId(pk);
            }
        }

        view.showForm(list);
    }

    /**
     * Queries all primary keys of formNumber that match the filter, with no order and no row
     * limit.
     */
    private static List<Object> queryPrimaryKeys(String formNumber, QFilter filter) {
        return QueryServiceHelper.queryPrimaryKeys(formNumber, filter.toArray(),
                null, -1);
    }


    /**
     * 期末结账明细表批量结账=》关闭弹出框时执行 记录日志
     *
     * @param success
     * @param opKeyWord
     * @param operationKey
     * @param opNameBridge
     * @param opDescBridge
     * @param orgId
     * @param descParams
     */
    public static void addBatchLog(boolean success, String opKeyWord, String operationKey,
                                   MultiLangEnumBridge opNameBridge,
                                   MultiLangEnumBridge opDescBridge, long orgId, String... descParams) {
        // The log's business app id is resolved in two steps: first the app of the
        // gl_autocloseperiod entity, then that app's info id.
        String appId = EntityMetadataCache.getDataEntityType(GL_AUTOCLOSEPERIOD).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(GL_AUTOCLOSEPERIOD);
        appLogInfo.setKeyWord(opKeyWord);
        // Success is stored as "1" and failure as "0". The user, client IP and client type come
        // from the current request context.
        appLogInfo.setStatus(success ? "1" : "0");
        appLogInfo.setOpDesc(opDescBridge, descParams);
        appLogInfo.setOpName(operationKey, opNameBridge);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        List<AppLogInfo> list = new ArrayList<>();
        list.add(appLogInfo);
        LogServiceHelper.addBatchLog(list);
    }


    /**
     * 分账簿执行结账检查逻辑
     *
     * @param entitys
     * @param org
     * @param curperiod
     * @param previousPeriod 传入账簿当前期间的上一期间
     * @return
     */
    public static boolean closeCheck(DynamicObject bookDyn, DynamicObjectCollection entitys, long org, long curperiod, long previousPeriod, long booktype) {
        // A positive period check means the closing period is a historically opened one, so the
        // later recalculation and check items run against previousPeriod instead of curperiod. A
        // negative check marks the result as failed but still lets the remaining checks run and
        // add their rows.
        boolean result = true;
        long period = curperiod;
        // 期间检查
        int checkPeriod = ClosePeriodUtils.checkPeriod(curperiod, previousPeriod, org, booktype, entitys);
        if (checkPeriod > 0) {
            period = previousPeriod;
        } else if (checkPeriod < 0) {
            result = false;
        }
        StringBuilder logSb = new StringBuilder();
        // 账簿禁用检查
        if ("0".equals(bookDyn.getString("enable"))) {
            setCheckInfo(entitys, ResManager.loadKDString("账簿已禁用", "ClosePeriodUtils_3", "fi-gl-common"), "0", null, null, ResManager.loadKDString("该公司在此账簿类型下的账簿已被禁用。", "ClosePeriodUtils_4", "fi-gl-common"), "");
            return false;
        } else {
            // 余额及现金流量计算
            ClosePeriodUtils.balanceEqual(org, period, booktype);
            // The book type id is passed as the sub-app code, and the org and chosen period as the
            // other check dimensions.
            CheckItemExecutionParam checkItemExecutionParam = new CheckItemExecutionParam(BizAppServiceHelp.getAppIdByAppNumber(APP_GL), String.valueOf(booktype), org, period, null, "");
            CheckExecutionResult executeResult = ClosePeriodCheckExecutor.instance.execute(checkItemExecutionParam);
            List<CheckExecutionResult.CheckResultWrapper> itemCheckResultList = executeResult.getItemCheckResultList();
            LOGGER.info("ClosePeriodOpLog-size" + itemCheckResultList.size());
            // Each item result becomes one row. The name and status code of each item are also
            // gathered into one log line.
            for (CheckExecutionResult.CheckResultWrapper checkResultWrapper : itemCheckResultList) {
                logSb.append(checkResultWrapper.getCheckItem().getName());
                logSb.append("-");
                logSb.append(checkResultWrapper.getExecuteStatus().getCode());
                logSb.append(";");
                setCheckInfo(entitys, checkResultWrapper);
            }
            LOGGER.info("ClosePeriodOpLog-checkResult" + logSb);
            // The overall result is the executor's final approval only when the period check did
            // not fail; otherwise it is false.
            return result ? executeResult.isFinalApproval() : result;
        }
    }


    /**
     * Both calculators are called with the same org, book type and period; the two calls differ
     * only in the log entity name they pass.
     */
    private static void balanceEqual(long org, long period, long booktype) {
        CalculatorCFs.calculator(org, booktype, period, "gl_balance_log", true);
        CalculatorCFs.calculator(org, booktype, period, "gl_cashflow_log", true);
    }

    /**
     * 设置信息校验结果
     *
     * @param checkResultWrapper 检查结果
     */
    private static void setCheckInfo(DynamicObjectCollection entitys, CheckExecutionResult.CheckResultWrapper checkResultWrapper) {
        // A PASS becomes a state "1" row. A FAIL becomes a state "0" row carrying a drill-down
        // filter and form. Any other status becomes a state "0" row with only its message.
        CheckItemDetail checkItem = checkResultWrapper.getCheckItem();
        ExecuteStatus executeStatus = checkResultWrapper.getExecuteStatus();
        String errMsg = checkResultWrapper.getErrMsg();
        if (ExecuteStatus.PASS.equals(executeStatus)) {
            setSuccessInfo(entitys, checkItem.getName(), "1", checkItem.getCustomizeIcon());
        } else if (ExecuteStatus.FAIL.equals(executeStatus)) {
            // A failed item with no error text falls back to showing its own name as the message.
            if (StringUtils.isBlank(errMsg)) {
                errMsg = checkItem.getName();
            }
            String onlineViewId = checkItem.getOnlineViewId();
            // When the item names a drill-down form other than gl_balance, the message is cleared
            // and the row relies on the form link instead.
            if (StringUtils.isNotBlank(onlineViewId) && !"gl_balance".equals(onlineViewId)) {
                errMsg = null;
            }
            //分录过滤条件
            String filterStr = "";
            QFilter[] billFilters = checkResultWrapper.getBillFilters();
            // All bill filters are ANDed into one filter and serialized. For example, filters A, B
            // and C become A and B and C. An absent or empty array leaves the filter string empty.
            if (!Objects.isNull(billFilters) && billFilters.length > 0) {
                QFilter filter = null;
                for (QFilter qFilter : billFilters) {
                    if (null == filter) {
                        filter = qFilter;
                    } else {
                        filter = filter.and(qFilter);
                    }
                }
                if (null != filter) {
                    filterStr = filter.toSerializedString();
                }
            }
            setCheckInfo(entitys, checkItem.getName(), "0", filterStr, onlineViewId, errMsg, checkItem.getCustomizeIcon());
        } else {
            setCheckInfo(entitys, checkItem.getName(), "0", null, null, errMsg, checkItem.getCustomizeIcon());
        }
    }

    /**
     * Adds a row through setSuccessInfo, then fills in the drill-down filter, the drill-down form
     * and the message, and returns the row.
     */
    private static DynamicObject setCheckInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String formquery, String formnumber, String message, String menuid) {
        DynamicObject entity = setSuccessInfo(entitys, checkitem, checkstate, menuid);
        entity.set("formquery", formquery);
        entity.set("formnumber", formnumber);
        entity.set("message", message);
        return entity;
    }

    /**
     * Creates a row of the collection's own entry type and appends it immediately, so the order of
     * rows follows the order of calls. A blank icon is replaced by the default closing icon.
     */
    private static DynamicObject setSuccessInfo(DynamicObjectCollection entitys, String checkitem, String checkstate, String menuid) {
        DynamicObject entity = new DynamicObject(entitys.getDynamicObjectType());
        entity.set("checkitem", checkitem);
        entity.set("checkstate", checkstate);
        if (StringUtils.isBlank(menuid)) {
            menuid = "kingdee/fi/images/pc/icon/menu/7qmjz_48_48.png";
        }
        entity.set("menuid", menuid);
        entitys.add(entity);
        return entity;
    }

    /**
     * 期间检查
     *
     * @param curPeriodId
     * @param closePeriodId
     * @return
     */
    public static int checkPeriod(Long curPeriodId, Long closePeriodId, Long orgId, Long bookTypeId, DynamicObjectCollection entitys) {
        // Returns 1 for a historically opened period, -1 when the closing period sorts before the
        // current period under comparePeriod, and 0 otherwise. Each outcome appends exactly one
        // row to entitys.
        int reslut = 0;

        String icon = "/icons/pc/entrance/cn_dianzihuidan_48_48.png";
        //首先检查是否历史打开期间，如果是，则检查项通过。
        if (isHistoryOpenedPeriod(orgId, bookTypeId, closePeriodId)) {
            setSuccessInfo(entitys, ResManager.loadKDString("是历史打开期间", "ClosePeriodUtils_5", "fi-gl-common"), "1", icon);
            reslut = 1;
        } else {
            int compareToCurPeriod = comparePeriod(closePeriodId, curPeriodId);
            if (compareToCurPeriod < 0) {
                setCheckInfo(entitys, ResManager.loadKDString("期间范围不符", "ClosePeriodUtils_6", "fi-gl-common"), "0", null, null, ResManager.loadKDString("当前期间大于或等于待结账期间。", "ClosePeriodUtils_7", "fi-gl-common"), icon);
                reslut = -1;
            } else {
                setSuccessInfo(entitys, ResManager.loadKDString("是当前期间", "ClosePeriodUtils_8", "fi-gl-common"), "1", icon);
            }
        }
        return reslut;
    }

    /**
     * 期末结账页面反结账 调用反结账公用api方法
     *
     * @param formPlugin
     * @param view
     * @return
     */
    public static boolean doReverseClosing(IFormPlugin formPlugin, IFormView view, List<Long> selectedPeriodIds, boolean isConfirm, boolean isFromNew) {
        // The "closeInfo" entry must already be in the page cache, since its app, form id and
        // book-type field name drive the rest of this method.
        IPageCache pageCache = view.getPageCache();
        IDataModel model = view.getModel();
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(pageCache.get("closeInfo"), ClosePeriodInfo.class);
        String bizAppId = closeInfo.getBizapp();
        String bizFormId = closeInfo.getFormId();
        // The gl_accountbook form id is mapped to the gl_autocloseperiod entity for building rows
        // and running the operation. Other apps use their own form id.
        String formId = "gl_accountbook".equals(bizFormId) ? GL_AUTOCLOSEPERIOD : bizFormId;
        StringBuilder sb = new StringBuilder();
        int successSize;
        String bookTypeField = closeInfo.getTypeFieldName();
        List<DynamicObject> opDatas = new ArrayList<>();
        // Each operation row gets a sequential temporary id starting at 0.
        int index = 0;
        if (isFromNew) {
            ReportList control = (ReportList) view.getControl("reportlistap");
            int[] rowIdxs = control.getEntryState().getSelectedRows();
            for (int i = 0; i < rowIdxs.length; i++) {
                DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]);
                long pid = rowData.getLong("pid");
                // From the report, a selected row is used only when it is a group node or has no
                // parent (pid <= 0).
                if (rowData.getInt("isgroupnode") != 0 || pid <= 0) {
                    DynamicObject org = rowData.getDynamicObject("org");
                    Long bookTypeId = rowData.getLong("bookstype.id");
                    // Only the first selected period becomes each row's curperiod. With the
                    // validation above returning an empty string, every qualifying row is turned
                    // into an operation row.
                    String validateErrorMsg = antiCloseValidateOnGlClosePeriodHome(bizAppId, bizFormId, org.getLong("id"), org.getString("name"), bookTypeField, bookTypeId, selectedPeriodIds.get(0));
                    if (StringUtils.isNotBlank(validateErrorMsg)) {
                        sb.append(validateErrorMsg).append("\n");
                    } else {
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
                        dy.set("id", index++);
                        dy.set("org", org);
                        dy.set("curperiod", selectedPeriodIds.get(0));
                        if (StringUtils.isNotBlank(bookTypeField)) {
                            dy.set(bookTypeField, bookTypeId);
                        }
                        opDatas.add(dy);
                    }
                }
            }
        } else {
            DynamicObjectCollection selectOrgs = (DynamicObjectCollection) model.getValue("periodcloseorg");
            for (DynamicObject selectOrg : selectOrgs) {
                // The org is read positionally as the second property of each org entry. The book
                // type comes from bookscombo and falls back to 0 when that is blank.
                DynamicObject org = (DynamicObject) selectOrg.get(1);
                Long orgId = Long.valueOf(org.getPkValue().toString());
                String bookscombo = (String) model.getValue("bookscombo");
                Long bookTypeId = StringUtils.isNotBlank(bookscombo) ? Long.parseLong(bookscombo) : 0L;
                String validateErrorMsg = antiCloseValidateOnGlClosePeriodHome(bizAppId, bizFormId, orgId, org.getString("name"), bookTypeField, bookTypeId, selectedPeriodIds.get(0));
                if (StringUtils.isNotBlank(validateErrorMsg)) {
                    sb.append(validateErrorMsg).append("\n");
                } else {
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(formId);
                    dy.set("id", index++);
                    dy.set("org", org);
                    dy.set("curperiod", selectedPeriodIds.get(0));
                    if (StringUtils.isNotBlank(bookTypeField)) {
                        dy.set(bookTypeField, bookTypeId);
                    }
                    opDatas.add(dy);
                }
            }
        }
        OperateOption option = OperateOption.create();
        String selectedPeriodIdsJson = SerializationUtils.toJsonString(selectedPeriodIds);
        // Only the GL app receives the full list of selected periods, through the
        // mul_select_period variable.
        if (APP_GL.equals(bizAppId)) {
            option.setVariableValue("mul_select_period", selectedPeriodIdsJson);
        }
        successSize = opDatas.size();
        // On a confirmed retry, the cached period ids are dropped and the uninitialized
        // current-account warning is set to be ignored. On a first attempt, the ids are cached so
        // the confirm callback can run the operation again.
        if (isConfirm) {
            pageCache.remove("doReverseClosing.selectedPeriodIds");
            option.setVariableValue(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(), "ignore");
        } else {
            pageCache.put("doReverseClosing.selectedPeriodIds", selectedPeriodIdsJson);
        }
        OperationResult result = OperationServiceHelper.executeOperate("anticloseperiod", formId, opDatas.toArray(new DynamicObject[0]), option);

        List<String> currentAccountWarnMsgs = new ArrayList<>(successSize);
        // 如果反结成功：更新为反结后期间
        if (result.isSuccess() && successSize != 0) {
            DynamicObject nextPeriod = null;
            String appid = getAppId(view);
            if (!APP_GL.equals(appid)) {
                nextPeriod = GLUtil.getNextPeriod(selectedPeriodIds.get(0), false);
            } else {
                nextPeriod = GLUtil.getNextPeriod(selectedPeriodIds.get(0));
            }
            long nextPeriodId = nextPeriod != null ? nextPeriod.getLong("id") : selectedPeriodIds.get(0);
            model.setValue("periodedit", nextPeriodId);
        } else {
            // On failure, the uninitialized current-account warnings are kept apart for a confirm
            // prompt, and every other error or validation message is added to the summary text.
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo r : allErrorOrValidateInfo) {
                OperateErrorInfo info = (OperateErrorInfo) r;
                if (info.getLevel() == ErrorLevel.Warning && ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode().equals(info.getErrorCode())) {
                    currentAccountWarnMsgs.add(info.getMessage());
                } else {
                    sb.append(info.getMessage()).append("\n");
                }
            }
        }

        // Any such warning opens a yes/no confirm whose callback, keyed by the warning code, goes
        // to formPlugin. The method then returns false without showing a result message.
        if (!currentAccountWarnMsgs.isEmpty()) {
            view.showConfirm(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getMessage(),
                    String.join("\n", currentAccountWarnMsgs),
                    MessageBoxOptions.YesNo, null,
                    new ConfirmCallBackListener(ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode(), formPlugin));
            return false;
        }

        // Full success requires that no messages were gathered and that every built row appears
        // among the successful primary keys. Otherwise a message shows the success count and the
        // gathered text.
        boolean isAllSuccess = successSize == result.getSuccessPkIds().size();
        if ((sb.length()) == 0 && isAllSuccess) {
            view.showSuccessNotification(ResManager.loadKDString("反结账成功。", "PeriodcloseHomePlugin_10", "fi-gl-formplugin"));
        } else {
            view.showMessage(String.format(ResManager.loadKDString("本次反结账操作完成，%d家公司反结账成功。", "PeriodcloseHomePlugin_11", "fi-gl-formplugin"), result.getSuccessPkIds().size()),
                    sb.toString(), MessageTypes.Default);

        }
        return true;
    }

    /**
     * Takes the app from the "closePeriodApp" custom parameter and falls back to the form's own
     * app id. A missing value becomes an empty string, so the caller's equality test never sees
     * null.
     */
    private static String getAppId(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String appId = (String) parameter.getCustomParam("closePeriodApp");
        if (StringUtils.isBlank(appId)) {
            appId = parameter.getAppId();
        }
        return appId == null ? "" : appId;
    }

    /**
     * 获取当前用户有结账权限的公司id，拥有全部公司权限时返回空
     *
     * @param closeInfo
     * @return
     */
    public static Optional<List<Long>> getHasClosePermOrgIds(ClosePeriodInfo closeInfo) {

        String appId = AppMetadataCache.getAppInfo(closeInfo.getBizapp()).getId();

        HasPermOrgResult closePermOrgResult = null;
        List<Long> hasPermOrgIdList = null;
        // GL checks permission on gl_autocloseperiod under the GL app id. Other apps check the
        // lowercased form id under their own app id.
        if (APP_GL.equals(closeInfo.getBizapp())) {
            closePermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), AppMetadataCache.getAppInfo(APP_GL).getId(), GL_AUTOCLOSEPERIOD, PERM_CLOSE);
        } else {
            closePermOrgResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(ContextUtil.getUserId()), appId, closeInfo.getFormId().toLowerCase(), PERM_CLOSE);
        }

        // An empty Optional means the user holds the permission for all orgs. Otherwise it carries
        // the explicit list of permitted orgs.
        if (!closePermOrgResult.hasAllOrgPerm()) {
            hasPermOrgIdList = closePermOrgResult.getHasPermOrgs();
        }

        return Optional.ofNullable(hasPermOrgIdList);
    }

}
