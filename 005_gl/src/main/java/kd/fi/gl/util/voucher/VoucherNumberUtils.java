/*
 * Finds vouchers whose bill number is already taken, either earlier in the same batch or by a
 * stored voucher, within the scope set by the organization's coding rule. Vouchers are grouped by
 * the rule that applies to them and by the values of the rule's sort-item fields, which always
 * include organization, book type and period. Each group is checked in memory first, then by one
 * database query filtered on those values and the candidate numbers. Rules are looked up per
 * organization and status, checked for a supported enable condition, and cached with their parsed
 * conditions in the per-thread ThreadCache.
 */
package kd.fi.gl.util.voucher;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.opplugin.pagecache.BillNoChangeCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QFBuilder;

public class VoucherNumberUtils {
    /**
     * Only the number and id are read back; the id is needed to ignore stored rows that are the
     * vouchers under check themselves.
     */
    private static final String SELECT_FIELDS = String.join(",", "billno", "id");
    /**
     * Consulted by maybeRepeat to learn whether the operation flagged a number change for a given
     * voucher.
     */
    private static final BillNoChangeCache changeCache = new BillNoChangeCache("AbstractCodeRule");
    // 分组时固定使用的维度：组织、账簿类型、期间
    private static final Set<String> FIXED_SORT_ITEMS = ImmutableSet.of("org.id", "booktype.id", "period.id");

