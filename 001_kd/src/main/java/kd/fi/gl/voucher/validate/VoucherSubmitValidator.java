/*
 * Checks vouchers in bulk when they are submitted, by overriding the lifecycle hooks of
 * BaseVoucherValidator and passing each real check to VoucherValidateService with a shared
 * VoucherContext. initContext fills the context with per-org parameter caches, lookup caches and
 * empty id lists. The per-voucher and per-entry loop hooks then record org ids, account, cash-flow
 * and desc-flex ids, checkable sources and sync-voucher sources. beforeValidateAllDataEntities
 * turns those collections into batch-loaded repositories and a repeat-number check, so the loop
 * hooks must run before it. Two validation paths follow the same order, bill checks first and then
 * entry checks: one reads voucher rows from the database after preRead has preloaded ids, and one
 * walks the in-memory entities.
 */
package kd.fi.gl.voucher.validate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.IdDynCache;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.cache.MapCache;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.validate.bigdata.RowWrapper;
import kd.fi.gl.validate.bigdata.ValidateArg;
import kd.fi.gl.validate.flex.AccountFlexValueValidateService;
import kd.fi.gl.validate.flex.CashFlowItemFlexValueValidateService;
import kd.fi.gl.validate.flex.DescFlexValueValidateService;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.relation.SyncVoucherSource;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.util.AccountTypeGetter;
import kd.fi.gl.voucher.vo.VoucherPK;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * Context, wrappers and rows are cast to voucher subtypes in every hook, so the base class must
 * supply VoucherContext, VchExtDataEntityWrapper and VchEntryWrapper instances, and wrapRow
 * supplies VoucherRowWrapper.
 */
public class VoucherSubmitValidator extends BaseVoucherValidator{

    /**
     * init() runs after the base constructor and before the operation name is set to the localized
     * submit label used in messages.
     */
    public VoucherSubmitValidator() {
        super();
        this.init();
        super.setOperationName(ResManager.loadKDString("提交", "VoucherSubmitValidator_0", GLApp.instance.oppluginModule()));
    }

    /**
     * The shareLocks argument is ignored; construction is identical to the no-argument
     * constructor.
     */
    @Deprecated
    public VoucherSubmitValidator(Map<String, IShareLock> shareLocks) {
        // 此处this的是无参构造函数
        this();
    }

    /**
     * Rows for the requested vouchers come from the voucher query service, limited to the columns
     * listed by getDataSetSelect.
     */
    @Override
    protected DataSet queryDataSetByIdSet(Set<Long> idSet) {
        return GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(idSet, null, getDataSetSelect(), "id");
    }

    /**
     * validateDataSetRow reads the entry id from column index 8 of this select list, so the column
     * order here must keep the entry id in that position.
     */
    @Override
    public String getDataSetSelect() {
        return VoucherSubmitQueryUtil.getSelect();
    }

    /**
     * validateDataSetRow casts every wrapped row back to VoucherRowWrapper, so this must stay the
     * voucher-specific wrapper.
     */
    @Override
    public RowWrapper wrapRow(Row row) {
        return new VoucherRowWrapper(row);
    }

