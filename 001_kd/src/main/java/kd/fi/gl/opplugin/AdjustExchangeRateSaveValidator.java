/*
 * Validates adjust-exchange-rate schemes of entity "gl_adjustexchangerate" when they are saved,
 * adding error messages to the validate result. validate first builds two per-entity caches: a
 * Guava table of leaf account id → assist type id → value set, and the set of currency ids from
 * the locentry rows. It then compares every pair of schemes in the batch. After that it runs the
 * per-scheme checks, but only for schemes that pass the completeness check. Duplicate detection
 * against stored schemes and within the batch both use checkRepetitiveOnAcctAndAssistValue, where
 * the column key -1 marks an account saved without dimension rows. An extension plugin can switch
 * that comparison off.
 */
package kd.fi.gl.opplugin;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;
import kd.fi.gl.finalprocess.info.scheme.AdjustExchangeRateScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntry;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.TipsUtils;
import kd.sdk.fi.gl.extpoint.adjust.IPeriodEndAllowDulpicate;

/**
 * description: 保存校验
 *
 */
public class AdjustExchangeRateSaveValidator extends AbstractValidator {

    /**
     * 各方案的构建结果缓存，避免重复构建
     * @key     方案
     * @value   当前实体构建的账户维度三元结构表格
     */
    private Map<ExtendedDataEntity, Table<Long, Long, Set<String>>> buildResultCache;

    /**
     * 方案单据上币种缓存
     */
    private Map<ExtendedDataEntity, Set<Long>> currencyCacheOnEntity;

