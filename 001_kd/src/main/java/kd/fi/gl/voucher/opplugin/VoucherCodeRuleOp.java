/*
 * Generates voucher numbers from the code rule chosen by each voucher's organisation and operation
 * key, and records which vouchers ended up with a number already in use. Generation does not run
 * in onAddValidators: it runs in a validator that loads voucher info into ThreadCache and then
 * calls executeGenerate, which runs the base class's generation. For each candidate number,
 * getQFilterExistUniqueBillNo stores the voucher id, the number and the grouping basis in
 * VoucherUniqueBillNo, whose checkReatedInDB then tests them. generateNumber publishes the
 * repeated ids under "voucherLoopRepeatIds", and on failure onReturnOperation restores the
 * original numbers saved in onAddValidators.
 */
package kd.fi.gl.voucher.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.business.plugin.CodeRuleOp;
import kd.bos.business.plugin.UniqueBillno;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.util.VoucherUtils;

public class VoucherCodeRuleOp extends CodeRuleOp{
    private static final Log extLogger = ExtLogFactory.getLog(VoucherCodeRuleOp.class,"VoucherCodeRuleOp:");
    /**
     * Installs the voucher uniqueness hooks and a code rule service whose rule lookup is
     * redirected to getCodeRuleInfo.
     */
    public VoucherCodeRuleOp() {
        this.uniqueBillno = new VoucherUniqueBillNo();
        this.codeRuleService = new CodeRuleServiceImp(){
            @Override
            public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun() {
                return VoucherCodeRuleOp.this::getCodeRuleInfo;
            }
        };

    }

    /**
     * Passed to the base class as the property to ignore when it checks which fields changed.
     */
    private static final List<String> SKIP_DIRTY_KEYS = Collections.singletonList("billstatus");
    /**
     * Name of the operation option variable; a value of "true" turns off renumbering in
     * validateRebuildNumberAtUpdate.
     */
    private static final String SKIP_REBUILD_VOUCHER_NUMBER = "SkipRebuildVoucherNumber";

    /**
     * Per-operation repeat state, filled by the batch check and by the one-number-at-a-time check.
     */
    private static class VoucherUniqueBillNo extends UniqueBillno {
        /**
         * "A" for the save operation and "B" for any other, set in setContext and passed to the
         * batch grouping.
         */
        private String status;
        private final UniquenessChecker checker = new UniquenessChecker();
        /**
         * Ids found repeated during the whole run; it can hold the -1 sentinel, which
         * generateNumber filters out.
         */
        private final Set<Long> repeatVoucherIds = new HashSet<>(16);
        /**
         * Result of the latest batch check only; each call of checkRepeatDateInDB replaces it.
         */
        private Set<Long> lastBatchRepeatVoucherIds;

        public String getStatus() {
            return this.status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * The supplied filters are not used: the vouchers are grouped and checked through
         * UniquenessChecker, and the repeated ones are returned keyed by billno.
         */
        public Map<String, DynamicObject> checkRepeatDateInDB(String entityNum, String billNoKey, Map<String, DynamicObject> voucherNoDynMap, QFilter[] qFilters) {
            extLogger.info("checkRepeatDateInDB is called.");
            Collection<DynamicObject> vouchers = voucherNoDynMap.values();
            lastBatchRepeatVoucherIds = checker.getRepeatedVoucherIds(vouchers, getStatus());
            return vouchers.stream().filter(v -> lastBatchRepeatVoucherIds.contains(v.getLong("id")))
                    .collect(Collectors.toMap(v -> v.getString("billno"), v -> v));
        }


        /**
         * Set by getQFilterExistUniqueBillNo just before the base class calls checkReatedInDB; -1
         * means no voucher has been checked yet.
         */
        private long currentCheckVoucherId = -1L;
        private long lastCheckVoucherId = -1L;
        /**
         * Starts true, so if nothing is checked generateNumber adds the -1 id, which the
         * non-negative filter then drops.
         */
        private boolean isLastVoucherRepeat = true;
        private String currentCheckNumber = null;
        /**
         * Grouping values of the current voucher, used as the key into the in-memory numbers
         * already handed out.
         */
        private JSONObject curremtCheckNumberBasis = null;

        @Override
        public boolean checkReatedInDB(String entityNum, QFilter[] qFilters) {
            // 上一张凭证与当前凭证不同且上一张重号时，记录上一张凭证的 id
            extLogger.info("checkReatedInDB is called.");

            // One voucher can be checked several times with different numbers, and its outcome is
            // final only when another voucher comes up. Example: (10,"001") repeat, (10,"002")
            // free, (11,"003") repeat; when voucher 12 arrives, 11 differs from 12 and was a
            // repeat, so 11 is recorded, while 10 is not because its last check was free.
            if (lastCheckVoucherId != -1L && lastCheckVoucherId != currentCheckVoucherId && isLastVoucherRepeat) {
                repeatVoucherIds.add(lastCheckVoucherId);
            }

            // The in-memory set is consulted before the database filter.
            boolean result = checker.isRepeat(qFilters, curremtCheckNumberBasis, currentCheckNumber);

            lastCheckVoucherId = currentCheckVoucherId;
            isLastVoucherRepeat = result;

            return result;
        }
    }

