/*
 * Runs a fixed series of checks on each voucher and keeps lookup caches for subclasses to use.
 * validateHandle runs the reversal check (for save only), then the book, period and date checks,
 * then the subclass's baseValidate and entryValidate. It stops at the first stage that leaves text
 * in the shared message builder and reports that text as a single Error-level message. init must
 * run before validateHandle because it creates that builder. Each cache is built on its first
 * getter call and then reused; preReadAccount and the build*Repository methods fill caches in bulk
 * ahead of time.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.IdDynCacheWrapper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.common.VoucherOpOption;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.validate.flex.AccountFlexValueValidateService;
import kd.fi.gl.validate.flex.CashFlowItemFlexValueValidateService;

public abstract class BaseVoucherValidator extends AbstractBaseVoucherValidator {
    /**
     * Fields loaded for each gl_accountbook row held by the book cache.
     */
    private static final String BOOK_SELECT = "basecurrency.name,curperiod.id,curperiod.begindate,curperiod.enddate,curperiod.name,curperiod.number,curperiod.periodnumber,curperiod.periodyear,defaultvouchertype.name,ismainbook,name,number,periodtype.number,enable,isbudget,cashinitperiod,isendinitcashflow";
    /**
     * Fields loaded for each bd_period row; checkPeriodAndBizData reads begindate, enddate and
     * periodtype.id from them.
     */
    private static final String PERIOD_SELECT = "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id";
    private AccountFlexValueValidateService accountFlexValueValidateService;
    private CashFlowItemFlexValueValidateService cashFlowItemFlexValueValidateService;
    /**
     * Each cache below stays null until its getter or a build*Repository method creates it.
     */
    private IdDynCacheWrapper<AccountWrapper> accCache;
    private IdDynCacheWrapper<CfMainItemWrapper> cfMainItemCache;
    private MapCache<String, List<Long>> openedPeriodCache;
    private IdDynCache bookDynCache;
    private IdDynCache periodDynCache;
    private MapCache<String, Long> accTabIdCache;
    private IdDynCacheWrapper<DescFlexesWrapper> descFlexesCache;

    /**
     * Used only to print the dates in the business-date error message.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Created by init; every stage of validateHandle appends to it, and validateHandle checks its
     * length after each stage.
     */
    private VoucherValidateMsgBuilder msgBuilder;

    /**
     * Built on first use; later calls return the same instance.
     */
    protected AccountFlexValueValidateService getAccountFlexValueValidateService() {
        if (accountFlexValueValidateService == null) {
            accountFlexValueValidateService = new AccountFlexValueValidateService();
        }
        return accountFlexValueValidateService;
    }

    protected CashFlowItemFlexValueValidateService getCashFlowItemFlexValueValidateService() {
        if (cashFlowItemFlexValueValidateService == null) {
            cashFlowItemFlexValueValidateService = new CashFlowItemFlexValueValidateService();
        }
        return cashFlowItemFlexValueValidateService;
    }

    protected IdDynCacheWrapper<AccountWrapper> getAccCache() {
        if (accCache == null) {
            // Starts with no ids, so rows are loaded on demand; buildAccountRepository loads many
            // ids at once instead.
            accCache = new IdDynCacheWrapper<>(Collections.emptyList(), "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        }
        return accCache;
    }

    protected IdDynCacheWrapper<CfMainItemWrapper> getCfMainItemCache() {
        if (cfMainItemCache == null) {
            cfMainItemCache = new IdDynCacheWrapper<>(Collections.emptyList(), "gl_cashflowitem", CfMainItemWrapper.SELECT_FIELDS, CfMainItemWrapper::create);
        }
        return cfMainItemCache;
    }

    /**
     * The key is a group key built from org id and book type id, as in checkPeriodAndBizData; the
     * loader splits it back into those ids and caches the opened-period ids per key, so vouchers
     * of the same org and book type share one lookup.
     */
    protected MapCache<String, List<Long>> getOpenedPeriodCache() {
        if (null == openedPeriodCache) {
            openedPeriodCache = new MapCache<>(new HashMap<>(2), key -> {
                Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
                return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
            });
        }

        return openedPeriodCache;
    }

    protected IdDynCache getBookDynCache() {
        if (bookDynCache == null) {
            // Caches gl_accountbook rows by id with the BOOK_SELECT fields.
            bookDynCache = new IdDynCache(2, "gl_accountbook", BOOK_SELECT);
        }
        return bookDynCache;
    }

    protected IdDynCache getPeriodDynCache() {
        if (periodDynCache == null) {
            // Caches bd_period rows by id with the PERIOD_SELECT fields.
            periodDynCache = new IdDynCache(8, "bd_period", PERIOD_SELECT);
        }
        return periodDynCache;
    }

    /**
     * The key splits into three ids, which are passed to getCurPeriodAccountTableId in that order,
     * so callers must build the key in the same order.
     */
    protected MapCache<String, Long> getAccTabIdCache() {
        if (accTabIdCache == null) {
            accTabIdCache = new MapCache<>(new HashMap<>(2), key -> {
                Long[] idArr = OrgBookTypeUtil.getIdArrayFromKeySplit(key);
                return AccountRefUtils.getCurPeriodAccountTableId(idArr[0], idArr[1], idArr[2]);
            });
        }
        return accTabIdCache;
    }

    protected IdDynCacheWrapper<DescFlexesWrapper> getDescFlexesCache() {
        if (null == descFlexesCache) {
            descFlexesCache = new IdDynCacheWrapper<>(Collections.emptyList(), "bd_desc_flexes", DescFlexesWrapper.SELECT_FIELDS, DescFlexesWrapper::create);
        }
        return descFlexesCache;
    }

    /**
     * Reads the "edit_action" option, which defaults to false. It stores the value in
     * VoucherOpOption and returns what VoucherOpOption then reports, so later code that reads
     * VoucherOpOption sees the same flag.
     */
    protected boolean editAction() {
        String editActionStr = getOption().getVariableValue("edit_action", Boolean.FALSE.toString());
        boolean editAction = Boolean.parseBoolean(editActionStr);
        VoucherOpOption.setEditAction(editAction);
        return VoucherOpOption.isEditAction();
    }

    protected VoucherValidateMsgFormatter getMsgFormtter() {
        return VoucherValidateMsgFormatter.get();
    }

    protected VoucherValidateMsgBuilder getMsgBuilder() {
        return this.msgBuilder;
    }

    /**
     * Must be called before validateHandle; otherwise msgBuilder is null and the first error check
     * fails.
     */
    public void init() {
        msgBuilder = new VoucherValidateMsgBuilder();
    }


    /**
     * Stage order: reversal check, period and date check, baseValidate, entryValidate. A stage
     * runs only if the earlier ones added no error text.
     */
    void validateHandle(ExtendedDataEntity dataEntity, Map<Long, String> map) {


        DynamicObject vo = dataEntity.getDataEntity();
        // Only reversal vouchers under the "save" operation get this check. editAction runs first
        // so VoucherOpOption holds the option's value before VoucherAgainst.saveValidator runs.
        if (vo.getBoolean("isreverse") && "save".equals(getOperateKey())) {
            editAction();
            msgBuilder.appendErrorMsg(VoucherAgainst.saveValidator(vo, true,
                    VoucherAgainst.isFromDapOption(getOption())));
        }
        // All text gathered so far goes out as one Error message for this entity, and the later
        // stages are skipped.
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        // Runs before baseValidate, so subclass checks see booked and business dates already cut
        // to the start of the day.
        this.checkPeriodAndBizData(vo);
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        baseValidate(vo, map);
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
            return;
        }

        entryValidate(dataEntity);
        if (msgBuilder.getErrorMsg().length() > 0) {
            addMessage(dataEntity, msgBuilder.getErrorMsg().toString(), ErrorLevel.Error);
        }
    }


    public abstract void entryValidate(ExtendedDataEntity dataEntity);

    protected abstract void baseValidate(DynamicObject vo, Map<Long, String> map);

    /**
     * Each failure appends one message and returns, so one call adds at most one message. Only
     * when every check passes are the cut dates written back to the voucher and createtime filled.
     */
    protected void checkPeriodAndBizData(DynamicObject vchDyn) {
        // Empty unless the source type matches the case handled in getInvoiceNum; this text is the
        // prefix of most messages below.
        String invoiceNum = getInvoiceNum(vchDyn);
        DynamicObject bookDynOnVch = vchDyn.getDynamicObject("book");
        if (bookDynOnVch == null) {
            msgBuilder.appendErrorMsg(String.format(
                    ResManager.loadKDString("%s核算组织对应账簿不存在，请先在核算体系维护对应账簿。", "BaseVoucherValidator_0",
                            GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }

        DynamicObject periodDynOnVch = vchDyn.getDynamicObject("period");
        if (periodDynOnVch == null) {
            msgBuilder.appendErrorMsg(String.format(
                    ResManager.loadKDString("%s记账期间为空。", "BaseVoucherValidator_3",
                            GLApp.instance.oppluginModule()), invoiceNum));
            return;
        }

        long bookIdOnVch = bookDynOnVch.getLong("id");
        if (!bookDynOnVch.getBoolean("enable")) {
            msgBuilder.appendErrorMsg(ResManager.loadKDString("无法保存已禁用账簿的凭证。", "BaseVoucherValidator_2",
                    GLApp.instance.oppluginModule()));
            return;
        }
        // A value of 0 means the book has no current period, and the voucher is rejected.
        long curPeriodId = bookDynOnVch.getLong("curperiod_id");

        if (curPeriodId == 0) {
            msgBuilder.appendErrorMsg(
                    String.format(
                            ResManager.loadKDString("%1$s[(%2$s)]账簿无法获取当前期间。",
                                    "BaseVoucherValidator_7",
                                    GLApp.instance.oppluginModule()),
                            invoiceNum, bookIdOnVch));
            return;
        }

        long periodIdOnVch = periodDynOnVch.getLong("id");

        // Only the presence of the "ignorePeriod" variable matters; its value is never read.
        boolean isIgnorePeriod = getOption().containsVariable("ignorePeriod");
        // The opened-period list is checked only when the voucher's period id is below the book's
        // current one. For example, current 120 and voucher 118 means 118 must be in the opened
        // list, while a voucher period of 120 or higher skips the check.
        if (!isIgnorePeriod && curPeriodId > periodIdOnVch) { // 控制期间

            long orgIdOnVch = vchDyn.getLong("org.id");
            long bookTypeId = vchDyn.getLong("booktype.id");

            List<Long> openedPeriodIdList = getOpenedPeriodCache().get(OrgBookTypeUtil.createGroupKey(new Long[]{orgIdOnVch, bookTypeId}));

            if (!openedPeriodIdList.contains(periodIdOnVch)) {
                msgBuilder.appendErrorMsg(
                        String.format(
                                ResManager.loadKDString("%s凭证所属期间已结账，请先反结账后再操作凭证。",
                                        "BaseVoucherValidator_1",
                                        GLApp.instance.oppluginModule()),
                                invoiceNum));
                return;
            }
        }

        // Replaces the period object from the voucher with the cached bd_period row, so the date
        // range and period type come from PERIOD_SELECT.
        periodDynOnVch = getPeriodDynCache().get(periodIdOnVch);


        Date bookedDate = vchDyn.getDate("bookeddate");
        // Cutting the date to the start of the day keeps the time of day out of the range
        // comparison.
        bookedDate = DateUtil.makeDateOnDayStrart(bookedDate);
        // The booked date must fall within begindate and enddate, both included, and the period's
        // type must equal the book's period type.
        if (bookedDate.compareTo(periodDynOnVch.getDate("begindate")) < 0
                || bookedDate.compareTo(periodDynOnVch.getDate("enddate")) > 0
                || bookDynOnVch.getLong("periodtype.id") != periodDynOnVch.getLong("periodtype.id")) {
            msgBuilder.appendErrorMsg(String.format(
                    ResManager.loadKDString("%s记账日期与期间不符。", "BaseVoucherValidator_4", GLApp.instance.oppluginModule()),
                    invoiceNum));
            return;
        }

        Date bizDate = vchDyn.getDate("bizdate");
        bizDate = DateUtil.makeDateOnDayStrart(bizDate);
        // Both dates are cut to the day, so a business date on the same day as the booked date
        // passes.
        if (bizDate.after(bookedDate)) {
            msgBuilder.appendErrorMsg(String.format(
                    ResManager.loadKDString("%1$s业务日期%2$s晚于记账日期%3$s。",
                            "BaseVoucherValidator_5",
                            GLApp.instance.oppluginModule()),
                    invoiceNum, format.format(bizDate), format.format(bookedDate)));
            return;
        }

        // Writes the cut dates back only after all checks have passed.
        vchDyn.set("bookeddate", bookedDate);
        vchDyn.set("bizdate", bizDate);

        // Sets the current time only when no creation time is present, so an existing value is
        // kept.
        if (vchDyn.getDate("createtime") == null) {
            vchDyn.set("createtime", new Date());
        }
    }

    /**
     * Returns "" unless sourcetype is "7". In that case the first comma-separated part of the
     * description goes into the message prefix; for example, "AP-001,extra" uses "AP-001".
     */
    private String getInvoiceNum(DynamicObject vchDyn) {
        if ("7".equals(vchDyn.getString("sourcetype"))) {
            String[] split = vchDyn.getString("description").split(",");
            if (split.length > 0) {
                return String.format(
                        ResManager.loadKDString("%s生成的凭证", "BaseVoucherValidator_8",
                                GLApp.instance.oppluginModule()),
                        split[0]);
            }
        }
        return  "";
    }

    @Deprecated
    protected void doLock(long orgId, long bookTypeId, long periodId, Map<String, IShareLock> locks) {

    }

    /**
     * Joins the parts with "-"; for example, org 100 and table 5 give "AccountChange-100-5".
     */
    protected static String getLockKey(long orgId, long accountTableId) {
        return StringUtils.join(new Object[]{"AccountChange", orgId, accountTableId}, "-");
    }

    /**
     * Empty input returns before any query. Otherwise one query reads the account of every entry
     * of the given vouchers, the set removes repeated accounts, and the account cache is filled
     * with them in one batch.
     */
    protected void preReadAccount(Collection<Long> vchIds) {
        if (vchIds.isEmpty()) {
            return;
        }

        try (DataSet accDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher", "entries.account",
                new QFilter("id", "in", vchIds).toArray(), null)) {
            Set<Long> accIds = new HashSet<>(vchIds.size() * 2);
            for (Row row : accDataSet) {
                accIds.add(row.getLong("entries.account"));
            }
            buildAccountRepository(accIds);
        }
    }

    /**
     * Creates the cache already filled with these ids if it does not exist yet; otherwise adds the
     * ids to the existing cache. The two methods below follow the same pattern.
     */
    protected void buildAccountRepository(Collection<Long> allAccIdSet) {
        if (accCache == null) {
            accCache = new IdDynCacheWrapper<>(allAccIdSet, "bd_accountview", AccountWrapper.SELECT_FIELDS, AccountWrapper::create);
        } else {
            accCache.getIdDynCache().batchFillCache(allAccIdSet);
        }
    }

    protected void buildCfMainItemRepository(Collection<Long> allCfMainItemIds) {
        if (cfMainItemCache == null) {
            cfMainItemCache = new IdDynCacheWrapper<>(allCfMainItemIds, "gl_cashflowitem", CfMainItemWrapper.SELECT_FIELDS, CfMainItemWrapper::create);
        } else {
            cfMainItemCache.getIdDynCache().batchFillCache(allCfMainItemIds);
        }
    }

    protected void buildDescFlexesRepository(Collection<Long> allDescFlexesIds) {
        if (descFlexesCache == null) {
            descFlexesCache = new IdDynCacheWrapper<>(allDescFlexesIds, "bd_desc_flexes", DescFlexesWrapper.SELECT_FIELDS, DescFlexesWrapper::create);
        } else {
            descFlexesCache.getIdDynCache().batchFillCache(allDescFlexesIds);
        }
    }
}
