/*
 * Runs the shared transaction steps for general-ledger voucher operations, with each subclass
 * naming its action through getVoucherAction. That action string decides which service class runs,
 * which balance logs are taken, how reciprocal records are handled and which notices are sent.
 * beginOperationTransaction locks the vouchers, may take a deduction log, runs the service's
 * per-voucher pre-step, checks the status and writes the opening change log.
 * endOperationTransaction handles reciprocal records, runs the post-step, may take an addition log
 * and store the logs, and registers a commit listener that updates balances. Notices follow the
 * transaction, and static helpers rebuild temp-voucher account and cash-flow indexes from entries
 * or from t_gl_voucherentry.
 */
package kd.fi.gl.voucher.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.notice.NoticeAction;
import kd.fi.gl.notice.NoticeMessenger;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.util.BalanceUpdateUtil;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherNoticeValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证操作插件基类
 */
public abstract class AbstractVoucherServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Maps a logical action key to the fully qualified class name of an IVoucherService, which
     * getServiceImpl creates by reflection. For a key missing from the map, get returns null and
     * Class.forName(null) throws; that failure reaches the caller as a KDBizException.
     */
    private static final Map<String,String> SERVICE_MAP = new HashMap<>();
    static{
        SERVICE_MAP.put("submitStandrad","kd.fi.gl.voucher.SubmitStandradVoucherService");
        SERVICE_MAP.put("submitReverse", "kd.fi.gl.voucher.SubmitReverseVoucherService");
        SERVICE_MAP.put("audit","kd.fi.gl.voucher.AuditVoucherService");
        SERVICE_MAP.put("antiaudit","kd.fi.gl.voucher.AntiAuditVoucherService");
        SERVICE_MAP.put("delete","kd.fi.gl.voucher.DeleteVoucherService");
        SERVICE_MAP.put("deleteReverse", "kd.fi.gl.voucher.DeleteReverseVoucherService");
        SERVICE_MAP.put("cancel","kd.fi.gl.voucher.CancelVoucherService");
        SERVICE_MAP.put("cancelReverse", "kd.fi.gl.voucher.CancelReverseVoucherService");
        SERVICE_MAP.put("anticancel","kd.fi.gl.voucher.AntiCancelVoucherService");
        SERVICE_MAP.put("anticancelReverse","kd.fi.gl.voucher.AntiCancelReverseVoucherService");
        SERVICE_MAP.put("post","kd.fi.gl.voucher.PostVoucherService");
        SERVICE_MAP.put("antipost","kd.fi.gl.voucher.AntiPostVoucherService");
        SERVICE_MAP.put("check","kd.fi.gl.voucher.CheckVoucherService");
        SERVICE_MAP.put("uncheck","kd.fi.gl.voucher.UnCheckVoucherService");
        SERVICE_MAP.put("unsubmit","kd.fi.gl.voucher.UnSubmitVoucherService");
    }

    /**
     * Built lazily from getOption() on first use and then reused for the life of this plugin
     * instance.
     */
    private VoucherOption voucherOption;

    protected VoucherOption getVoucherOption() {
        if (voucherOption == null) {
            voucherOption = new VoucherOption(getOption());
        }
        return voucherOption;
    }


    /**
     * Reads "edit_action", which defaults to "false" when absent; Boolean.parseBoolean gives true
     * only for "true" in any case. The result is also pushed into VoucherOpOption, so calling this
     * has a side effect beyond the return value.
     */
    protected boolean editAction() {
        String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
        boolean editAction = Boolean.parseBoolean(editActionStr);
        VoucherOpOption.setEditAction(editAction);
        return editAction;
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 系统通知校验器
        e.addValidator(new VoucherNoticeValidator(this.getVoucherAction()));
    }

    /**
     * 设置需要动态加载的字段
     * @param e
     */
    @Override
    @SdkDeprecated
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        /*
         * 校验批量操作的单据条数
         */
        BusinessLimitService.checkOpBatchSizeLimit("gl_voucher", e.getIds().length);
        // These fields are loaded with the entities so later steps can read them, for example
        // billstatus for the status check in beginOperationTransaction. The batch size check above
        // runs first, so an oversized batch fails before any fields are added.
        List<String> keys = e.getFieldKeys();
        keys.add("org.id");
        keys.add("book");
        keys.add("period");
        keys.add("vouchertype");
        keys.add("billstatus");
        keys.add("bizdate");
        keys.add("bookeddate");
        keys.add("booktype");
        keys.add("creator");
        keys.add("auditor");
        keys.add("poster");
        keys.add("canceller");
        keys.add("ispost");
        keys.add("isreverse");
        keys.add("hasreverse");
        keys.add("sourcebill");
        keys.add("modifier");
        keys.add("modifytime");
        keys.add("sourcetype");

    }

    /**
     * 获取Service
     *
     * @param key 逻辑操作名称
     * @return IVoucherService
     */
    public IVoucherService getServiceImpl(String key) {
        // The cache is created on first call and holds one instance per action key. Each new
        // service is initialised with this operation's operationResult before it is cached, so
        // later calls with the same key reuse that initialised instance.
        if (service == null) {
            service = new HashMap<>(SERVICE_MAP.size());
        }
        if (service.get(key) == null) {
            try {
                // Needs a public no-argument constructor. A class-loading, instantiation or cast
                // failure is rethrown as a KDBizException that carries only the original message.
                IVoucherService is = (IVoucherService) Class.forName(SERVICE_MAP.get(key)).newInstance();
                is.init(operationResult);
                service.put(key, is);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return service.get(key);
    }

	/**
	 * The service depends only on the action and not on the voucher passed in, so every voucher in
	 * a batch gets the same cached instance.
	 */
	public IVoucherService getService(DynamicObject o) {
		return getServiceImpl(getVoucherAction());
	}

    /**
     * Cache of service instances keyed by action, filled by getServiceImpl.
     */
    private Map<String, IVoucherService> service;

    /**
     * 单据开始事务事件
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Locking comes first, ahead of the deduction log, the per-voucher pre-step and the status
        // check below.
        super.beginOperationTransaction(e);
        // 加锁
        lock(e.getDataEntities());

        // Submit, delete, cancel and unsubmit take a deduction log here, at the start of the
        // transaction, from the entities as loaded.
        if (isDeleteBalance()) {
            BalanceUpdateUtil.setDeductLog(e.getDataEntities(), getVoucherAction());
        }

        // 判断单据状态是否同预期一致
        String voucherStatus = VoucherStatusConvertConfig.getStatus(getVoucherAction());
        // A blank configured status turns the check off. Otherwise each voucher's billstatus must
        // equal it once beforDealSingleVoucher has run; the first voucher that differs aborts the
        // whole operation with an exception.
        boolean checkStatus = StringUtils.isNotBlank(voucherStatus);
        for (DynamicObject o : e.getDataEntities()) {
            getService(o).beforDealSingleVoucher(o, getOption());

            if (checkStatus && (!voucherStatus.equals(o.getString("billstatus")))) {
                throw new KDBizException(ResManager.loadKDString("单据状态转换失败，请联系系统管理员查看。", "AbstractVoucherServicePlugIn_0", "fi-gl-opplugin", new Object[0]));
            }
        }

        // The opening change log is skipped when the option carries "isFirstOperation" and for
        // antiaudit. The closing log at the end of endOperationTransaction is written in every
        // case.
        if (!getOption().containsVariable("isFirstOperation") && !getVoucherAction().equals("antiaudit")) {
            VoucherCountHelper.createChangeLog(e.getDataEntities(), this.getVoucherAction(), true);
        }
    }

    /**
     * 单据执行事务事件
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Submit with current accounts, and anticancel, rebuild reciprocal records from the
        // vouchers' ids and org ids. Cancel, unsubmit and delete remove them. Any other action
        // leaves reciprocal records untouched.
        if (("submit".equals(getVoucherAction()) && getVoucherOption().existsCurrentAccount()) || "anticancel".equals(getVoucherAction())) {
            //处理往来记录
            Set<Long> vchIdSet = new HashSet<>();
            Set<Long> orgIds = new HashSet<>();
            Arrays.stream(e.getDataEntities()).forEach(x -> {
                vchIdSet.add(x.getLong("id"));
                orgIds.add(x.getLong("org_id"));
            });
            ReciprocalUtils.processReciprocalRecord(vchIdSet, orgIds, false);
        } else if ("cancel".equals(getVoucherAction()) || "unsubmit".equals(getVoucherAction()) || "delete".equals(getVoucherAction())) {
            VoucherUtils.deleteReciprocalRecord(e.getDataEntities());
        }

        // The per-voucher post-step runs after the reciprocal records have been handled.
        for (DynamicObject o : e.getDataEntities()) {
            getService(o).afterDealSingleVoucher(o, getOption());
        }

        // Submit takes both a deduction log (at begin) and an addition log (here), so its net
        // balance change is the new effect minus the old one. Anticancel only adds.
        if (isAddBalance()) {
            BalanceUpdateUtil.setAddLog(e.getDataEntities(), getVoucherAction());
        }

        // Business-date changes are marked in ThreadCache before the logs are stored for this
        // action. Actions that took no balance log skip both steps.
        if (isDeleteBalance() || isAddBalance()) {

            //标记业务日期变化
            markVchBizDateChange(e);
            BalanceUpdateUtil.storeLog(getVoucherAction());
        }

        // Registered for every action, including ones that took no log. updateBalance runs when
        // the transaction ends, and the rollbacked flag is not consulted.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                BalanceUpdateUtil.updateBalance();
            }
        });
        // A non-empty "vch_submit_ids" set in ThreadCache at this point is treated as inconsistent
        // data and fails the operation with an exception.
        Set<Long> ids = (Set<Long>) ThreadCache.get("vch_submit_ids");
        if (null != ids && !ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("凭证数据异常，请联系管理员。", "AbstractVoucherServicePlugIn_1", "fi-gl-opplugin", new Object[0]));
        }
        // The closing change log, paired with the opening one written in
        // beginOperationTransaction.
        VoucherCountHelper.createChangeLog(e.getDataEntities(), this.getVoucherAction(), false);
    }

    /**
     * 标记业务日期变化的凭证
     * -单头业务日期变化
     * -首条分录的业务编号或到期日变化
     *
     * @param e
     */
    private static void markVchBizDateChange(EndOperationTransactionArgs e) {
        // Collects ids of vouchers whose header bizdate changed, or whose first entry's
        // businessnum or expiredate changed; only entry 0 is inspected. The set is put under
        // buildBizDateChangeKey, replacing any earlier value for the thread.
        Set<Long> vchIds = new HashSet<>(8);
        for (DynamicObject entity : e.getDataEntities()) {

            //判断头
            Iterable<IDataEntityProperty> changedProperties = entity.getDataEntityState().getBizChangedProperties();
            for (IDataEntityProperty ep : changedProperties) {
                if (ep.getName().equals("bizdate")) {
                    vchIds.add(entity.getLong("id"));
                }
            }

            //判断分录
            if (((BillEntityType) entity.getDataEntityType()).getProperty("entries") == null) {
                continue;
            }
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entries");
            // A null or empty entry collection also skips the entry check.
            if (!Objects.nonNull(entries) || entries.size() <= 0) {
                continue;
            }

            Iterable<IDataEntityProperty> bizChangedProperties = entries.get(0).getDataEntityState().getBizChangedProperties();
            for (IDataEntityProperty ep : bizChangedProperties) {
                if (ep.getName().equals("businessnum") || ep.getName().equals("expiredate")) {
                    vchIds.add(entity.getLong("id"));
                }
            }
        }
        ThreadCache.put(ThreadCacheKey.buildBizDateChangeKey(), vchIds);
    }

    /**
     * 单据逻辑执行完后事件,发送通知
     *
     * @param e
     */
    @Override
    @SdkDeprecated
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Sends one delivery per logical action, each with ids prefiltered for that action. A
        // subclass can override getLogicVoucherActions to send notices for several actions; an
        // empty array sends nothing.
        String[] actions = getLogicVoucherActions();
        if(ArrayUtils.isNotEmpty(actions)){
            for (String action : actions) {
                Set<Long> filterVoucherIdsForNotice = NoticeUtils.preFilterVouchersForNotice(e.getDataEntities(), action);
                NoticeAction noticeAction = NoticeAction.fromVoucherOperation(action);
                NoticeMessenger.delivery(filterVoucherIdsForNotice.toArray(new Long[0]), noticeAction);
            }
        }
    }

    /**
     * 获取触发系统通知的逻辑操作
     * @return 逻辑操作
     */
    protected String[] getLogicVoucherActions(){
        // By default notices are sent for just this plugin's own action.
        return new String[] {this.getVoucherAction()};
    }

    protected abstract String getVoucherAction();

    private boolean isDeleteBalance() {
        return "submit".equals(getVoucherAction()) || "delete".equals(getVoucherAction()) || "cancel".equals(getVoucherAction()) || "unsubmit".equals(getVoucherAction());
    }

    private boolean isAddBalance() {
        return "submit".equals(getVoucherAction()) || "anticancel".equals(getVoucherAction());
    }

    private void lock(DynamicObject[] vchs) {
        // For an empty batch, GLUtil.lockVouchers is never called.
        if (vchs.length == 0) {
            return;
        }
        List<Long> ids = new ArrayList<>(vchs.length);
        for (DynamicObject vch : vchs) {
            ids.add(vch.getLong("id"));
        }
        GLUtil.lockVouchers(ids);
    }

    /**
     * 更新暂存表索引
     * @param entities
     */
    public static void updateTempVoucherIndex(DynamicObject[] entities) {
        // Builds a map from voucher id to a tuple of {orgId, periodId} and the voucher's distinct
        // entry account ids. Loaded entries are used when the entity has them; otherwise the
        // account ids are read in one query. Both sources end in a single updateOrInsert call.
        Map<Long, Tuple<Long[], Set<Long>>> updateMap = new HashMap<>(entities.length);
        Map<Long, Long[]> needQueryVids = new HashMap<>(8);
        for (DynamicObject vchDyn : entities) {
            long vid = vchDyn.getLong("id");
            long orgId = vchDyn.getLong("org.id");
            long periodId = vchDyn.getLong("period.id");
            // This decides the source of the account ids: the in-memory entries when the property
            // is present, otherwise a database query.
            if (vchDyn.containsProperty("entries")) {
                Set<Long> newAccIds = vchDyn.getDynamicObjectCollection("entries").stream().
                        map(x -> x.getLong("account_id")).collect(Collectors.toSet());
                updateMap.put(vid, new Tuple<>(new Long[]{orgId, periodId}, newAccIds));
            } else {
                needQueryVids.put(vid, new Long[]{orgId, periodId});
            }
        }
        if (!needQueryVids.isEmpty()) {
            // Vouchers with no rows in t_gl_voucherentry are missing from the result, so they get
            // no updateMap entry at all.
            Map<Long, Set<Long>> vidToAccIds = getNewAccIds(new ArrayList<>(needQueryVids.keySet()));
            for (Map.Entry<Long, Set<Long>> vidToAccIdEntry : vidToAccIds.entrySet()) {
                long vid = vidToAccIdEntry.getKey();
                Set<Long> accIds = vidToAccIdEntry.getValue();
                Long[] orgPeriods = needQueryVids.get(vid);
                updateMap.put(vid, new Tuple<>(orgPeriods, accIds));
            }
        }
        TempVoucherService.updateOrInsert(updateMap);
    }

    /**
     * @Description 查询凭证下的所有科目
     * @param vids
     * @return java.util.Map<java.lang.Long,java.util.Set<java.lang.Long>>
     */
    public static Map<Long, Set<Long>> getNewAccIds(List<Object> vids) {
        // Returns each voucher id mapped to its distinct account ids. Ids with no entry rows do
        // not appear.
        Map<Long, Set<Long>> vidToAccIds = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fid, faccountid from t_gl_voucherentry where ");
        sqlBuilder.appendIn(" fid  ", vids);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("queryVoucherAccIds", DBRoute.of("fi"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long vid = row.getLong("fid");
                long accId = row.getLong("faccountid");
                vidToAccIds.computeIfAbsent(vid,
                        x -> new HashSet<>(8)).add(accId);
            }
        }
        return vidToAccIds;
    }

    /**
     * 更新临时表现金流量项
     * @param entities
     */
    public static void updateTempVoucherCFIndex(DynamicObject[] entities) {
        // Runs one cash-flow query per voucher and flushes to TempVoucherCFService in batches of
        // 1000. For example, 2500 entities flush at 1000 and 2000, and the remaining 500 flush
        // after the loop. The three collections are cleared after each flush so every batch is
        // sent separately.
        Set<Long> voucherIds = new HashSet<>(entities.length);
        Map<Long, Long> vId2orgId = new HashMap<>(8);
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.length);
        int i = 0;
        for (DynamicObject vchDyn : entities) {
            long vid = vchDyn.getLong("id");
            voucherIds.add(vid);
            vId2orgId.put(vid, vchDyn.getLong("org.id"));
            Set<Long> newCfIds = getNewCfIds(vid);
            voucher2Cashflow.put(vid, newCfIds);
            if (++i >= 1000) {
                TempVoucherCFService.updateOrInsert(voucherIds, vId2orgId, voucher2Cashflow);
                i = 0;
                voucherIds.clear();
                vId2orgId.clear();
                voucher2Cashflow.clear();
            }
        }
        // Flushes the last partial batch; empty input makes no call.
        if (voucherIds.size() > 0) {
            TempVoucherCFService.updateOrInsert(voucherIds, vId2orgId, voucher2Cashflow);
        }

    }

    /**
     * Adds both the main and supplementary cash-flow ids from every entry row without filtering.
     * ResultSet.getLong returns 0 for SQL NULL, so the set can contain 0, unlike the collection
     * overload below.
     */
    public static Set<Long> getNewCfIds(long vid) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fmaincfitemid,fsuppcfitemid from t_gl_voucherentry where ");
        sqlBuilder.append(" fid = ? ", vid);
        return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> cfIds = new HashSet<>(8);
                while (rs.next()) {
                    cfIds.add(rs.getLong("fmaincfitemid"));
                    cfIds.add(rs.getLong("fsuppcfitemid"));
                }
                return cfIds;
            }
        });
    }

    /**
     * Null or empty input returns an empty map without querying. Zero ids are dropped, so a
     * voucher whose rows all hold zeros still maps to an empty set, while a voucher with no rows
     * is absent.
     */
    public static Map<Long, Set<Long>> getNewCfIds(Collection<Long> vids) {
        if (CollectionUtils.isEmpty(vids)) {
            return new HashMap<>(1);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select distinct fmaincfitemid,fsuppcfitemid,fid from t_gl_voucherentry where ");
        sqlBuilder.appendIn(" fid  ", vids.toArray());
        return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Map<Long, Set<Long>>>() {
            @Override
            public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
                Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(8);
                while (rs.next()) {
                    long main = rs.getLong("fmaincfitemid");
                    long supp = rs.getLong("fsuppcfitemid");
                    // compute creates the set on a voucher's first row and adds to it on later
                    // rows.
                    voucher2Cashflow.compute(rs.getLong("fid"), (k, v) -> {
                        if (v == null) {
                            v = new HashSet<>(8);
                        }
                        if (main != 0) {
                            v.add(main);
                        }
                        if (supp != 0) {
                            v.add(supp);
                        }
                        return v;
                    });
                }
                return voucher2Cashflow;
            }
        });
    }

}