    /**
     * Calls super first and then binds this validator to the adjust-exchange-rate entity key.
     */
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey("gl_adjustexchangerate");
    }

    /**
     * Every message built here uses the fixed code "Error001" and the caller's error level, and is
     * appended straight to the shared validate result.
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        ValidationErrorInfo operateInfo = new ValidationErrorInfo("", dataEntity, "Error001", title, content, errorLevel);
        getValidateResult().addErrorInfo(operateInfo);
    }

    /**
     * Casts to String, so any non-null value that is not a String throws ClassCastException
     * instead of returning false.
     */
    public boolean isEmpty(Object value) {
        return (value == null) || "".equals(((String) value).trim());
    }
    public boolean isZero(long value){
        return value == 0;
    }
    /**
     * Step order matters: buildAndCacheAllEntities must run first, because the pairwise check and
     * buildAccountAssgrpKeyMap(ExtendedDataEntity) read buildResultCache, which is still null
     * before that call.
     */
    @Override
    public void validate() {
        this.buildAndCacheAllEntities();
        // 一次性校验多笔方案相互的约束关系
        this.checkRepetitiveBetweenEntities();
        // 一次性校验该实体下所有方案的完整性
        for(ExtendedDataEntity entity : dataEntities) {
            // The pairwise check above has already run for every entity, incomplete ones included;
            // this only skips the per-scheme checks that assume the entry rows are filled in.
            if (!this.checkSchemeCompleteness(entity)) {
                // 当前方案不完整，跳过后续校验
                continue;
            }
            // 校验预算方面
            this.checkOpenBudget(entity);
            // 判断是否存在调汇方案重复
            this.checkAdjustExchangeRateIsRepeat(entity);
            // 校验 指定日期 调汇
            this.validateAssignedDate(entity);
            // 校验公共维度
            this.checkComAssistValue(entity);
            // 校验是否允许修改自动冲销参数
            this.checkAutoAgainstValue(entity);
        }
    }

    /**
     * Every error message routed through this override gets a full stop appended by
     * TipsUtils.safeSuffix, using the punctuation for the current language.
     */
    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, TipsUtils.safeSuffix(content, MultiLangPunc.fullStop()));
    }

    /**
     *  校验科目是否存在预算方面问题
     */
    private void checkOpenBudget(ExtendedDataEntity entity) {
        //判断方案是否包含预算类科目，且方案所启用的账簿未使用预算会计功能，不允许使用预算科目
        DynamicObject dataEntity = entity.getDataEntity();
        // Wraps the bill to read its account book and account table; the check below runs only
        // when the book has budget accounting switched off.
        AdjustExchangeRateScheme scheme = new AdjustExchangeRateScheme(dataEntity);
        AccountBookInfo bookInfo = scheme.getAccountBookInfo();
        if (!bookInfo.isBudget()) {
            // Asks AccountUtils for account type ids of this account table with the budget flag
            // false; the message treats membership of the P/L account's type as use of a budget
            // account.
            Set<Long> accTypeId = AccountUtils.getAccTypeId(scheme.getAccountTableId(), bookInfo.isBudget());
            // Assumes placcountid and its accounttype are filled in; the type id is compared
            // against the set from the line above.
            long plAccId = scheme.getDataEntity().getDynamicObject("placcountid")
                    .getDynamicObject("accounttype").getLong("id");
            if(accTypeId.contains(plAccId)) {
                addMessage(entity, String.format(ResManager.loadKDString("调汇方案 “%1$s”的账簿已关闭预算会计功能，该方案不允许使用预算会计科目。",
                        "AdjustExchangeRateSaveValidator_8", "fi-gl-opplugin", new Object[0]),entity.getBillNo()));
            }
        }
    }

    /**
     * 校验满足当前调汇方案完整性的各方案之间的约束关系
     */
    private void checkRepetitiveBetweenEntities() {
        // Compares each unordered pair once; for example, 3 entities give the pairs (0,1), (0,2)
        // and (1,2). Both currency overlap and account/dimension overlap are required before a
        // message is added.
        for (int i = 0; i < dataEntities.length; i++) {
            for (int j = i + 1; j < dataEntities.length; j++) {
                if (checkRepetitiveOnCurrency(dataEntities[i], dataEntities[j]) &&
                        checkRepetitiveOnAcctAndAssistValue(buildResultCache.get(dataEntities[i]),
                                buildResultCache.get(dataEntities[j]))) {
                    // The message is attached to the later entity j, with j's bill number as the
                    // current scheme and i's as the one it repeats.
                    addRepetitiveMsg(dataEntities[j], dataEntities[i].getBillNo(), dataEntities[j].getBillNo());
                }
            }
        }
    }

    /**
     * 判断两个实体方案之间的币种是否重复
     * @param entityCur 当前方案
     * @param entityToCheck 待校验方案
     * @return 是否存在相同币种
     */
    private boolean checkRepetitiveOnCurrency(ExtendedDataEntity entityCur, ExtendedDataEntity entityToCheck) {
        // Both sets come from buildAndCacheAllEntities; an entity with no locentry rows has an
        // empty set and therefore never overlaps with another.
        Set<Long> curCurrencySet = currencyCacheOnEntity.get(entityCur);
        Set<Long> currencySetToCheck = currencyCacheOnEntity.get(entityToCheck);
        // True as soon as one currency id of the first set is also in the second; for example,
        // {1,2} and {2,5} overlap on 2.
        return curCurrencySet.stream().anyMatch(currencySetToCheck::contains);
    }

    /**
     * 构建并缓存相关实体的调汇三元结构
     */
    private void buildAndCacheAllEntities() {
        // Both maps are rebuilt on every validate call and sized to the batch, so results never
        // carry over between calls.
        buildResultCache = new HashMap<>(dataEntities.length);
        currencyCacheOnEntity = new HashMap<>(dataEntities.length);
        for(ExtendedDataEntity entity : dataEntities) {
            DynamicObject schemeDyo = entity.getDataEntity();
            // Calls the DynamicObject overload directly, which runs queries for leaf accounts;
            // later lookups reuse this result through the ExtendedDataEntity overload.
            buildResultCache.put(entity, buildAccountAssgrpKeyMap(schemeDyo));
            // 同时需要缓存币种值
            Set<Long> currencySet = entity.getDataEntity().getDynamicObjectCollection("locentry")
                    .stream().map(currencyRow -> currencyRow.getLong("loccurrency_id"))
                    .collect(Collectors.toSet());
            // Collecting into a set drops duplicate currency rows, so a repeated currency counts
            // once in the overlap test.
            currencyCacheOnEntity.put(entity, currencySet);
        }
    }

    /**
     * 校验调汇方案的完整性
     */
    private boolean checkSchemeCompleteness(ExtendedDataEntity entity) {
        // Each check returns false on its first failure, so an incomplete scheme gets at most one
        // completeness error.
        String setcuruencygroup = (String) entity.getValue("setcuruencygroup");
        String adjustStyle = (String) entity.getValue("adjuststyle");
        // Value "2" means the currencies are specified explicitly; for other values the locentry
        // rows are not inspected at all.
        if ("2".equals(setcuruencygroup)) {
            DynamicObjectCollection locEntry = (DynamicObjectCollection) entity.getValue("locentry");
            if (locEntry.size() == 0) {
                //请设置调汇币种！
                addErrorMessage(entity, ResManager.loadKDString("调汇币种未设置，方案保存失败。", "AdjustExchangeRateSaveValidator_0",  "fi-gl-opplugin", new Object[0]));
                return false;
            } else {
                for (DynamicObject dynamicObject : locEntry) {
                    if (StringUtils.isEmpty(dynamicObject.get("loccurrency"))) {
                        //请设置币种！
                        addErrorMessage(entity, ResManager.loadKDString("本位币存在币种为空的记录，方案保存失败。", "AdjustExchangeRateSaveValidator_1", "fi-gl-opplugin", new Object[0]));
                        return false;
                    }
                    // 检验汇率字段不可小于等于0
                    if ("2".equals(adjustStyle)
                            && dynamicObject.getBigDecimal("rate").compareTo(BigDecimal.ZERO) <= 0) {
                        //调汇方式为按指定汇率时，汇率字段的值需大于零
                        addErrorMessage(entity, ResManager.loadKDString("调汇方式为按指定汇率时，汇率字段的值需大于零", "AdjustExchangeRateSaveValidator_6", "fi-gl-opplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        String setaccountgroup = (String) entity.getValue("setaccountgroup");
        // Value "2" means the accounts are specified explicitly, which then requires at least one
        // accountentry row.
        if ("2".equals(setaccountgroup)) {
            DynamicObjectCollection aeAccCol = (DynamicObjectCollection) entity.getValue("accountentry");
            if (aeAccCol == null || aeAccCol.size() == 0) {
                //请设置科目！
                addErrorMessage(entity, ResManager.loadKDString("请选择指定的科目。", "AdjustExchangeRateSaveValidator_2", "fi-gl-opplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 检验指定日期调汇数据
     */
    private void validateAssignedDate(ExtendedDataEntity entity) {
        // Assumes adjuststyle is non-null, because equals is called on it below.
        String adjustStyle = (String) entity.getValue("adjuststyle");
        String monthAt = (String) entity.getValue("ratemonthbtngrp");
        String dayAt = (String) entity.getValue("date");
        // Style "3" needs both the month option and the date; unlike the completeness check, both
        // messages can be added for one scheme.
        if (adjustStyle.equals("3")) {
            if (monthAt == null || StringUtils.isEmpty(monthAt)) {
                //请选择月份！
                addErrorMessage(entity, ResManager.loadKDString("请选择调汇方式选项，并指定期间。", "AdjustExchangeRateSaveValidator_3",
                        "fi-gl-opplugin", new Object[0]));

            }
            if (dayAt == null || StringUtils.isEmpty(dayAt)) {
                //请选择天数！
                addErrorMessage(entity, ResManager.loadKDString("请选择调汇方式选项，并指定日期。", "AdjustExchangeRateSaveValidator_4",
                        "fi-gl-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 检验调汇方案是否与历史调汇方案的组织、账簿类型、币种、科目重复
     * 指定科目时，还需要检验该方案的维度值是否与历史方案重复。
     */
    private void checkAdjustExchangeRateIsRepeat(ExtendedDataEntity entity) {
        // The filter is built up in stages: exclude the scheme itself, then require the same org
        // and book type, then optionally require overlapping currencies.
        DynamicObject dataEntity = entity.getDataEntity();
        AdjustExchangeRateScheme scheme = new AdjustExchangeRateScheme(dataEntity);
        // 获取当前帐簿的组织id
        long orgId = scheme.getOrgId();
        // 获取当前方案的账簿类型id
        long bookTypeId = scheme.getAccountBookInfo().getBookTypeId();
        //检验账簿、币种、科目
        QFBuilder filters = new QFBuilder();
        // A bill loaded from the database would otherwise match its own stored row and always be
        // reported as a duplicate of itself.
        if (entity.getDataEntity().getDataEntityState().getFromDatabase()) {
            // 对于数据库修改的状态增加排除本身的过滤条件
            filters.add(AdjustExchangeRateConstant.Entity_ID.getFilter("!=", entity.getBillPkId()));
        }
        // 组织、账簿类型相同
        filters.add(AdjustExchangeRateConstant.Entity_Org.getFilter("gl_adjustexchangerate", "=", orgId))
                .and(AdjustExchangeRateConstant.Entity_AccountBookType.getFilter("gl_adjustexchangerate", "=", bookTypeId));
        // 币种存在交集 | 调汇币种选全部币种
        String setcuruencygroup = dataEntity.getString(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.key);
        // With explicit currencies, a stored scheme conflicts if it covers all currencies (type
        // not "2") or lists at least one of these currencies. Without explicit currencies, no
        // currency filter is added, so every scheme with the same org and book type is a
        // candidate.
        if ("2".equals(setcuruencygroup)){
            // Turns each currency row's primary key into a long; the third argument of collect
            // only merges partial sets in parallel streams.
            Set<Long> currencySet = new DynamicEntry(dataEntity, AdjustExchangeRateConstant.Entity_AdjustCurrency)
                    .getEntryPropSet(AdjustExchangeRateConstant.Entity_AdjustCurrency)
                    .stream()
                    .mapToLong(currencyDyo -> (long) ((DynamicObject)currencyDyo).getPkValue())
                    .collect(HashSet::new ,Set::add,(set1,set2) -> set2.addAll(set1));
            filters.add(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.getFilter("!=", "2")
                            .or(AdjustExchangeRateConstant.Entity_AdjustCurrencyType.getFilter("=", "2")
                                    .and(AdjustExchangeRateConstant.Entity_AdjustCurrency.getFilter("in", currencySet))));
        }
        // 指定科目时，还需要检验该方案的维度值是否与历史方案重复。
        String setaccountgroup = dataEntity.getString(AdjustExchangeRateConstant.Entity_AdjustAccountType.key);
        // Only the branch without explicit accounts fills this set; the explicit-account branch
        // reports each duplicate at once.
        Set<String> repetitiveSchemeNumSet = new HashSet<>(8);
        if ("2".equals(setaccountgroup)) {
            // Reuses the cached table when this entity is part of the batch and builds it only on
            // a cache miss.
            Table<Long,Long, Set<String>> curAccountAssgrpKeyMap = buildAccountAssgrpKeyMap(entity);
            // 在查询出所有币种有交集的方案之后，依次构建两两之间的校重关系
            // 例如：方案一：AB维度 的时候,会出现账户一致,维度项可能在一方全选的时候,一方为具体值的时候也需要算重复。对于为区分是科目全选还是维度全选，建立同一映射关系
            Collection<DynamicObject> repetitiveSchemesOnCurrency =
                    BusinessDataServiceHelper.loadFromCache("gl_adjustexchangerate",
                    PropertyKey.getSelectPropertyFields(
                    AdjustExchangeRateConstant.Entity_Org,
                    AdjustExchangeRateConstant.Entity_AccountBookType,
                    AdjustExchangeRateConstant.Entity_BillNo,
                    AdjustExchangeRateConstant.Entry_AdjustAccount,
                    AdjustExchangeRateConstant.ENTITY_PL_ACCOUNT,
                    AdjustExchangeRateConstant.Entity_BaseDataAssgrpValue,
                    AdjustExchangeRateConstant.Entity_AssgrpType,
                    AdjustExchangeRateConstant.Entity_HomeMadeValue
            ), filters.toArray()).values();
            // 取用当前方案的入账科目
            long[] compareIds = new long[2];
            // Slot 0 holds the current P/L account; slot 1 is overwritten for each stored scheme
            // that has an empty table.
            compareIds[0] = scheme.getDataEntity().getDynamicObject("placcountid").getLong("id");
            for (DynamicObject dyo : repetitiveSchemesOnCurrency) {
                String schemeNum = dyo.getString("billno");
                // Builds the stored scheme's table from the fields loaded above; each call also
                // queries the book's account table for leaf accounts.
                Table<Long, Long, Set<String>> repetitiveMap = buildAccountAssgrpKeyMap(dyo);
                // A stored scheme with no account rows yields an empty table. It is then a
                // duplicate when both P/L accounts are on the same side of the budget type. For
                // example, one budget and one non-budget account give two distinct booleans, so no
                // message. If both ids are the same, the query returns one row, the count is 1,
                // and a message is added.
                if(repetitiveMap.isEmpty()){
                    // 方案二 时 维度为全选的时, 直接校验方案二和方案一预算类型是否统一,统一则重复
                    compareIds[1] = dyo.getDynamicObject("placcountid").getLong("id");
                    // 获取待校验的科目集合
                    DynamicObjectCollection query = QueryServiceHelper.query("bd_accountview",
                            "accounttype.accounttype",
                            new QFilter("id", "in", compareIds).toArray());
                    if(query.stream()
                            .map(dyn -> AccountType.isBudGetType(dyn.getString("accounttype.accounttype")))
                            .collect(Collectors.toList()).stream().distinct().count() == 1){
                        this.addRepetitiveMsg(entity, schemeNum, entity.getBillNo());
                    }
                }
                // With an empty stored table this comparison returns false when the current table
                // has cells, so the branch above is the only path that reports such a scheme.
                if (checkRepetitiveOnAcctAndAssistValue(curAccountAssgrpKeyMap, repetitiveMap)) {
                    this.addRepetitiveMsg(entity, schemeNum, entity.getBillNo());
                }
            }
        } else {
            // Without explicit accounts, only the P/L accounts are compared: a candidate repeats
            // when both accounts have the same budget classification.
            DynamicObjectCollection repetitiveSchemeDyo
                    = QueryServiceHelper.query("gl_adjustexchangerate",
                    "billno,placcountid", filters.toArray());
            // 校验预算维度相同
            DynamicObject curSchemeAcc = QueryServiceHelper.queryOne("bd_accountview",
                    "accounttype.accounttype", new QFilter("id", "=",
                            scheme.getDataEntity().getDynamicObject("placcountid").getPkValue())
                            .toArray());
            String plAccType = curSchemeAcc.getString("accounttype.accounttype");
            // Runs one account query per candidate scheme to read its account type.
            for(DynamicObject dynamicObject : repetitiveSchemeDyo) {
                DynamicObject accountDyn = QueryServiceHelper.queryOne("bd_accountview",
                        "accounttype.accounttype", new QFilter("id", "=",
                                dynamicObject.getLong("placcountid"))
                                .toArray());
                String accType = accountDyn.getString("accounttype.accounttype");
                if(AccountType.isBudGetType(plAccType) == AccountType.isBudGetType(accType)) {
                    repetitiveSchemeNumSet.add(dynamicObject.getString("billno"));
                }
            }
        }
        // All candidate bill numbers found by the query branch are reported in one message, joined
        // with ", ", for example "A, B".
        if (!repetitiveSchemeNumSet.isEmpty()) {
            String numberJoinStr = String.join(", ", repetitiveSchemeNumSet);
            this.addRepetitiveMsg(entity, numberJoinStr, entity.getBillNo());
        }
    }

    /**
     * 给重复方案添加错误信息
     * @param repetitiveEntity 重复方案
     * @param repetitiveBillNo 造成重复的方案
     * @param curBillNo 当前方案
     */
    private void addRepetitiveMsg(ExtendedDataEntity repetitiveEntity, String repetitiveBillNo, String curBillNo) {
        // Arguments are swapped into the template so that %1$s is the current bill and %2$s is the
        // repeated one.
        this.addMessage(repetitiveEntity, String.format(ResManager.loadKDString("当前调汇方案 \"%1$s\" 的调汇科目、维度和币种组合与历史方案\"%2$s\"重复。",
                "AdjustExchangeRateSaveValidator_5",
                "fi-gl-opplugin", new Object[0]), curBillNo, repetitiveBillNo));
    }

    /**
     * Returns false at once if any registered plugin allows duplicates on the same dimension
     * values, so no duplicate is ever reported while such a plugin is active.
     */
    private boolean checkRepetitiveOnAcctAndAssistValue(Table<Long, Long, Set<String>> curBuildResult, Table<Long, Long, Set<String>> buildResultToCheck) {
        // 调用开放插件接口，支持用户自定义
        PluginProxy<IPeriodEndAllowDulpicate> pluginProxy = PluginProxy.create(IPeriodEndAllowDulpicate.class,
                "kd.sdk.fi.gl.extpoint.adjust.IPeriodEndAllowDulpicate.allowDulpicateSameDimensionValue");
        List<IPeriodEndAllowDulpicate> plugins = pluginProxy.getPlugins();
        for (IPeriodEndAllowDulpicate plugin : plugins) {
            if (plugin.allowDulpicateSameDimensionValue()) {
                return false;
            }
        }
        // 校验逻辑为对于第一个Table中的全集中的某一个key值，要是该key值没有任何维度值，则在第二个Table中也应该没有全集中没有任何维度值的key
        // 从第二个Table上取出相同的key值，要是存在维度值不同的情况，则返回不重复
        Map<Long,Boolean> account2isRepeat = new HashMap<>(16);
        // Iterates the current table's cells; an empty current table skips the loop and returns
        // false.
        for(Table.Cell<Long,Long, Set<String>> entry : curBuildResult.cellSet()) {
            Long accountId = entry.getRowKey();
            Long assType = entry.getColumnKey();
            Set<String> curValueSet = entry.getValue();
            // An empty table on the other side never counts as a duplicate here; that case is
            // handled by the caller's budget-type comparison.
            if(buildResultToCheck.isEmpty()){
                // 方案二为空的时候, 说明不重复
                return false;
            }
            // The other scheme has this account with no dimension rows, meaning all values; that
            // overlaps any current setting, so the method returns true at once.
            if(buildResultToCheck.get(accountId,-1L) != null){
                return true;
            }else if(!buildResultToCheck.containsRow(accountId)){
                // 对面的表格都没有当前的key，直接跳过判断，不重复
                continue;
            }
            // May be null when the other scheme has this account but not this assist type.
            Set<String> othValueSet = buildResultToCheck.get(accountId,assType);
            // 校验维度值是否相同
            account2isRepeat.putIfAbsent(accountId, Boolean.TRUE);
            // Each account starts as duplicate and can only be flipped to false, so one differing
            // dimension type clears it for good. A current cell with type -1 leaves it true.
            // Example: type 7 {"1","2"} against {"3"} is disjoint and gives false; against
            // {"2","3"} it stays true. An empty value set on either side also leaves it true.
            if(account2isRepeat.get(accountId) && assType != -1L) {
                if(othValueSet == null){
                    // 如果对面没有维度类型，则不重复
                    account2isRepeat.put(accountId, Boolean.FALSE);
                }else if (!othValueSet.isEmpty() && !curValueSet.isEmpty()) {
                    // 当两方的维度都有值的时候，是否包含相同的维度值
                    if (othValueSet.stream().noneMatch(curValueSet::contains)) {
                        // 不存在共同的维度值，说明不重复
                        account2isRepeat.put(accountId, Boolean.FALSE);
                    }
                }
            }
        }
        // The schemes repeat when at least one shared account still has every compared dimension
        // overlapping.
        return account2isRepeat.containsValue(Boolean.TRUE);
    }

    /**
     * 构建调汇账户维度的键值对缓存表
     * @param entity    待构建实体
     * @return          唯一的一个构建表格结构
     */
    private Table<Long,Long, Set<String>> buildAccountAssgrpKeyMap(ExtendedDataEntity entity) {
        // Falls back to building from the bill when the entity is not in the cache.
        Table<Long,Long, Set<String>> cacheRes = buildResultCache.get(entity);
        return cacheRes != null ? cacheRes : buildAccountAssgrpKeyMap(entity.getDataEntity());
    }

    /**
     * 根据方案构建 账户-维度 三元结构映射表
     * @param dataEntity    存在账户分录 / 维度分录的单据实体
     * @return 账户 - 维度类型 - 维度值集合 的映射表
     */
    private Table<Long,Long, Set<String>> buildAccountAssgrpKeyMap(DynamicObject dataEntity) {
        // Rows are leaf account ids, columns are assist type ids (or -1 when there are no
        // dimension rows), and values are value ids or texts as strings.
        Table<Long,Long, Set<String>> acctAssgrpTable = HashBasedTable.create();
        DynamicEntry entry = new DynamicEntry(dataEntity,
                AdjustExchangeRateConstant.Entry_AdjustAccount,
                AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp);
        // 外循环 - 账户集合  内部判断 - 维度集合 - 维度值集合
        Map<Long, Set<Long>> acctIdToLeafAcctIdMap = getLeafAcctId(dataEntity);
        entry.getRowList().forEach(row ->{
            // 账户预处理  仅需要处理分录账户的主要Id
            Long accountIDPrefix = row.getInnerLong(AdjustExchangeRateConstant.Entry_AdjustAccount,
                                AdjustExchangeRateConstant.Entity_MasterID);
            // 账户预处理，将当前的账户的上级账户转换为明细账户
            // 根据单据中最底层的科目，查询出最底层的所有明细科目
            DynamicObjectCollection assgrpEntryCol = row.getDynamicObjectCollection(AdjustExchangeRateConstant.Entity_Entry_AdjustAssgrp);
            // The lookup uses the row's master id; when it is absent, that master id itself is the
            // only account, so non-expanded accounts still get table entries.
            Set<Long> leafAcctIdSet = acctIdToLeafAcctIdMap
                    .getOrDefault(accountIDPrefix, new HashSet<>(Collections.singletonList(accountIDPrefix)));
            for(Long accountId : leafAcctIdSet) {
                // The -1 column with an empty set is the marker that
                // checkRepetitiveOnAcctAndAssistValue reads as "no dimension restriction".
                if(assgrpEntryCol.isEmpty()){
                    // 维度分录为空的时候，需要一个空集合
                    acctAssgrpTable.put(accountId, -1L, Collections.emptySet());
                }else {
                    // 维度预处理，将当前维度类型所有维度值都复杂行改成集合值
                    assgrpEntryCol.forEach(assgrpRow -> {
                        String assgrpValueType = assgrpRow.getString("fieldname.valuetype");
                        Set<String> assgrpValueSet = new HashSet<>(4);
                        // Text-type values ("3") are split on ";", so "a;b" becomes {"a","b"};
                        // other types store base-data ids as strings so both kinds compare alike.
                        if ("3".equals(assgrpValueType)) {
                            assgrpValueSet.addAll(Arrays.asList(
                                    assgrpRow.getString("txtval").split(";")
                            ));
                        } else{
                            assgrpRow.getDynamicObjectCollection("value")
                                    .stream()
                                    .map(baseDataAssgrpValue -> baseDataAssgrpValue.getLong("fbasedataid_id"))
                                    .forEach(value -> assgrpValueSet.add(value.toString()));
                        }
                        Long assgrpType = assgrpRow.getLong("fieldname.id");
                        // Table.put replaces an existing value, so when two dimension rows share
                        // an assist type for one account, the later row wins.
                        acctAssgrpTable.put(accountId, assgrpType, assgrpValueSet);
                    });
                }
            }
        });
        return acctAssgrpTable;
    }

    /**
     * 校验单据的公共维度值是否存在非明细值
     * @param dataEntity 调汇方案单据
     */
    private void checkComAssistValue(ExtendedDataEntity dataEntity){
        // The leaf test itself is done by FinalProcessUtil; here it only decides whether to add
        // the error.
        boolean exists = FinalProcessUtil.isComAssistExistsNoLeaf(dataEntity);
        if (exists){
            // 公共维度值必须为明细值
            addErrorMessage(dataEntity, ResManager.loadKDString("公共维度值必须为明细值。",
                    "AdjustExchangeRateSaveValidator_7",
                    "fi-gl-opplugin", new Object[0]));
        }
    }

    /**
     * 获取账户
     * @param dataEntity 调汇方案单据
     * @return  明细账户集合
     */
    private Map<Long, Set<Long>> getLeafAcctId(DynamicObject dataEntity){
        // 调汇方案中配置的账户
        Set<Long> accountIdSet = new HashSet<>(8);
        // Collects the ids of the configured accounts, which may include non-leaf accounts, as
        // input for expansion to leaf accounts.
        dataEntity.getDynamicObjectCollection("accountentry")
                .forEach(dyn -> accountIdSet.add(dyn.getLong("accountid.id")));
        // 获取组织
        long orgId = dataEntity.getLong("org.id");
        // Reads the account table of the book that matches the bill's org and book type; only the
        // first row is used.
        DataSet accountBook = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_accountbook",
                "accounttable.id",
                new QFilter[]{
                new QFilter("org", "=", orgId),
                        new QFilter("bookstype", "=",
                                dataEntity.getLong("bookstype.id"))
        }, null);
        // Stays 0 when no matching book exists, and that 0 is passed on unchanged to the leaf
        // lookup.
        long accountTableId = 0;
        if (accountBook.hasNext()) {
            accountTableId = accountBook.next().getLong("accounttable.id");
        }
        // Limits the leaf expansion to accounts with foreign-currency accounting enabled
        // (ischangecurrency "1").
        List<QFilter> filterList = new ArrayList<>(8);
        // 获取所有外币核算的科目(包括非末级)
        filterList.add(new QFilter("ischangecurrency", "=", "1"));
        // 通过上述账户得到最底层级的账户
        return AccountUtils.getLeafAcctIdById(orgId, accountTableId,accountIdSet, filterList);
    }


    /**
     * 校验是否允许修改自动冲销参数
     */
    private void checkAutoAgainstValue(ExtendedDataEntity dataEntity) {
        // 当前调汇方案单据
        DynamicObject adjustExchangeRateDyn = dataEntity.getDataEntity();
        // 获取方案所属账簿组织及账簿类型
        long orgId = (long) adjustExchangeRateDyn.get("org.id");
        long bookTypeId = (long) adjustExchangeRateDyn.get("bookstype_id");
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // The auto-against setting is compared only when vouchers of this scheme exist from the
        // current period on; otherwise any change is allowed.
        if(FinalProcessUtil.isExistVchAfterCurPeriod((Long) dataEntity.getBillPkId(),accountBookInfo.getCurPeriodId())) {
            if(isChangedAutoAgainst(adjustExchangeRateDyn)) {
                // 禁止修改“下期自动冲销配置”参数。
                addErrorMessage(dataEntity,ResManager.loadKDString("当期或未来期间已生成调汇凭证，禁止修改“下期自动冲销配置”参数。",
                        "AdjustExchangeRateSaveValidator_9",
                        "fi-gl-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断“下期自动冲销配置”参数是否修改
     */
    private boolean isChangedAutoAgainst(DynamicObject adjustExchangeRateDyn) {
        // Id 0 means the scheme has no stored row yet, so there is nothing to compare against and
        // the result is false.
        long id = adjustExchangeRateDyn.getLong("id");
        if(id != 0){
            DynamicObject oldAdjustExchangeRateDyn = QueryServiceHelper.queryOne("gl_adjustexchangerate", "autoagainsttype",
                    new QFilter[]{new QFilter("id", "=",id)});
            // A missing stored row also counts as unchanged; otherwise the current value is
            // compared with the stored value by string equality.
            if (Objects.nonNull(oldAdjustExchangeRateDyn)) {
                return !adjustExchangeRateDyn.getString("autoagainsttype").equals(oldAdjustExchangeRateDyn.getString("autoagainsttype"));
            }
        }
        return false;
    }
}