    /**
     * @deprecated 忽略基于启用条件的编码规则的查重功能
     */
    @Deprecated
    public static Set<Long> checkRepeatNos(Collection<DynamicObject> vouchers) {
        // Each voucher is grouped under its organization's prioritized rule whatever its status,
        // and the deprecated database check always limits stored matches to statuses B, C and D.
        return groupByCodeRuleBasis(vouchers).entrySet().stream()
                .flatMap(entry -> getExistsNumberVouchers(entry.getKey(), entry.getValue()).stream())
                .map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns ids of vouchers whose billno repeats inside their rule group or in the database;
     * status "A" selects only the "A" rule, any other status uses the prioritized lookup.
     */
    public static Set<Long> checkRepeatNos(Collection<DynamicObject> vouchers, String status) {
        return groupByCodeRule(vouchers, status).entrySet().stream()
                .flatMap(entry -> getExistsNumberVouchers(entry.getKey(), entry.getValue()).stream())
                .map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * @deprecated 忽略了启用条件的编码规则的影响，保存和提交的场景会使用同一套编码规则。
     */
    @Deprecated
    public static Map<JSONObject, List<DynamicObject>> groupByCodeRuleBasis(Collection<DynamicObject> vouchers) {
        // The key is just the JSON of sort-item values, so vouchers under different rules but with
        // equal values land in one group.
        return vouchers.stream().collect(Collectors.groupingBy(voucherDyn -> {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfoWithPriority(voucherDyn.getLong("org.id"));
            Set<String> enhancedSortItems = getEnhancedSortItems(codeRuleInfo);
            return getGroupByInfos(voucherDyn, enhancedSortItems);
        }));
    }

    public static Map<CodeRuleGroupKey, List<DynamicObject>> groupByCodeRule(Collection<DynamicObject> vouchers,
            String status) {
        // Vouchers share a group only when their rule ids and sort-item value maps are equal (see
        // CodeRuleGroupKey.equals); vouchers with no rule all share a null rule id.
        return vouchers
                .stream().collect(Collectors.groupingBy(voucherDyn -> {
                    CodeRuleInfo codeRuleInfo;
                    // 暂存状态只取暂存的编码规则，其余按优先级取
                    if ("A".equalsIgnoreCase(status)) {
                        codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(Long.valueOf(voucherDyn.getLong("org.id")),
                                status);
                    } else {
                        codeRuleInfo = VoucherNumberUtils.getCodeRuleInfoWithPriority(voucherDyn.getLong("org.id"));
                    }
                    Set<String> enhancedSortItems = VoucherNumberUtils.getEnhancedSortItems(codeRuleInfo);
                    return new CodeRuleGroupKey(codeRuleInfo,
                            VoucherNumberUtils.getGroupByInfos(voucherDyn, enhancedSortItems));
                }));
    }

    /**
     * 优先提交的编码规则，但是按照当前逻辑没有查到时使用暂存的规则，优先级要更低一些
     */
    public static CodeRuleInfo getCodeRuleInfoWithPriority(Long orgId) {
        // Example: if org 100 has a rule for status "B" it wins; otherwise its "A" rule is used;
        // null when neither exists. Each lookup is thread-cached, so repeat calls cost at most one
        // service call per status.
        CodeRuleInfo resultBuf;
        if ((resultBuf = getCodeRuleInfo(orgId, "B")) != null) {
            return resultBuf;
        }
        if ((resultBuf = getCodeRuleInfo(orgId, "A")) != null) {
            return resultBuf;
        }
        return null;
    }

    public static Set<String> getEnhancedSortItems(CodeRuleInfo codeRuleInfo) {
        // A null rule yields an empty set, so getGroupByInfos produces an empty JSON and all such
        // vouchers group together.
        if (codeRuleInfo == null) {
            return new HashSet<>(1);
        }
        // 从编码规则提取携带的排序项的 标准化名字
        Set<String> sortItems = extractSortItemsFromCodeRuleInfo(codeRuleInfo);
        // 核算组织、核算账簿……
        return enhanceSortItems(sortItems);
    }

    private static Set<String> extractSortItemsFromCodeRuleInfo(CodeRuleInfo codeRuleInfo) {
        if (codeRuleInfo == null) {
            return Collections.emptySet();
        }
        // Only entries flagged as sort items and of date-field or item-field type count; each
        // contributes its value attribute, a dotted property path on the voucher.
        return codeRuleInfo.getRuleEntry().stream()
                .filter(entry -> entry.getIsSortItem() && isBizField(entry))
                .map(CodeRuleEntryInfo::getValueAtribute)
                .collect(Collectors.toSet());
    }

    private static Set<String> enhanceSortItems(Set<String> originSortItems) {
        // 计算归组信息，扩充维度
        Set<String> result = new HashSet<>(originSortItems);
        // Paths under these prefixes are removed so the fixed id paths added next stand in for
        // those dimensions instead of keying them twice.
        result.removeIf(attribute -> attribute.startsWith("org.") ||
                attribute.startsWith("booktype.") ||
                attribute.startsWith("peirod."));
        // Example: input {"X", "org.number"} becomes {"X", "org.id", "booktype.id", "period.id"};
        // the three fixed paths are present for every non-null rule.
        result.addAll(FIXED_SORT_ITEMS);
        return result;
    }

    /**
     * 更新场景判断是否需要进行编码规则的查询校验
     */
    public static boolean maybeRepeat(DynamicObject voucherDyn, OperateOption option) {
        // 当前单据适用的编码规则
        CodeRuleInfo codeRuleInfo = getCodeRuleInfoWithPriority(voucherDyn.getLong("org.id"));
        // With no applicable rule nothing constrains the number, so no query is needed.
        if (null == codeRuleInfo) {
            return false;
        }
        // 标记的变更 或者 单号的变更
        if (changeCache.isChange(option, voucherDyn.getPkValue())) {
            // A change recorded for this option and primary key forces the check whatever the
            // status.
            return true;
        }
        // 提交态只能走到这里，不变更就不需要进行DB编码规则查询
        if ("B".equals(voucherDyn.getString("billstatus"))) {
            return false;
        }
        // For other statuses the result is true only when "billno" is among the business-changed
        // properties.
        return StreamSupport.stream(voucherDyn.getDataEntityState().getBizChangedProperties().spliterator(), false)
                .anyMatch(prop -> "billno".equals(prop.getName()));
    }

    /**
     * @param sortItems
     *            编码规则中配置的排序项
     * @return 返回的是一个 json 对象
     */
    public static JSONObject getGroupByInfos(DynamicObject voucher, Set<String> sortItems) {
        // Builds one entry per sort item keyed by its property path; e.g. items
        // {"org.id","period.id"} on a voucher with org 100 and period 7 give
        // {"org.id":100,"period.id":7}. transJsonToQFBuilder later turns this map into equality
        // filters.
        return sortItems.stream().collect(
                Collector.of(JSONObject::new, (jsonObj, item) -> {
                    Object value = voucher.get(item);
                    if (value instanceof OrmLocaleValue) {
                        // Multilingual values are reduced to the current-locale text so they
                        // compare, hash and filter as plain values.
                        value = ((OrmLocaleValue) value).getLocaleValue();
                    }
                    jsonObj.put(item, value);
                }, (jsonObj1, jsonObj2) -> {
                    // The combiner merges partial maps and only runs if the stream is split.
                    jsonObj1.putAll(jsonObj2);
                    return jsonObj1;
                }, Collector.Characteristics.CONCURRENT));
    }

    /**
     * 查询编码规则中涉及的凭证字段
     */
    public static Set<String> getVoucherFieldKeysInCodeRuleInfo(String operateKey, Collection<Long> orgIds) {
        // Null or empty org ids yield an empty set.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(1);
        }
        Set<String> allFieldKeys = new HashSet<>(4);
        // Union over all orgs, each using the rule chosen by operateKey; any org with a rule adds
        // the three fixed id paths.
        orgIds.forEach(x -> allFieldKeys.addAll(getEnhancedSortItems(getCodeRuleInfo(operateKey, x))));
        return allFieldKeys;
    }

    // 保存走暂存 A 的编码规则，其余按优先级取
    public static CodeRuleInfo getCodeRuleInfo(String operateKey, long orgId) {
        // Case-insensitive; only "save" is limited to the "A" rule.
        if ("save".equalsIgnoreCase(operateKey)) {
            return getCodeRuleInfo(Long.valueOf(orgId), "A");
        }
        return getCodeRuleInfoWithPriority(orgId);
    }

    public static void validateVoucherFieldKeysInCodeRule(DynamicObjectType billEntityType,
            Set<String> fieldKeysInCodeRule) {
        // The entity type is required even when there are no keys to validate.
        Objects.requireNonNull(billEntityType);
        if (CollectionUtils.isEmpty(fieldKeysInCodeRule)) {
            return;
        }
        for (String fieldKey : fieldKeysInCodeRule) {
            // Only the first two segments are validated: the voucher property and, for a base-data
            // reference, its sub-property. Example: "org.id" checks "org" on the voucher, then
            // "id" on the referenced type; later segments are not examined.
            String[] props = fieldKey.split("\\.");
            if (props.length > 0) {
                IDataEntityProperty property = billEntityType.getProperty(props[0]);
                if (property == null) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "“凭证”上没有编码为“%1$s”的字段，请前往开发平台检查。",
                                    "VoucherNumberUtils_1",GLApp.instance.commonModule(), props[0]));
                }
                // A dotted path on a property that is not base data passes without checking its
                // second segment.
                if (property instanceof BasedataProp && props.length > 1) {
                    IDataEntityProperty subProperty = ((BasedataProp) property).getComplexType().getProperties().get(props[1]);
                    if (subProperty == null) {
                        throw new KDBizException(
                                ResManager.loadKDString(
                                        "凭证字段“%1$s”的引用属性中没有编码为“%2$s”的属性，请前往开发平台检查。",
                                        "VoucherNumberUtils_2",GLApp.instance.commonModule(),
                                        property.getDisplayName().getLocaleValue(), props[1]));
                    }
                }
            }
        }
    }

    private static boolean isBizField(CodeRuleEntryInfo info) {
        // Only date fields and item fields take their value from the voucher, so only these affect
        // grouping.
        return CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_DATE_FIELD
                || CodeRuleEntryTypeEnum.getEnums(info.getAttributeType()) == CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD;
    }

    @Deprecated
    public static List<DynamicObject> getExistsNumberVouchers(JSONObject groupByJson,
            Collection<DynamicObject> vouchers) {
        // A fresh used-number set means duplicates are found only within this one group.
        return collectUsedNumbersAndCheckUnique(groupByJson, vouchers, new HashSet<>(vouchers.size()));
    }

    public static List<DynamicObject> getExistsNumberVouchers(CodeRuleGroupKey groupKey,
            Collection<DynamicObject> vouchers) {
        return collectUsedNumbersAndCheckUnique(groupKey, vouchers, new HashSet<>(vouchers.size()));
    }

    /**
     * 返回存在过的单据编号单据；存在指存在于当前批次或者库中已存在
     *
     * @deprecated 查重时对于基于启用条件的编码规则未纳入考虑
     */
    @Deprecated
    public static List<DynamicObject> collectUsedNumbersAndCheckUnique(JSONObject groupByJson,
            Collection<DynamicObject> vouchers, Set<String> usedNumbers) {
        // The caller may pass one usedNumbers set across several groups so repeats across groups
        // are caught too; the set is updated in place. Batch repeats come first in the result,
        // database repeats after.
        List<DynamicObject> repeatVouchers = new ArrayList<>(vouchers.size());
        // 存储需要 db 查重的数据
        List<DynamicObject> nonRepeatVouchers = new ArrayList<>(vouchers.size());
        // Example: numbers [N1, N1, N2] with an empty set: the second N1 is a batch repeat; the
        // first N1 and N2 go to the database query.
        for (DynamicObject voucher : vouchers) {
            String number = voucher.getString("billno");

            // 本批次内重复
            if (usedNumbers.contains(number)) {
                repeatVouchers.add(voucher);
                continue;
            }
            // 本批次不存在，则也即不确保 DB 中是否存在
            usedNumbers.add(number);
            nonRepeatVouchers.add(voucher);
        }
        // 校验 db 中是否有重复的
        if (!nonRepeatVouchers.isEmpty()) {
            repeatVouchers.addAll(getRepeatInDBVouchers(groupByJson, nonRepeatVouchers));
        }
        return repeatVouchers;
    }

    /**
     * 返回存在过的单据编号单据；存在指存在于当前批次或者库中已存在
     */
    public static List<DynamicObject> collectUsedNumbersAndCheckUnique(CodeRuleGroupKey groupKey,
            Collection<DynamicObject> vouchers, Set<String> usedNumbers) {
        // 重复的凭证
        List<DynamicObject> repeatVouchers = new ArrayList<>(vouchers.size());
        // 存储需要 db 查重的数据
        List<DynamicObject> nonRepeatVouchers = new ArrayList<>(vouchers.size());
        // Same batch pass as the deprecated overload; only the database step differs, taking the
        // rule into account.
        for (DynamicObject voucher : vouchers) {
            String number = voucher.getString("billno");

            // 本批次内重复
            if (usedNumbers.contains(number)) {
                repeatVouchers.add(voucher);
                continue;
            }
            // 本批次不存在，则也即不确保 DB 中是否存在
            usedNumbers.add(number);
            nonRepeatVouchers.add(voucher);
        }
        // 校验 db 中是否有重复的
        if (!nonRepeatVouchers.isEmpty()) {
            // Only first occurrences are queried, so one voucher per number can come back as a
            // database repeat.
            repeatVouchers.addAll(getRepeatInDBVouchers(groupKey, nonRepeatVouchers));
        }
        return repeatVouchers;
    }

    @Deprecated
    private static List<DynamicObject> getRepeatInDBVouchers(JSONObject basis, Collection<DynamicObject> vouchers) {
        if (vouchers.isEmpty()) {
            return Collections.emptyList();
        }
        // 单据编号的集合
        Set<String> repeatNos = new HashSet<>(vouchers.size());
        // The base filter is one equality per group value, so only stored vouchers in the same
        // organization, book type, period and sort-item values match.
        QFBuilder qfBuilder = transJsonToQFBuilder(basis);
        // 暂存态不参与查询
        qfBuilder.add("billstatus", "in", new Object[] { "B", "C", "D" });
        qfBuilder.add("billno", "in", BDUtil.extractToSet(vouchers, v -> v.getString("billno")));
        // Ids of the vouchers being checked, used below to skip their own stored rows.
        Set<Long> curBatchIds = BDUtil.extractToSet(vouchers, v -> v.getLong("id"));
        try (DataSet dataSet = VoucherQueryUtils.queryDataSet(SELECT_FIELDS, qfBuilder.toArray(), "", -1)) {
            for (Row row : dataSet) {
                // 排除本次批次
                if (!curBatchIds.contains(row.getLong("id"))) {
                    // A stored row carrying one of these ids is the voucher being re-saved, not a
                    // duplicate.
                    repeatNos.add(row.getString("billno"));
                }
            }
        }
        // Every input voucher whose number was found in another stored voucher is returned, in
        // input order.
        return vouchers.stream().filter(v -> repeatNos.contains(v.getString("billno"))).collect(Collectors.toList());
    }

    private static List<DynamicObject> getRepeatInDBVouchers(CodeRuleGroupKey groupKey,
            Collection<DynamicObject> vouchers) {
        if (vouchers.isEmpty()) {
            return Collections.emptyList();
        }
        // 不查重时直接返回
        if (!isCheckUnique(groupKey.getCodeRuleInfo())) {
            // Rules that do not require uniqueness return before any query runs.
            return new ArrayList<>(1);
        }
        // 单据编号的集合
        Set<String> repeatNos = new HashSet<>(vouchers.size());
        QFBuilder qfBuilder = transJsonToQFBuilder(groupKey.getGourpInfo());
        // 仅仅校验提交态时需加此过滤
        if (isOnlyForSubmit(groupKey.getCodeRuleInfo())) {
            // With a rule that applies to all statuses no status filter is added, so stored drafts
            // count as duplicates as well.
            qfBuilder.add("billstatus", "in", new Object[] { "B", "C", "D" });
        }
        qfBuilder.add("billno", "in", BDUtil.extractToSet(vouchers, v -> v.getString("billno")));
        // Ids of the vouchers being checked, used below to skip their own stored rows.
        Set<Long> curBatchIds = BDUtil.extractToSet(vouchers, v -> v.getLong("id"));
        try (DataSet dataSet = VoucherQueryUtils.queryDataSet(SELECT_FIELDS, qfBuilder.toArray(), "", -1)) {
            for (Row row : dataSet) {
                // 排除本次批次
                if (!curBatchIds.contains(row.getLong("id"))) {
                    repeatNos.add(row.getString("billno"));
                }
            }
        }
        return vouchers.stream().filter(v -> repeatNos.contains(v.getString("billno"))).collect(Collectors.toList());
    }

    /**
     * Each key/value becomes "key = value"; e.g. {"org.id":100} gives the filter org.id = 100.
     */
    public static QFBuilder transJsonToQFBuilder(JSONObject groupByJson) {
        return groupByJson.entrySet().stream()
                .collect(Collector.of(QFBuilder::new, (qf, e) -> qf.add(e.getKey(), "=", e.getValue()), (qf1, qf2) -> {
                    qf1.add(qf2.toList());
                    return qf1;
                }, Collector.Characteristics.CONCURRENT));
    }

    public static CodeRuleInfo getCodeRuleInfo(Long orgId, String voucherStatus) {
            // Cached per org and status for the thread; on a miss the service picks the rule for a
            // template voucher that carries only that org and status.
            CodeRuleInfo result = ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleFindKey(orgId, voucherStatus),
                            () -> CodeRuleServiceHelper.getCodeRule("gl_voucher",
                                            createInterimVoucherDyn(orgId, voucherStatus), orgId.toString()));
            if (result != null) {
                    // Every non-null rule returned passes checkCodeRule, which throws for an
                    // enable condition it does not support.
                    checkCodeRule(result);
            }
            return result;
    }

    private static DynamicObject createInterimVoucherDyn(Long orgId, String voucherStatus) {
            // One template object is reused per thread and its fields are overwritten on each
            // call, so it holds only the latest org and status.
            DynamicObject tempVchDyn = ThreadCache.get("TempVoucherDynForCodeRule",
                            () -> BusinessDataServiceHelper.newDynamicObject("gl_voucher"));
            tempVchDyn.set("billstatus", voucherStatus);
            tempVchDyn.set("org", orgId);
            return tempVchDyn;
    }

    public static void checkCodeRule(CodeRuleInfo codeRuleInfo) {
        // Cached per rule id. Accepted: no condition, or a single billstatus = "A" or "B" with no
        // nested filters. Example: billstatus = "C" gives false and the exception below.
        Boolean legalRule = ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleLegalityKey(codeRuleInfo.getId()), () -> {
            Optional<QFilter> filter = parseQFilterFromCondition(codeRuleInfo.getId(), codeRuleInfo.getEnableCondition());
            QFilter qFilter = filter.orElse(null);
            // 编码规则启用条件仅支持“单据状态”的等于，不支持嵌套条件。
            return qFilter == null
                    || Objects.equals(qFilter.getProperty(), "billstatus")
                    && Objects.equals(qFilter.getCP(), "=")
                    && (Objects.equals(qFilter.getValue(), "A")
                            || Objects.equals(qFilter.getValue(), "B"))
                    && qFilter.getNests(false).isEmpty();
        });
        if (!legalRule) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "凭证编码规则的启用条件仅支持一行的状态等于暂存或状态等于已提交，请重新配置编码规则后再试。",
                            "VoucherNumberUtils_0",GLApp.instance.commonModule()));
        }
    }

    public static boolean isOnlyForSubmit(CodeRuleInfo codeRuleInfo) {
        if (codeRuleInfo == null) {
            return false;
        }
        // The result is cached per rule id for the thread.
        return ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleOnlyForSubmitKey(codeRuleInfo.getId()), () -> {
            String enableCondition = codeRuleInfo.getEnableCondition();
            List<ConditionEntryInfo> conditionEntry = codeRuleInfo.getConditionEntry();

            // A rule with neither an enable condition nor condition entries applies to every
            // status, so it is not submit-only.
            if (isForAllStatus(codeRuleInfo)) {
                return false;
            }

            QFilter filter = parseQFilterFromCondition(codeRuleInfo.getId(), enableCondition).orElse(null);
            if (filter != null) {
                return Objects.equals(filter.getProperty(), "billstatus")
                        && Objects.equals(filter.getCP(), "=")
                        && Objects.equals(filter.getValue(), "B");
            }
            // Reached only without a parsed filter; since isForAllStatus returned false, condition
            // entries exist, and the first entry's value decides.
            return Objects.equals(conditionEntry.get(0).getPropertyValue(), "B");
        });
    }

    // 是否适用于无启用条件的编码规则
    public static boolean isForAllStatus(CodeRuleInfo codeRuleInfo) {
        Objects.requireNonNull(codeRuleInfo);
        // True only when both the parsed enable condition and the condition entries are absent.
        return !parseQFilterFromCondition(codeRuleInfo).isPresent()
                && codeRuleInfo.getConditionEntry().isEmpty();
    }

    /**
     * Example: a rule enabled only for status "A" is neither submit-only nor all-status, so this
     * is false and no database check runs.
     */
    public static boolean isCheckUnique(CodeRuleInfo codeRuleInfo) {
        // 编码规则为 null 表示不需要校验。
        return codeRuleInfo != null && (isOnlyForSubmit(codeRuleInfo) || isForAllStatus(codeRuleInfo));
    }

    private static Optional<QFilter> parseQFilterFromCondition(String codeRuleId, String enableCondition) {
        // The parse is cached by rule id alone, so once a rule's condition is cached, the
        // enableCondition passed in later calls for that id is not read. A blank condition gives
        // an empty Optional.
        return Optional.ofNullable(ThreadCache.get(ThreadCacheKey.buildVoucherCodeRuleConditionParseKey(codeRuleId), () -> {
            if (StringUtils.isBlank(enableCondition)) {
                return null;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(enableCondition,
                    FilterCondition.class);
            // The condition is built against gl_voucher metadata, so its property names resolve to
            // voucher fields.
            FilterBuilder filterBuilder = new FilterBuilder(
                    EntityMetadataCache.getDataEntityType("gl_voucher"),
                    filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }));
    }

    private static Optional<QFilter> parseQFilterFromCondition(CodeRuleInfo codeRuleInfo) {
        // A null rule has no condition to parse.
        return codeRuleInfo == null ? Optional.empty()
                : parseQFilterFromCondition(codeRuleInfo.getId(), codeRuleInfo.getEnableCondition());
    }

    /**
     * Map key pairing a rule with a voucher's sort-item values; groupByCodeRule uses it to split
     * vouchers, and the database check reads both parts back.
     */
    public static class CodeRuleGroupKey {
        private final String codeRuleId;
        private final CodeRuleInfo codeRuleInfo;
        /**
         * Sort-item value map from getGroupByInfos; transJsonToQFBuilder turns it into the query
         * filter.
         */
        private final JSONObject gourpInfo;

        public CodeRuleGroupKey(CodeRuleInfo codeRuleInfo, JSONObject gourpInfo) {
            // A null rule gives a null id, so all groups without a rule compare equal on this
            // part.
            this.codeRuleId = codeRuleInfo == null ? null : codeRuleInfo.getId();
            this.codeRuleInfo = codeRuleInfo;
            this.gourpInfo = gourpInfo;
        }

        public CodeRuleInfo getCodeRuleInfo() {
            return codeRuleInfo;
        }

        public JSONObject getGourpInfo() {
            return gourpInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CodeRuleGroupKey that = (CodeRuleGroupKey) o;
            // Equality ignores the CodeRuleInfo object itself and uses its id plus the value map,
            // so separately fetched copies of one rule give equal keys.
            return Objects.equals(codeRuleId, that.codeRuleId) && Objects.equals(gourpInfo, that.gourpInfo);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, as hash-based grouping requires.
            return Objects.hash(codeRuleId, gourpInfo);
        }
    }
}