    /**
     * Runs number generation as part of validation, at First priority and the smallest possible
     * seq.
     */
    private static class CodeRuleOpValidator extends AbstractValidator {

        private final VoucherCodeRuleOp codeRuleOp;

        public CodeRuleOpValidator(VoucherCodeRuleOp codeRuleOp) {
            this.codeRuleOp = codeRuleOp;
        }

        @Override
        public void validate() {

            // The organisations decide which code rule field keys must exist on the voucher type
            // before generating.
            Set<Long> orgIds = Arrays.stream(this.dataEntities).map(x -> x.getDataEntity().getLong("org.id"))
                    .collect(Collectors.toSet());
            VoucherNumberUtils.validateVoucherFieldKeysInCodeRule(this.getValidateContext().getSubEntityType(),
                    VoucherNumberUtils.getVoucherFieldKeysInCodeRuleInfo(getOperateKey(), orgIds));
            // getVoucherStatusMap reads this map later for the stored bill status, so it must be
            // put before executeGenerate.
            ThreadCache.put("voucherInfoMap", VoucherUtils.getVchInfoFromDB(this.dataEntities));
            DynamicObject[] voucherDynArray = Arrays.stream(this.dataEntities)
                    .map(ExtendedDataEntity::getDataEntity)
                    .toArray(DynamicObject[]::new);
            codeRuleOp.executeGenerate(voucherDynArray);

            // 封装 BillNo, 否则执行EntityOperate时，会由于BillNo为空，校验错误
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // Only new vouchers copy their generated billno onto the extended entity.
                if (!dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                    dataEntity.setBillNo(dataEntity.getDataEntity().getString("billno"));
                }
            }
        }

        /**
         * 设置该校验器首先执行
         */
        @Override
        public ValidatePriority getValidatePriority() {
            return ValidatePriority.First;
        }

        @Override
        public int getSeq() {
            return Integer.MIN_VALUE;
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 尝试获取 id 参数
        Object[] ids = e.getIds();
        // With ids, loads each voucher's organisation so the fields its code rules need are added
        // to the properties loaded.
        if (ArrayUtils.isNotEmpty(ids)) {
            try (DataSet dataSet = GLServiceFactory.getService(IVoucherQueryService.class).queryByIds(Arrays.stream(ids).map(x -> (Long) x).collect(Collectors.toSet()),
                    null, "org", null)) {
                Set<Long> orgIds = new HashSet<>(4);
                dataSet.forEach(x -> orgIds.add(x.getLong(0)));
                if (CollectionUtils.isEmpty(orgIds)) return;
                Set<String> fieldKeys = VoucherNumberUtils.getVoucherFieldKeysInCodeRuleInfo(getOperateKey(), orgIds);
                // 去除已经查询的字段, 避免重复加载
                fieldKeys.removeAll(new HashSet<>(e.getFieldKeys()));
                e.getFieldKeys().addAll(fieldKeys);
            }
        }
    }

    @Override
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        super.setContext(billEntityType, operateMeta, option);
        // The operation key chooses the status used by batch checks: save gives "A", any other key
        // "B".
        String operateKey = String.valueOf(operateMeta.get("key"));
        ((VoucherUniqueBillNo) this.uniqueBillno).setStatus("save".equalsIgnoreCase(operateKey) ? "A" : "B");
    }

    protected String getOperateKey() {
        return String.valueOf(this.operateMeta.get("key"));
    }

