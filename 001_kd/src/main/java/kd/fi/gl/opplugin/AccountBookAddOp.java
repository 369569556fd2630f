/*
 * Operation plugin for saving account books (gl_accountbook), with hooks that run in platform
 * order before, inside, at the end of and after the save transaction. Before the transaction, a
 * book already in the database is compared with its stored row. A changed start period may wipe
 * balance and cash flow rows, and a changed cash flow start period clears cash flow data and
 * queues a recalculation key in reCalculateMsg. Inside the transaction, a new book with several
 * selected organizations is split into one clone per organization, each with its own id and
 * adjusted fields. Afterwards it initializes local currency configs, clears caches, writes
 * operation logs and drains reCalculateMsg by recalculating cash flow period by period.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.service.LocalCurrencyQueryService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AcctOrgPermUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.CashflowSumCalculator;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.AccountBookUtil;

public class AccountBookAddOp extends AbstractOperationServicePlugIn {
    private static final String MASTERID = "masterid";
    private static final String VOUCHER_TYPE_ENTITY = "gl_vouchertype";
    private static final String ACCOUNT_VIEW_ENTITY = "bd_accountview";
    /**
     * Book field holding the default voucher type; a clone drops it when that voucher type is not
     * assigned to the clone's organization.
     */
    private static final String VOUCHER_TYPE_FIELD = "defaultvouchertype";
    /**
     * Book field holding the profit account; a clone drops it when that account is not visible to
     * the clone's organization.
     */
    private static final String ACCOUNT_VIEW_FIELD = "yearprofitacct";
    private static final Log LOGGER = LogFactory.getLog("AccountBookAddOp");
    /**
     * Keys of the form orgId_bookTypeId_periodId, filled in beforeExecuteOperationTransaction and
     * read in afterExecuteOperationTransaction. Org 100, book type 7 and period 301 give
     * "100_7_301". Being a set, a repeated key is recalculated once.
     */
    private Set<String> reCalculateMsg = new HashSet(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AccountBookAddValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            // Only stored books are compared; a new book has no saved start periods to check.
            if (obj.getDataEntityState().getFromDatabase()) {
                long bookId = obj.getLong("id");
                QFilter fid = new QFilter("id", "=", bookId);
                // book holds the stored values and obj the edited ones, so each comparison below
                // is old against new.
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                        "isendinit,startperiod,cashinitperiod, isendinitcashflow", new QFilter[]{fid});
                // The start period change is handled only while the book's initial balance is not
                // yet ended.
                if (!book.getBoolean("isendinit")) {
                    if (book.getLong("startperiod") != obj.getLong("startperiod_id")) {
                        LOGGER.info("accountbook_period_is_change:before-{},after:{}",
                                obj.getLong("startperiod_id"), book.getLong("startperiod"));
                        // 无期初余额且无凭证时，清除余额表和现金流量表的数据
                        long orgId = obj.getLong("org_id");
                        long bookTypeId = obj.getLong("bookstype_id");
                        QFilter forgId = new QFilter("org", "=", orgId);
                        QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
                        // 未逻辑删除的期初余额
                        QFilter fdelQF = new QFilter("isdeleted", "=", false);
                        boolean hasInit = QueryServiceHelper.exists(
                                "gl_initbalance", new QFilter[]{forgId, fbookTypeId, fdelQF});
                        boolean hasVch = QueryServiceHelper.exists("gl_voucher", new QFilter[]{forgId, fbookTypeId});
                        // Balance and cash flow rows are deleted only when the book has neither an
                        // undeleted initial balance nor any voucher. Otherwise this branch removes
                        // nothing.
                        if (!hasVch && !hasInit) {
                            DeleteServiceHelper.delete("gl_balance", new QFilter[]{forgId, fbookTypeId});
                            DeleteServiceHelper.delete("gl_cashflow", new QFilter[]{forgId, fbookTypeId});
                        }
                    }
                }
                // 现金流量初始化期间有变化时，清理对应的现金流量数据
                long cashflowPeriodid = obj.getLong(GLField.id_("cashinitperiod"));
                // Any change counts, including a period set to or cleared to 0. Cash flow details
                // and summaries for this organization and book type are then all removed.
                if (book.getLong("cashinitperiod") != cashflowPeriodid) {
                    long orgId = obj.getLong("org_id");
                    long bookTypeId = obj.getLong("bookstype_id");
                    QFilter forgId = new QFilter("org", "=", orgId);
                    QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
                    DeleteServiceHelper.delete("gl_cashflow", new QFilter[]{forgId, fbookTypeId});
                    DeleteServiceHelper.delete("gl_cashflowsum", new QFilter[]{forgId, fbookTypeId});

                    // A cleared period (0) queues no recalculation, because there is no start
                    // period to recalculate from.
                    if (cashflowPeriodid != 0) {
                        reCalculateMsg.add(String.format("%s_%s_%s", orgId, bookTypeId, cashflowPeriodid));
                    }
                    // When cashflowPeriodid is 0 the first condition short-circuits, so the empty
                    // cashinitperiod reference is never read.
                    if ((cashflowPeriodid == 0) || (obj.getDynamicObject("cashinitperiod").getInt("periodnumber") == 1)) {
                        // 期间为空或为第一期时，删除全部期初现金流量
                        DeleteServiceHelper.delete("gl_initcashflow", new QFilter[]{forgId, fbookTypeId});
                    } else {
                        // 其他期间只删除 tabdelete 标记的期初现金流量
                        QFilter deleteFilter = new QFilter("tabdelete", "=", true);
                        DeleteServiceHelper.delete("gl_initcashflow", new QFilter[]{forgId, fbookTypeId, deleteFilter});
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Collects the books to save: the per-organization clones of a split book and every other
        // book as it is.
        List<DynamicObject> successObjs = new ArrayList(10);
        try {
            for (DynamicObject obj : e.getDataEntities()) {
                DynamicObject accountingsys = obj.getDynamicObject("accountingsys");
                // Main view of the book's accounting system; its leaf organizations decide which
                // organizations become business units.
                DynamicObject addview = BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id",
                        new QFilter[]{new QFilter("accountingsys", "=", accountingsys.getPkValue()),
                                new QFilter("ismainview", "=", Boolean.valueOf(true))});
                Set<Long> leafOrgIds = new HashSet(100);
                // Leaf nodes of that view are collected as organization ids. The
                // try-with-resources block closes the DataSet.
                try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure",
                        "org", new QFilter[]{new QFilter("view", "=", addview.get("id")),
                                new QFilter("isleaf", "=", Boolean.valueOf(true))},
                        null)) {
                    for (Row row : dt) {
                        leafOrgIds.add(row.getLong("org"));
                    }
                }
                DynamicObjectCollection orgObjects = (DynamicObjectCollection) obj.get("multiplechoiceorg");
                DynamicObject bookStype = obj.getDynamicObject("bookstype");

                Object pkValue = obj.getPkValue();
                // A book not yet in the database is new and may be split; an existing book is
                // passed on unchanged.
                if (!QueryServiceHelper.exists("gl_accountbook", new QFilter[]{new QFilter("id", "=", pkValue)})) {
                    // One id is reserved per selected organization, and index i takes them in
                    // order.
                    long[] newIds = DBServiceHelper.genLongIds("gl_accountbook", orgObjects.size());
                    int i = 0;
                    // Without selected organizations the book stays single and keeps its own
                    // organization and id.
                    if (orgObjects.isEmpty()) {
                        Long org_id = obj.getLong("org_id");
                        Map<Long, Tuple<Boolean, Date>> localSetInfo = CashflowLocalSetUtil
                                .getLocalSetInfo(CashflowLocalSetUtil.longToSet(org_id));
                        if (localSetInfo != null && localSetInfo.get(org_id) != null) {
                            obj.set("localset", localSetInfo.get(org_id).item1);
                            obj.set("localsetdate", localSetInfo.get(org_id).item2);
                        }
                        // A non-leaf organization is not a business unit, so its start, current
                        // and cash flow periods are cleared.
                        if (!leafOrgIds.contains(org_id)) {
                            obj.set("isbizunit", 0);
                            obj.set("startperiod", null);
                            obj.set("curperiod", null);
                            obj.set("cashinitperiod", null);
                        } else {
                            obj.set("isbizunit", 1);
                        }
                        successObjs.add(obj);
                    } else {
                        // 新增多行，将多行的数据循环拆到多条单据上，注意传统报表关联的是masterid字段
                        for (DynamicObject org : orgObjects) {
                            // Each organization gets a deep clone of the edited book, which then
                            // takes the next reserved id as both id and masterid.
                            DynamicObject clone = (DynamicObject) OrmUtils.clone(obj, true, true);
                            // obj also takes each reserved id, so after the loop it holds the last
                            // one; every clone overwrites the id with its own.
                            obj.set("id", newIds[i]);
                            obj.set("masterid", newIds[i]);
                            clone.set("id", newIds[i]);
                            clone.set("masterid", newIds[i]);
                            if (!leafOrgIds.contains(((DynamicObject) org.get("fbasedataid")).getLong("id"))) {
                                clone.set("startperiod", null);
                                clone.set("curperiod", null);
                                clone.set("isbizunit", 0);
                                clone.set("cashinitperiod", null);
                            } else {
                                clone.set("isbizunit", 1);
                            }
                            DynamicObject orgObj = (DynamicObject) org.get("fbasedataid");
                            Object pkObj = orgObj.getPkValue();

                            // The key is parsed from its string form into the clone's org_id.
                            long orgId = Long.parseLong(pkObj.toString());
                            clone.set("org_id", orgId);
                            Map<Long, Tuple<Boolean, Date>> localSetInfo = CashflowLocalSetUtil
                                    .getLocalSetInfo(CashflowLocalSetUtil.longToSet(orgId));
                            if (localSetInfo != null && localSetInfo.get(orgId) != null) {
                                clone.set("localset", localSetInfo.get(orgId).item1);
                                clone.set("localsetdate", localSetInfo.get(orgId).item2);
                            }
                            // A number is generated only when the user left it blank. temp is a
                            // throwaway copy with the organization object set, so the clone's own
                            // fields are not touched.
                            if (StringUtils.isBlank(obj.getString("number"))) {
                                DynamicObject temp = (DynamicObject) OrmUtils.clone(clone, true, true);
                                temp.set("org", orgObj);
                                String number = AccountBookUtil.getAccountBookNumber(orgObj.getString("number"),
                                        bookStype.getString("number"), temp);
                                clone.set("number", number);
                            }
                            // The voucher type and profit account are kept only if assigned to
                            // this organization; otherwise the clone's field is set to null.
                            Object voucherType = obj.get(VOUCHER_TYPE_FIELD);
                            if (voucherType instanceof DynamicObject) {
                                setVoucherType(clone, orgObj, (DynamicObject) voucherType);
                            }
                            Object profileAccount = obj.get(ACCOUNT_VIEW_FIELD);
                            if (profileAccount instanceof DynamicObject) {
                                setProfileAccount(clone, orgObj, (DynamicObject) profileAccount);
                            }
                            successObjs.add(clone);
                            i++;
                        }
                    }
                } else {
                    successObjs.add(obj);
                }
            }
        } catch (KDBizException exp) {
            // Rethrows with the original error code, passing the message as the format argument.
            throw new KDBizException(exp.getErrorCode(), new Object[]{exp.getMessage()});
        }
        if (!successObjs.isEmpty()) {
            // Replaces the operation's entities, so a split book is saved as its clones only.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<LocalCurrencyConfigVO> configVOList = LocalCurrencyConfigService
                .getCurrencyConfigByEntityId("gl_accountbook");
        // Only currency configs that are not yet enabled are considered.
        configVOList = configVOList.stream().filter(configVO -> !configVO.isEnabled()).collect(Collectors.toList());
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> localCurrencyNumSet = new HashSet(8);
        // A config is picked once any saved book fills its currency field; break stops scanning
        // books for that config.
        for (LocalCurrencyConfigVO configVO : configVOList) {
            for (DynamicObject dataEntity : dataEntities) {
                boolean nonNull = Objects.nonNull(dataEntity.getDynamicObject(configVO.getCurrencyField()));
                if (nonNull) {
                    // 账簿填写了该本位币字段
                    localCurrencyNumSet.add(configVO.getNumber());
                    break;
                }
            }
        }

        // 初始化对应的本位币配置
        for (String localCurrencyNum : localCurrencyNumSet) {
            LocalCurrencyConfigService.initSpecificLocalCur(localCurrencyNum);
        }
        // Config and query caches are cleared after initialization, so later reads see the new
        // configs.
        LocalCurrencyConfigService.removeMulCurConfigCache();
        LocalCurrencyQueryService.removeCache();
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] successObjs = e.getDataEntities();
        for (DynamicObject obj : successObjs) {
            // Per-book caches are cleared for every saved book, including each clone of a split
            // book.
            AccSysUtil.clearAccountBookVersionsFromCache(obj.getLong("org_id"), obj.getLong("bookstype_id"));
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.book);
            // The book cache is keyed both by ids (org 100 and book type 7 give "100-7") and by
            // numbers, so both keys are removed.
            cache.remove(getKey(obj.getLong("org_id") + "", obj.getLong("bookstype_id") + ""));
            cache.remove(getKeyByNumber(obj.getDynamicObject("org"), obj.getDynamicObject("bookstype")));
        }
        DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
        // The accounting-system caches are shared, so they are cleared once per operation.
        cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
        cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
        AcctOrgPermUtil.removeOrgLocalCache();

        // 实现记录日志填写操作内容
        List<Object> ids = operationResult.getSuccessPkIds();
        if (CollectionUtils.isNotEmpty(ids)) {
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("会计账簿更新", "AccountBookAddOp_0", "fi-gl-opplugin");
            List<AppLogInfo> appLogInfoList = new ArrayList<>();
            String appNum = EntityMetadataCache.getDataEntityType("gl_accountbook").getAppId();
            String appId = AppMetadataCache.getAppInfo(appNum).getId();
            for (Object id : ids) {
                // item1 is used as the log's organization id and item2 as its description.
                Tuple<Long, String> value = (Tuple<Long, String>) ThreadCache.get(AccountBookHelper.genCacheKey(id));
                if (value != null) {
                    String operationKey = e.getOperationKey();
                    AppLogInfo appLogInfo = buildLogInfo(value.item2, opNameBridge, value.item1, "gl_accountbook", appId, operationKey);
                    appLogInfoList.add(appLogInfo);
                }
            }
            LogServiceHelper.addBatchLog(appLogInfoList);
        }

        for (String msg : reCalculateMsg) {
            // Each queued key is split back into organization, book type and new cash flow start
            // period.
            String[] msgs = msg.split("_");
            long orgId = Long.parseLong(msgs[0]);
            long booktypeId = Long.parseLong(msgs[1]);
            Long vperiodId = getMaxVchPeriodId(orgId, booktypeId);
            // Recalculation runs from the new start period to the later of it and the latest
            // voucher period. Start 301 with latest voucher period 305 covers 301 to 305; with no
            // vouchers the max is null, getLong gives 0, and only 301 is covered.
            long endperiodid = ((vperiodId != null) && vperiodId > Long.parseLong(msgs[2])) ? vperiodId : Long.parseLong(msgs[2]);

            // Periods are taken by id range within the start period's period type and ordered by
            // id, so the id order sets the order of recalculation.
            QFilter ftypeId = new QFilter("periodtype", "=", PeriodUtil.getTypeid(Long.parseLong(msgs[2])));
            QFilter fid1 = new QFilter("id", ">=", Long.parseLong(msgs[2]));
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", new QFilter[]{fid1, fid2, ftypeId}, "id");
            if (!col.isEmpty()) {
                for (DynamicObject obj : col) {
                    calculate(orgId, booktypeId, obj.getLong("id"));
                }
            }
        }
    }

    private Long getMaxVchPeriodId(long orgId, long btId) {
        // Latest period id among the voucher rows for this organization and book type whose status
        // is not 'A'.
        return DB.query(DBRoute.of("gl"), "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'",
                new Object[]{Long.valueOf(orgId), Long.valueOf(btId)}, new ResultSetHandler<Long>() {

                    @Override
                    public Long handle(ResultSet resultSet) throws Exception {
                        // The aggregate returns a row even when nothing matches, so this returns
                        // null only if no row comes back.
                        if (resultSet.next()) {
                            return resultSet.getLong("endperiod");
                        }
                        return null;
                    }
                });
    }

    /**
     * Calls calculate in its own new transaction again and again until it reports a count of 0. It
     * then recalculates the cash flow detail and summary for the period in one more new
     * transaction, and always returns true.
     */
    private boolean calculate(long orgId, long bookTypeId, long periodId) {
        int count = 0;
        ICalculator calculator = CalculatorFactory.createCashflowCalculator();
        do {
            try (TXHandle txh = TX.requiresNew()) {
                count = calculator.calculate(orgId, bookTypeId);
            }
        } while (count > 0);
        try (TXHandle txh = TX.requiresNew()) {
            try {
                calculator.reCalculate(orgId, bookTypeId, periodId);
                new CashflowSumCalculator().reCalculate(orgId, bookTypeId, periodId);
            } catch (Exception ex) {
                // Marks the new transaction for rollback before rethrowing, so a half-finished
                // recalculation of detail and summary is not committed.
                txh.markRollback();
                throw ex;
            }
        }
        return true;
    }

    private void setVoucherType(DynamicObject clone, DynamicObject org, DynamicObject voucherType) {
        Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, VOUCHER_TYPE_ENTITY);
        if (!dataIds.contains(voucherType.getPkValue())) {
            clone.set(VOUCHER_TYPE_FIELD, null);
        }
    }

    private void setProfileAccount(DynamicObject clone, DynamicObject org, DynamicObject profileAccount) {
        Long orgId = (Long) org.getPkValue();
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, ACCOUNT_VIEW_ENTITY);
        if (!dataIds.contains(profileAccount.getPkValue())) {
            clone.set(ACCOUNT_VIEW_FIELD, null);
        }
    }

    /**
     * Collects ids of entity records that the base-data filter allows for the organization. When
     * none exist the list is empty, so any checked value counts as unassigned.
     */
    private List<Object> getAssignBaseDataIdsBySingleOrg(Long orgId, String entity) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        List<Object> dataIds = new ArrayList<>(8);
        if (QueryServiceHelper.exists(entity, new QFilter[]{filter})) {
            QueryServiceHelper.query(entity, "id", new QFilter[]{filter}).forEach(dyo -> {
                if (dyo.get("id") != null) {
                    dataIds.add(dyo.get("id"));
                }
            });
        }
        return dataIds;
    }

    private AppLogInfo buildLogInfo(String opDesc, MultiLangEnumBridge opName, long orgId, String entityId, String appId, String operationKey) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(appId);
        appLogInfo.setBizObjID(entityId);
        // 操作描述，超过255个字符时截断
        appLogInfo.setOpDescription(opDesc.length() > 255 ? opDesc.substring(0, 255) : opDesc);
        appLogInfo.setOpName(operationKey, opName);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());

        // Client IP and client type come from the current request context, as do the user id
        // above.
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setModifyContentTag(opDesc);
        return appLogInfo;
    }

    protected String getKey(String orgId, String bookTypeId) {
        return orgId + "-" + bookTypeId;
    }

    protected String getKeyByNumber(Object org, Object book) {
        // A missing organization or book type gives an empty part, so both null give "-".
        String orgNumber = org == null ? "" : ((DynamicObject) org).getString("number");
        String bookTypeNumber = book == null ? "" : ((DynamicObject) book).getString("number");
        return orgNumber + "-" + bookTypeNumber;
    }
}