    /**
     * The context is built once per batch; later hooks only fill or read what is prepared here.
     */
    @Override
    public Context initContext(ExtendedDataEntity[] extDataEntities) {
        VoucherContext voucherContext = (VoucherContext) super.initContext(extDataEntities);
        voucherContext.setSimpleDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
        // These lists start with room for two ids per voucher, are filled by onLoopEntries
        // (duplicates included) and are read by beforeValidateAllDataEntities.
        voucherContext.setAllAccIds(new ArrayList<>(extDataEntities.length * 2));
        voucherContext.setAllCfMainItemIds(new ArrayList<>(extDataEntities.length * 2));
        voucherContext.setAllDescFlexesIds(new ArrayList<>(extDataEntities.length * 2));
        // Each MapCache pairs a small map with a loader keyed by org id; the boolean loaders read
        // one system parameter each and fall back to false when it is not set.
        voucherContext.setCashFlowValidateConfigCache(
                new MapCache<Long, String>(new HashMap<>(2), orgId -> (String) SystemParamHelper.getObjectParam("checkmaincf", orgId)));
        voucherContext.setAutoCheckConfigCache(
                new MapCache<Long, Boolean>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("autocheck", orgId, false)));
        voucherContext.setOriAmountValidateConfigCache(
                new MapCache<Long, Boolean>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("checkoriamount", orgId, false)));
        voucherContext.setOffSheetAccountValidateConfigCache(
                new MapCache<Long, Boolean>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("checkbwaccount", orgId, false)));
        voucherContext.setAmountNonMustInputConfigCache(
                new MapCache<Long, Boolean>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("zeroamount", orgId, false)));
        voucherContext.setIgnoreQPAConsistencyCheckConfigCache(
                new MapCache<Long, Boolean>(new HashMap<>(2), orgId -> SystemParamHelper.getBooleanParam("ignoreqpaconsistent", orgId, false)));
        // The key is split into three ids that select the current period's account table, whose
        // assist-dimension table is returned.
        voucherContext.setAccTableCache(new MapCache<>(new HashMap<>(2), key -> {
            // 按组织、账簿类型等取当前期间的辅助核算表
            Long[] keyArray = OrgBookTypeUtil.getIdArrayFromKeySplit(key);
            long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(keyArray[0], keyArray[1], keyArray[2]);
            return ComAssistTable.get(accountTableId);
        }));

        // 会计期间
        voucherContext.setOpenedPeriodCache(
                new MapCache<>(new HashMap<>(2), key -> {
                    // The group key is turned back into an org id and a book type id to look up
                    // that pair's open period.
                    Tuple<Long, Long> orgIdBookTypeId = OrgBookTypeUtil.getOrgIdBookTypeIdTupleByGroupKey(key);
                    return GLUtil.getOpenPeriod(orgIdBookTypeId.item1, orgIdBookTypeId.item2);
                }));
        // 辅助核算项所属于的基础资料名称
        voucherContext.setAssistValueNameCache(
                new MapCache<>(new HashMap<String, String>(4), key -> {
                    // The key packs the entity name and the primary key separated by a comma: for
                    // "entity,123" the loader reads the metadata of "entity", loads record 123 and
                    // returns its name property.
                    String valueSource = key.split(",")[0];
                    String pkValue = key.split(",")[1];
                    BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
                    return BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(pkValue), type).getString(type.getNameProperty());
                }));

        // 关于动态对象的缓存
        // 会计期间的动态对象
        String periodKey = "id,begindate,enddate,name,number,periodnumber,periodyear,isadjustperiod,periodtype.id";
        // Period and account book objects are cached by id, with only the listed fields named for
        // loading.
        voucherContext.setPeriodDynCache(new IdDynCache(8, "bd_period", periodKey));
        String bookKey =
                "basecurrency.name,curperiod.id,curperiod.begindate,curperiod.enddate,curperiod.name,curperiod.number,curperiod.periodnumber,curperiod.periodyear,defaultvouchertype.name,ismainbook,name,number,periodtype.number,enable,isbudget";
        voucherContext.setBookDynCache(new IdDynCache(2, "gl_accountbook", bookKey));

        // 科目信息版本更新：老科目 -> 新科目对应关系表
        voucherContext.setAccountVersionUpdateCache(
                (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class));
        // 核算项目信息版本更新： 老核算基础资料值 -> 新核算项目基础资料值对应关系表
        voucherContext.setFlexValueUpdateCache(
                (Map<String, DynamicObject>) LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE), Map.class));
        // 凭证的动态实体类型，只取第一个实体类型
        voucherContext.setVchDynType(extDataEntities[0].getDataEntity().getDynamicObjectType());
        // One validation service each for account assist values, cash-flow item assist values and
        // description assist values; they are shared across every voucher in the batch.
        voucherContext.setFlexValueValidateService(new AccountFlexValueValidateService());
        voucherContext.setCashFlowItemFlexValueValidateService(new CashFlowItemFlexValueValidateService());
        voucherContext.setDescFlexValueValidateService(new DescFlexValueValidateService());
        voucherContext.setAccountTypeGetter(new AccountTypeGetter());
        // Starts empty; onLoopDataEntities adds each org id with a null value and
        // beforeValidateAllDataEntities replaces those values with the loaded local settings.
        voucherContext.setOrgLocalSetCache(new HashMap<>(1));
        voucherContext.setCheckableSources(new ArrayList<>(extDataEntities.length));
        // When the balance-log option is off, the set of already-submitted ids is never assigned
        // here.
        boolean checkBalLog = VoucherOption.checkBalLog();
        if (checkBalLog) {
            // Only vouchers whose billstatus is "A" are passed to the already-submitted lookup.
            List<Long> tempIds = Arrays.asList(extDataEntities).stream().filter(x -> "A".equals(x.getDataEntity().getString("billstatus"))).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toList());
            Set<Long> submittedVchId = VoucherUtils.hasSubmittedVchId(tempIds);
            voucherContext.setHasSubmitedIds(submittedVchId);
        }
        // Filled by onLoopDataEntities with voucher id to SyncVoucherSource pairs and completed by
        // batchInitSynVch.
        voucherContext.setSyncVch(new HashMap<>());
        return voucherContext;
    }

    /**
     * Runs once per voucher before any validation and only gathers what the batch steps need
     * later.
     */
    @Override
    public void onLoopDataEntities(ValidateArg validateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.onLoopDataEntities(validateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        VoucherContext voucherContext = this.getContext();
        // Only the key matters at this point; a null value marks an org whose cash-flow local
        // setting still has to be loaded.
        voucherContext.getOrgLocalSetCache().put(vchExtDataEntityWrapper.getOrgId(), null);
        // The wrapper stores the source even when it is null, but only non-null sources are queued
        // for batch loading.
        CheckableSource checkableSource = VoucherCheckValidateUtil.getCheckableSourceFromVoucher(vchExtDataEntityWrapper, voucherContext);
        vchExtDataEntityWrapper.setCheckableSource(checkableSource);
        if (checkableSource != null) {
            voucherContext.getCheckableSources().add(checkableSource);
        }
        if (((VchExtDataEntityWrapper) dataEntityWrapper).isSynVoucher()) {
            // The source links the voucher's sourcebill id to this voucher's own id, and the map
            // is keyed by that same id.
            SyncVoucherSource synSourceVoucher = new SyncVoucherSource(dataEntityWrapper.getDyn().getLong("sourcebill"));
            synSourceVoucher.setMappingVoucher(new VoucherPK(dataEntityWrapper.getId()));
            voucherContext.getSyncVch().put(dataEntityWrapper.getId(), synSourceVoucher);
        }
    }

    /**
     * Every entry adds one id to each of the three lists, so a voucher with three entries adds
     * three values to each, repeats included.
     */
    @Override
    public void onLoopEntries(ExtDataEntityWrapper extDataEntityWrapper, EntryWrapper entryWrapper) {
        super.onLoopEntries(extDataEntityWrapper, entryWrapper);
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper) entryWrapper;
        this.getContext().getAllAccIds().add(vchEntryWrapper.getAccId());
        this.getContext().getAllCfMainItemIds().add(vchEntryWrapper.getCfMainItemId());
        this.getContext().getAllDescFlexesIds().add(vchEntryWrapper.getDescFlexesId());
    }

    /**
     * The order matters: each repository must be built before its cache getter is read, and every
     * id list must already be complete from the loop hooks.
     */
    @Override
    public void beforeValidateAllDataEntities(ValidateArg validateAllArg) {
        super.beforeValidateAllDataEntities(validateAllArg);
        VoucherContext voucherContext = this.getContext();

        // 关于提交时待填值的缓存需要提前在批量中填好
        buildAccountRepository(voucherContext.getAllAccIds());
        // getAccCache is read only after buildAccountRepository has loaded the collected account
        // ids.
        voucherContext.setAccCache(getAccCache());

        // 填充组织的现金流量本地设置
        this.getContext().getOrgLocalSetCache().putAll(CashflowLocalSetUtil.getLocalSetInfo(this.getContext().getOrgLocalSetCache().keySet()));

        // 主表现金流量
        buildCfMainItemRepository(voucherContext.getAllCfMainItemIds());
        voucherContext.setCfMainItemCache(getCfMainItemCache());

        // 核算项目（含摘要）
        buildDescFlexesRepository(voucherContext.getAllDescFlexesIds());
        voucherContext.setDescFlexesCache(getDescFlexesCache());


        // 批量加载待校验数据
        VoucherCheckValidateUtil.batchLoadCheckableSourcesInfo(this.getContext().getCheckableSources());
        // 批量初始化SyncVoucherSource对象
        this.getContext().batchInitSynVch();

        // Ids marked as repeats by the numbering rule come from the thread cache under
        // "voucherLoopRepeatIds".
        voucherContext.setRepeatNoVouchersFromCodeRule((Set) ThreadCache.get("voucherLoopRepeatIds"));
        // 判重，只对可能重号的凭证判重
        Set<DynamicObject> needCheckVoucherDyns = voucherContext.getAllDataEntityWrapper().stream().map(ExtDataEntityWrapper::getDyn).filter(voucherDyn -> VoucherNumberUtils.maybeRepeat(voucherDyn, this.getOption())).collect(Collectors.toSet());
        voucherContext.setRepeatNoVouchers(VoucherNumberUtils.checkRepeatNos(needCheckVoucherDyns, "B"));
    }

    /**
     * Prepares everything the row-by-row database path reads: stored voucher status, preloaded
     * ids, reciprocal records and unfinished distributed transactions.
     */
    @Override
    public void beforeValidateDataEntitiesFormDb(ValidateArg dbValidateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        super.beforeValidateDataEntitiesFormDb(dbValidateArg, idDataEntityMap);
        VoucherContext voucherContext = this.getContext();
        Set<Long> idSet = idDataEntityMap.keySet();
        // Voucher status stored in the database is taken from the thread cache under
        // "voucherInfoMap" instead of being queried again.
        voucherContext.setVoucherStatusMapFromDb((Map) ThreadCache.get("voucherInfoMap"));
        preRead(idSet, voucherContext);

        // 获取对冲信息
        Set<Long> orgIds = new HashSet<>(idSet.size());
        // Org ids come from each voucher's "org_id" field, and the set removes repeats before the
        // reciprocal-record lookup.
        idDataEntityMap.values().stream().forEach(vch -> orgIds.add(vch.getDyn().getLong("org_id")));
        voucherContext.setReciStatusMapFromDb(VoucherUtils.getReciRecord(new ArrayList<>(idSet), orgIds));
        // 非数据中心提交时，加载dtx事务中未完成的凭证
        if (!idSet.isEmpty() && TccUtil.isDtxEnable() && !this.getOption().containsVariable("isdap")) {
            voucherContext.setVchIdListInDtx(TxCheckUtil.loadUnfinishedTx("voucher", idSet.stream().map(String::valueOf).collect(Collectors.toList())));
        }
    }

    /**
     * Bill-level checks for the database path; any bill error is reported as one message and the
     * argument is marked cancelled.
     */
    @Override
    public void beforeValidateOneBillDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateOneBillDataSetRow(dbValidateArg, dataEntityWrapper);

        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        VoucherContext voucherContext = this.getContext();

        // 凭证单据级校验
        VoucherValidateService.validateBill(vchExtDataEntityWrapper, voucherContext);

        // 缓存报错提示不一样，需要单独取出，别的校验才能跑
        StringBuilder errorMsg = vchExtDataEntityWrapper.getMsgBuilder().getErrorMsg();
        if (errorMsg.length() > 0) {
            // 单据级的校验消息，直接报错
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), errorMsg.toString());
            dbValidateArg.setCancel(true);
        }
    }

    /**
     * Called once per database row, each row being one voucher entry.
     */
    @Override
    public void validateDataSetRow(ValidateArg dbValidateArg, ExtDataEntityWrapper dataEntityWrapper, long validateId,
            RowWrapper rowWrapper) {
        super.validateDataSetRow(dbValidateArg, dataEntityWrapper, validateId, rowWrapper);

        final VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        final VoucherContext voucherContext = this.getContext();
        final VoucherRowWrapper voucherRowWrapper = (VoucherRowWrapper) rowWrapper;

        // 按查询结果中的分录id定位分录
        final long entryId = voucherRowWrapper.getRow().getLong(8);
        VchEntryWrapper vchEntryWrapper = (VchEntryWrapper) vchExtDataEntityWrapper.getEntryWrapperMap().get(entryId);

        // 因为是数据库循环，此处已经取到了具体数据
        VoucherValidateService.validateDataSetRow(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper, voucherContext);
    }

    /**
     * Entry errors take priority: if any are present they are reported and validateEntries is
     * skipped, so cross-entry checks run only on vouchers whose entries all passed.
     */
    @Override
    public void afterOneBillDataSetRowValidated(ValidateArg validateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.afterOneBillDataSetRowValidated(validateArg, dataEntityWrapper);

        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        // 先刷新分录提示缓存，否则收集不到分录错误
        vchExtDataEntityWrapper.getEntryErrorBuffer().flush();
        VoucherValidateMsgBuilder msgBuilder = vchExtDataEntityWrapper.getMsgBuilder();

        if (msgBuilder.getEntryMsg().length() > 0) {
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getEntryMsg().toString());
            return;
        }

        VoucherContext voucherContext = this.getContext();

        // Cross-entry checks run only after every row of this voucher has been validated.
        VoucherValidateService.validateEntries(vchExtDataEntityWrapper, voucherContext);
        // 缓存报错提示不一样，需要单独取出
        if (msgBuilder.getErrorMsg().length() > 0) {
            // 分录级的校验消息 ，直接报错返回
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getErrorMsg().toString());
        }
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    @Override
    public void afterValidateDataEntitiesFormDb(ValidateArg validateArg, Map<Long, ExtDataEntityWrapper> idDataEntityMap) {
        super.afterValidateDataEntitiesFormDb(validateArg, idDataEntityMap);
    }

    /**
     * Same bill-level check as the database path, applied to the in-memory voucher.
     */
    @Override
    public void beforeValidateDataEntity(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.beforeValidateDataEntity(dataValidateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        VoucherContext voucherContext = this.getContext();

        // 凭证单据级校验
        VoucherValidateService.validateBill(vchExtDataEntityWrapper, voucherContext);

        // 缓存报错提示不一样，需要单独取出，别的校验才能跑
        StringBuilder errorMsg = vchExtDataEntityWrapper.getMsgBuilder().getErrorMsg();
        if (errorMsg.length() > 0) {
            // 单据级的校验消息，直接报错
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), errorMsg.toString());
            dataValidateArg.setCancel(true);
        }
    }

    /**
     * Per-entry check for the in-memory path, the counterpart of validateDataSetRow.
     */
    @Override
    public void validateEntry(ValidateArg dataValidateArg, ExtDataEntityWrapper dataEntityWrapper, EntryWrapper entryWrapper) {
        super.validateEntry(dataValidateArg, dataEntityWrapper, entryWrapper);
        final VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        final VchEntryWrapper vchEntryWrapper = (VchEntryWrapper) entryWrapper;
        final VoucherContext voucherContext = this.getContext();
        VoucherValidateService.validateEntry(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
    }

    /**
     * Mirrors afterOneBillDataSetRowValidated: flush the entry buffer, report entry errors and
     * stop, otherwise run the cross-entry checks.
     */
    @Override
    public void afterValidateDataEntity(ValidateArg validateArg, ExtDataEntityWrapper dataEntityWrapper) {
        super.afterValidateDataEntity(validateArg, dataEntityWrapper);
        VchExtDataEntityWrapper vchExtDataEntityWrapper = (VchExtDataEntityWrapper) dataEntityWrapper;
        // 先刷新分录提示缓存，否则收集不到分录错误
        vchExtDataEntityWrapper.getEntryErrorBuffer().flush();
        VoucherValidateMsgBuilder msgBuilder = vchExtDataEntityWrapper.getMsgBuilder();

        if (msgBuilder.getEntryMsg().length() > 0) {
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getEntryMsg().toString());
            return;
        }

        VoucherContext voucherContext = this.getContext();

        VoucherValidateService.validateEntries(vchExtDataEntityWrapper, voucherContext);
        // 缓存报错提示不一样，需要单独取出
        if (msgBuilder.getErrorMsg().length() > 0) {
            // 分录级的校验消息 ，直接报错返回
            this.addErrorMessage(vchExtDataEntityWrapper.getExtendedDataEntity(), msgBuilder.getErrorMsg().toString());
        }
    }

    /**
     * Reads the entry ids of the given vouchers in one query to warm the account, cash-flow item
     * and assist-value caches before row checks; an empty collection returns before any query.
     */
    protected void preRead(Collection<Long> vchIds, VoucherContext voucherContext) {
        if (vchIds.isEmpty()) {
            return;
        }
        // 预读，用以在批量校验期间加速
        int cacheSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.validate.cacheSize", 2000);
        // The sharding hint limits the voucher table to the given ids and stays open until the
        // query below has been read.
        try (ShardingHintContext ignored = ShardingHintContext.createAndSet("t_gl_voucher",
                new HintCondition[]{new HintCondition("fid", FilterType.in_range, vchIds)}).prepareShardingIndex()) {

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(
                    "select faccountid,fmaincfitemid,fassgrpid,fmaincfassgrpid,fdescassgrpid from t_gl_voucherentry where",
                    new Object[0]);
            sqlBuilder.appendIn("fid", new ArrayList<>(vchIds));
            try (DataSet accDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sqlBuilder)) {
                Set<Long> accIds = new HashSet<>(vchIds.size() * 2);
                Set<Long> cfMainItemIds = new HashSet<>(vchIds.size() * 2);
                Set<Long> assgrpIds = new HashSet<>(vchIds.size() * 2);
                Set<Long> descAssgrpIds = new HashSet<>(vchIds.size() * 2);
                // Account and cash-flow item ids are collected from every row; assist ids stop
                // being collected once the assist set reaches cacheSize.
                for (Row row : accDataSet) {
                    accIds.add(row.getLong(0));
                    cfMainItemIds.add(row.getLong(1));
                    // The cap test comes before both adds, so the set can pass the limit by one:
                    // with cacheSize 2000 and 1999 ids held, a row with two new positive ids
                    // leaves 2001. Description ids stop at the same point.
                    if (assgrpIds.size() >= cacheSize) {
                        continue;
                    }
                    Long assgrpId = row.getLong(2);
                    Long mainCfAssgrpId = row.getLong(3);
                    // Ids that are zero or negative are skipped, so only real assist records are
                    // preloaded.
                    if (assgrpId > 0) {
                        assgrpIds.add(assgrpId);
                    }
                    if (mainCfAssgrpId > 0) {
                        assgrpIds.add(mainCfAssgrpId);
                    }
                    Long descAssgrpId = row.getLong(4);
                    if (descAssgrpId > 0) {
                        descAssgrpIds.add(descAssgrpId);
                    }
                }
                // Both repositories are loaded from the complete id sets, which are not capped.
                buildAccountRepository(accIds);
                buildCfMainItemRepository(cfMainItemIds);
                // Fresh caches sized by cacheSize replace any from an earlier call and are filled
                // only with the capped id sets.
                voucherContext.setFlexIdValueCache(new FlexIdValueCache(cacheSize));
                voucherContext.getFlexIdValueCache().fill(assgrpIds);
                voucherContext.setDescFlexIdValueCache(new DescFlexIdValueCache(cacheSize));
                voucherContext.getDescFlexIdValueCache().fill(descAssgrpIds);
            }
        }
    }

    /**
     * 以下是弃用接口
     */

    @Deprecated
    @Override
    protected void baseValidate(DynamicObject v, Map<Long, String> map) {
    }

    /**
     * Empty override; per-entry work runs through validateEntry and validateDataSetRow.
     */
    @Deprecated
    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
    }
}