    /**
     * Always passes; the method only logs the call.
     */
    protected boolean validateOperateKey() {
        extLogger.info("validateOperateKey is called");
        return true;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added on both paths; it generates the numbers, since this override does
        // not call the base onAddValidators.
        e.addValidator(new CodeRuleOpValidator(this));

        // 无数据实体时视为按 id 调用
        if (ArrayUtils.isEmpty(e.getDataEntities())) {
            // With no entities, generateNumber calls signResourceFromList first and a failed
            // operation skips the restore.
            this.invokedById = true;
            return;
        }

        // All vouchers are read through the first one's billno property.
        DynamicProperty billNoProperty = e.getDataEntities()[0].getDynamicObjectType().getProperty("billno");

        for (DynamicObject voucherDyn : e.getDataEntities()) {
            // Saves each voucher's billno and its dirty flag before generation overwrites them,
            // for onReturnOperation to restore on failure.
            boolean billNoChanged = ((BoolDataEntityState) voucherDyn.getDataEntityState())
                    .getDirtyFlag()
                    .get(billNoProperty.getOrdinal());

            String oriBillNo = (String) billNoProperty.getValueFast(voucherDyn);

            voucherDynOriBillNoChangedMap.put(voucherDyn,
                    Tuple.create(oriBillNo, billNoChanged)
            );

        }
    }

    /**
     * Runs the base class's onAddValidators logic on these vouchers through a new args object
     * holding an empty validator list.
     */
    public void executeGenerate(DynamicObject[] voucherDynArray) {
        super.onAddValidators(new AddValidatorsEventArgs(voucherDynArray, new ArrayList<>(1)));

        // 设置成功提单回显
        for (DynamicObject voucher : voucherDynArray) {
            // Vouchers without a pk, or loaded from the database, are not echoed in the result's
            // bill numbers.
            if (voucher.getPkValue() == null || voucher.getDataEntityState().getFromDatabase()) continue;
            this.getOperationResult().getBillNos().put(voucher.getPkValue(), voucher.getString("billno"));
        }
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Clears the ids published by generateNumber and stops the checker remembering numbers, so
        // later checks on this instance start each basis with an empty set.
        ThreadCache.remove("voucherLoopRepeatIds");
        ((VoucherUniqueBillNo) this.uniqueBillno).checker.usingCheckedNumbers = false;
        super.onReturnOperation(e);

        // 操作失败时，还原未成功凭证的原始单号和变更标识
        if (this.invokedById || e.getOperationResult().isSuccess()) return;

        // Vouchers whose pk is in this list keep their new number; the others are reset.
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();

        // Needs at least one map entry, which holds when onAddValidators saw entities and
        // invokedById stayed false.
        DynamicProperty billNoProperty = voucherDynOriBillNoChangedMap.keySet().iterator().next().getDynamicObjectType().getProperty("billno");
        voucherDynOriBillNoChangedMap.forEach((voucherDyn, oriNumber) -> {
            if (!successPkIds.contains(voucherDyn.getPkValue())) {
                Tuple<String, Boolean> oriBillNoChangedTuple = voucherDynOriBillNoChangedMap.get(voucherDyn);
                billNoProperty.setValueFast(voucherDyn, oriBillNoChangedTuple.item1);
                // The saved dirty flag is restored as the biz-changed flag of billno.
                voucherDyn.getDataEntityState().setBizChanged(billNoProperty.getOrdinal(), oriBillNoChangedTuple.item2);
            }
        });

    }


    /**
     * key = 凭证, value = Tuple.create(oriBillNo,  变更标识)；  变更标识：false = 未变更
     */
    private final Map<DynamicObject, Tuple<String, Boolean>> voucherDynOriBillNoChangedMap = new HashMap<>(2);

    private boolean invokedById;

    /**
     * Copied lazily from ThreadCache "voucherInfoMap"; a null read is retried on the next call.
     */
    private Map<Long, Map<String, Object>> voucherStatusMap;

    /**
     * The rule depends only on the operation key and the voucher's org.id.
     */
    protected CodeRuleInfo getCodeRuleInfo(DynamicObject dynamicObject) {
        return VoucherNumberUtils.getCodeRuleInfo(getOperateKey(), dynamicObject.getLong("org.id"));
    }

    /**
     * The candidate rule list passed in is ignored.
     */
    @Override
    protected CodeRuleInfo checkCodeRule(String entityNum, List<CodeRuleInfo> codeRuleList, DynamicObject dynamicObject) {
        return getCodeRuleInfo(dynamicObject);

    }

    @Override
    protected boolean validateRebuildNumberAtUpdate(DynamicObject voucherDyn, BillEntityType billEntityType, CodeRuleInfo codeRuleInfo) {
        // Parsed with Boolean.parseBoolean, so only "true" in any case skips; an absent variable
        // defaults to "false".
        boolean skip = Boolean
                .parseBoolean(getOption().getVariableValue(SKIP_REBUILD_VOUCHER_NUMBER, Boolean.FALSE.toString()));


        if (skip) {
            extLogger.info("SKIP_REBUILD_VOUCHER_NUMBER");
            return false;
        }
        extLogger.info("validateRebuildNumberAtUpdate is called.");
        // Stored bill status for this voucher id, or null when the id is not in the map.
        String status = getVoucherStatusMap().get(voucherDyn.getLong("id")) != null ? (String) getVoucherStatusMap().get(voucherDyn.getLong("id")).get("billstatus") : null;
        // A voucher whose stored status is "A", under a rule that numbers only on submit, is
        // always renumbered.
        if ("A".equals(status) && VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
            return true;
        }

        // A blank number is always regenerated, whatever the base class would decide.
        if (StringUtils.isBlank(voucherDyn.getString("billno"))) {
            extLogger.warn("Blank number, regenerate=true, voucherId = {}", voucherDyn.getPkValue());
            return true;
        }
        return super.validateRebuildNumberAtUpdate(voucherDyn, billEntityType, codeRuleInfo);
    }

    @Override
    protected List<String> getSkipPropKeysForDirtyCheck() {
        return SKIP_DIRTY_KEYS;
    }

    @Override
    protected boolean isOpenForOnlyNumber(String billNoFldKey, CodeRuleInfo codeRuleInfo, DynamicObject dynamicObject) {
        extLogger.info("isOpenForOnlyNumber is called.");
        return VoucherNumberUtils.isCheckUnique(codeRuleInfo);
    }

    /**
     * Always accepts; repeats are detected through VoucherUniqueBillNo instead.
     */
    @Override
    protected boolean validateUniqueNumber(List<DynamicObject> generateNumberDy) {
        extLogger.info("validateUniqueNumber is called.");
        return true;
    }

    @Override
    protected QFilter[] getQFilterExistsUniqueBillNo(String billNoFldKey, LinkedHashMap<String, DynamicObject> voucherDynMap) {
        // 批量生成单号查询过滤条件, 返回null
        extLogger.info("getQFilterExistsUniqueBillNo is called.");
        // Null because the batch check in checkRepeatDateInDB works from the vouchers themselves.
        return null;
    }

    @Override
    protected QFilter[] getQFilterExistUniqueBillNo(String billNoFldKey, String number, DynamicObject voucherDyn) {

        extLogger.info("getQFilterExistUniqueBillNo is called.");
        // number是要生成的单号，voucherDyn是当前凭证

        // 记录当前校验的凭证 id 和单号，供 uniqueBillno 校验使用
        ((VoucherUniqueBillNo) this.uniqueBillno).currentCheckVoucherId = voucherDyn.getLong("id");
        ((VoucherUniqueBillNo) this.uniqueBillno).currentCheckNumber = number;

        // By now the voucher id and number are stored for checkReatedInDB.
        CodeRuleInfo codeRuleInfo = getCodeRuleInfo(voucherDyn);
        if (VoucherNumberUtils.isCheckUnique(codeRuleInfo)) {
            Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(codeRuleInfo);
            JSONObject groupByInfos = VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems);
            ((VoucherUniqueBillNo) this.uniqueBillno).curremtCheckNumberBasis = groupByInfos;
            // Filter is the voucher's grouping values plus billno equal to the candidate, so a
            // number counts as taken only among vouchers sharing those values.
            QFBuilder qfBuilder = VoucherNumberUtils.transJsonToQFBuilder(groupByInfos);
            qfBuilder.add("billno", "=", number);
            // Under a submit-only rule, only vouchers in status B, C or D count as holding the
            // number.
            if (VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)) {
                qfBuilder.add("billstatus", "in", new Object[]{"B", "C", "D"});
            }
            return qfBuilder.toArray();
        }
        // With uniqueness off, the void filter from QFilterBuilder is returned and the stored
        // basis is left as it was.
        return QFilterBuilder.getVoidFilter().toArray();
    }


    @Override
    public void generateNumber(DynamicObject[] dynamicObjects) {
        extLogger.info("generateNumber is called");
        // 这里来处理 invokedById 的情况
        if (invokedById) {
            super.signResourceFromList();
        }
        super.generateNumber(dynamicObjects);

        VoucherUniqueBillNo voucherUniqueBillNo = (VoucherUniqueBillNo) this.uniqueBillno;
        // 如果最后一单是重号的，那么将其id添加
        if (voucherUniqueBillNo.isLastVoucherRepeat) {
            // The final voucher has no successor to trigger recording in checkReatedInDB, so its
            // last outcome is added here.
            voucherUniqueBillNo.repeatVoucherIds.add(voucherUniqueBillNo.lastCheckVoucherId);
        }

        // Merges the last batch result, then publishes the ids with negatives such as the -1
        // sentinel removed; onReturnOperation removes the key.
        if (CollectionUtils.isNotEmpty(voucherUniqueBillNo.lastBatchRepeatVoucherIds)) {
            voucherUniqueBillNo.repeatVoucherIds.addAll(voucherUniqueBillNo.lastBatchRepeatVoucherIds);
        }


        // 过滤出本次生成单号流程中（即已生成凭证但单号重复的单据id）
        ThreadCache.put("voucherLoopRepeatIds", voucherUniqueBillNo.repeatVoucherIds
                .stream()
                .filter(x -> x >= 0)
                .collect(Collectors.toSet()));

    }



    /**
     * Depends on the validator having filled "voucherInfoMap" first.
     */
    private Map<Long, Map<String, Object>> getVoucherStatusMap() {
        if (this.voucherStatusMap == null) {
            this.voucherStatusMap = (Map<Long, Map<String, Object>>) ThreadCache.get("voucherInfoMap");
        }
        return voucherStatusMap;
    }


    /**
     * Remembers, per grouping basis, numbers already handed out in this operation, so two vouchers
     * in one batch cannot both take a number before either is saved.
     */
    static class UniquenessChecker {
        /**
         * JSONObject is a Map, so bases with equal content share one set.
         */
        private final Map<JSONObject, Set<String>> checkedNumbers;

        /**
         * Cleared in onReturnOperation; while false every lookup returns a fresh empty set.
         */
        private boolean usingCheckedNumbers = true;

        private UniquenessChecker() {
            this.checkedNumbers = new HashMap<>(4);
        }

        /**
         * Groups the vouchers by code rule and status, checks each group against the numbers seen
         * for its getGourpInfo basis, and gathers the ids of repeated vouchers from every group.
         */
        private Set<Long> getRepeatedVoucherIds(Collection<DynamicObject> vouchers, String status) {
            return VoucherNumberUtils.groupByCodeRule(vouchers, status).entrySet().stream()
                    .flatMap(entry -> VoucherNumberUtils.collectUsedNumbersAndCheckUnique(
                            entry.getKey(), entry.getValue(), getCheckedNumbersOnBasis(entry.getKey().getGourpInfo())).stream())
                    .map(v -> v.getLong("id"))
                    .collect(Collectors.toSet());
        }

        private boolean isRepeat(QFilter[] filters, JSONObject basis, String number) {
            // Without a number or a basis the memory is skipped and only the database filter
            // decides.
            if (StringUtils.isNotBlank(number) && basis != null) {
                Set<String> checkedNumbersOnBasis = getCheckedNumbersOnBasis(basis);
                // Example: vouchers 1 and 2 share a basis and both propose "0007"; 1 records
                // "0007", so 2 is a repeat without a query.
                if (checkedNumbersOnBasis.contains(number)) {
                    return true;
                }
                // Recorded before the database query, even if the query then finds the number
                // taken.
                checkedNumbersOnBasis.add(number);
            }
            return VoucherQueryUtils.exists(filters);
        }

        private Set<String> getCheckedNumbersOnBasis(JSONObject basis) {
            if (usingCheckedNumbers) {
                return checkedNumbers.computeIfAbsent(basis, k -> new HashSet<>(8));
            }
            // Throwaway set, so additions are not kept.
            return new HashSet<>(8);
        }
    }
}
