/*
 * Defines the checks that a task runs on a batch of voucher entries. Each check is a bit flag
 * paired with a step that fills or reads the task's CheckContext. getCheckTypes turns a bit mask
 * into the steps to run, in declaration order. The first step loads the batch's accounts and
 * assist groups into the context. The other two steps only read the context and report bad entries
 * through VoucherCheckCacheManager.addErrorData under the task's pageId; entries that pass produce
 * nothing.
 */
package kd.fi.gl.util.voucher.check;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor.CacheValue;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor.VoucherCheckCacheManager;
import kd.fi.gl.util.voucher.check.VoucherEntryCheckProducer.CheckTask;

public enum VoucherCheckType {

    /**
     * Must stay first: getCheckTypes keeps declaration order, and the other steps read maps that
     * only this step fills, which is also why a mask without bit 1 is rejected.
     */
    JUST_FOR_DB(1, "just for db.", new QueryConsumer()),
    ASSGRP_NOT_MATCH_ACCOUNT(2, "nonexistent assist item from account", new MatchConsumer()),
    ASSIST_NOT_USE_MASTERID(4, "one of the assist value doesn't store by masterid.", new MasterIdConsumer());

    /**
     * Powers of two, so any set of checks fits in one int mask; CheckTask uses 1 + 2 + 4 = 7 to
     * select all three.
     */
    private final int value;

    private final String description;

    private final Consumer<CheckTask> consumer;

    private static final Log LOG = LogFactory.getLog(VoucherCheckType.class);

    public String getDescription() {
        return description;
    }

    public Consumer<CheckTask> getConsumer() {
        return consumer;
    }

    VoucherCheckType(int value, String description, Consumer<CheckTask> consumer) {
        this.value = value;
        this.description = description;
        this.consumer = consumer;
    }

    public int getValue() {
        return value;
    }

    public static List<VoucherCheckType> getCheckTypes(int value) {
        Preconditions.checkArgument((value & 0b1) == 0b1, "value must contain 0b1");
        // A type is kept when OR-ing its bit into the mask changes nothing. Example: value 5
        // (0b101) keeps JUST_FOR_DB (1) and ASSIST_NOT_USE_MASTERID (4) but drops
        // ASSGRP_NOT_MATCH_ACCOUNT, since 2 | 5 = 7, not 5.
        return Arrays.stream(VoucherCheckType.values()).filter(type -> (type.value | value) == value).collect(Collectors.toList());
    }

    private static class QueryConsumer implements Consumer<CheckTask> {

        @Override
        public void accept(CheckTask checkTask) {
            // The ids are collected into a set, so an account shared by many entries is loaded
            // only once.
            Set<Long> accountIds = checkTask.entryParams.stream().map(VoucherEntryCheckProducer.EntryParam::getAccountId).collect(Collectors.toSet());
            // The map is keyed by account id; accounts that are not found are absent, and
            // MatchConsumer then treats them as allowing no flex fields.
            Map<Object, DynamicObject> accountId2Dyn = BusinessDataServiceHelper.loadFromCache("bd_accountview",
                    "checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.flexfield",
                    new QFilter[]{new QFilter("id", "in", accountIds)});
            checkTask.checkContext.setAccountId2Dyn(accountId2Dyn);

            Table<Long, String, Object> assgrpId2Flex2Value = HashBasedTable.create();
            Set<Long> assgrpIds = checkTask.entryParams.stream().map(VoucherEntryCheckProducer.EntryParam::getAssgrpId).collect(Collectors.toSet());
            // Expands each assist group's assvals JSON into one table row per group, with the flex
            // field as column and its value as cell; a group with three fields gives three cells
            // in one row.
            BusinessDataServiceHelper.loadFromCache("gl_assist", "assvals", new QFilter[]{new QFilter("id", "in", assgrpIds)})
                    .forEach((hgid, dyn) -> new FlexValueJson(dyn.getString("assvals")).getValueMap().forEach((flex, value) -> assgrpId2Flex2Value.put((Long)hgid, flex, value)));
            checkTask.checkContext.setAssgrpId2Flex2Value(assgrpId2Flex2Value);
        }
    }

    /**
     * 检查凭证上的辅助项和科目是否匹配
     */
    private static class MatchConsumer implements Consumer<CheckTask> {

        MatchConsumer() {
        }

        @Override
        public void accept(CheckTask checkTask) {

            //account id as key， flex string as value
            Multimap<Long, String> account2Flexs = HashMultimap.create();
            // For each loaded account, gathers the flex fields of its assist item rows, which are
            // the only fields an entry on that account may carry.
            checkTask.checkContext.getAccountId2Dyn().values()
                    .forEach(accDyn -> account2Flexs.putAll(accDyn.getLong("id"),
                            accDyn.getDynamicObjectCollection("checkitementry").stream()
                            .map(row -> row.getString("asstactitem.flexfield")).collect(Collectors.toSet())));

            Multimap<Long, String> hgid2Flexs = HashMultimap.create();
            // Reduces the table to group id → the set of flex fields present, dropping the values.
            checkTask.checkContext.getAssgrpId2Flex2Value().rowMap().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().keySet())).forEach(hgid2Flexs::putAll);

            checkTask.entryParams.forEach(entryParam -> {
                // HashMultimap.get returns an empty collection for an unknown key. An entry whose
                // account was not loaded therefore has no legal fields, and an entry whose group
                // has no values has nothing to test.
                Collection<String> legalFlexs = account2Flexs.get(entryParam.getAccountId());
                Collection<String> actualFlexs = hgid2Flexs.get(entryParam.getAssgrpId());

                // Example: the account allows {A, B} and the group holds {A, C}; C is not allowed,
                // so the entry is reported once, however many of its fields are bad.
                if (actualFlexs.stream().anyMatch(flex -> !legalFlexs.contains(flex))) {
                    LOG.warn("{} detects a wrong entry, entryid:{}, task index:{}, wrong description:{}",
                            checkTask.logPrefix, entryParam.getEntryId(), checkTask.curTaskIndex, ASSGRP_NOT_MATCH_ACCOUNT.getDescription());
                    VoucherCheckCacheManager.addErrorData(checkTask.pageId, new CacheValue(entryParam.getEntryId(), ASSGRP_NOT_MATCH_ACCOUNT.getDescription()));
                }
            });
        }
    }

    private static class MasterIdConsumer implements Consumer<CheckTask> {

        @Override
        public void accept(CheckTask checkTask) {
            // Gathers every value used by each flex field across all groups in the batch, so each
            // referenced entity is queried once per field rather than once per group.
            Multimap<String, Object> flex2Values = HashMultimap.create();
            checkTask.checkContext.getAssgrpId2Flex2Value()
                    .rowMap().values()
                    .stream()
                    .flatMap(x -> x.entrySet().stream())
                    .forEach(e -> flex2Values.put(e.getKey(), e.getValue()));
            Set<Long> illegalHgids = new HashSet<>(32);

            // Maps each flex field to the entity its values point to; properties of value type 3
            // are left out, and fields missing from the map are skipped below.
            @SuppressWarnings("rawtypes")
            Map<String, String> flex2ValueSource = FlexUtils.batchGetFlexProperty(flex2Values.keySet().toArray(new String[0]))
                    .values()
                    .stream()
                    .filter(prop -> !prop.getValueType().equals("3"))
                    .collect(Collectors.toMap(FlexProperty::getFlexField, FlexProperty::getValueSource));

            flex2Values.asMap().forEach((flex, values) -> {
                if (StringUtils.isEmpty(flex2ValueSource.get(flex))) {
                    return;
                }
                IDataEntityType type = EntityMetadataCache.getDataEntityType(flex2ValueSource.get(flex));
                // Only entities that have a masterid property are compared; for other entities
                // this field is not checked.
                if (type.findProperty("masterid") != null) {
                    QFBuilder qfBuilder = new QFBuilder()
                            .add(QFilter.of("id != masterid"))
                            .add("id", "in", values);
                    Set<Object> illegalValues = BusinessDataServiceHelper.loadFromCache(flex2ValueSource.get(flex), "id", qfBuilder.toArray())
                            .values()
                            .stream()
                            .map(v -> v.get("id"))
                            .collect(Collectors.toSet());

                    if (CollectionUtils.isNotEmpty(illegalValues)) {
                        // Every group whose value for this field is one of those ids is marked; a
                        // group marked by several fields is still held once.
                        checkTask.checkContext.getAssgrpId2Flex2Value()
                                .rowMap()
                                .forEach((assgrpId, valueMap) -> {
                                    if (illegalValues.contains(valueMap.get(flex))) illegalHgids.add(assgrpId);
                                });
                    }
                }
            });

            if (!illegalHgids.isEmpty()) {
                // Each entry that points at a marked group gets one error row, and all rows go to
                // the cache in one locked append.
                CacheValue[] cacheValues = checkTask.entryParams
                        .stream()
                        .filter(entry -> illegalHgids.contains(entry.getAssgrpId()))
                        .map(param -> new CacheValue(param.getEntryId(), ASSIST_NOT_USE_MASTERID.getDescription()))
                        .toArray(CacheValue[]::new);
                VoucherCheckCacheManager.addErrorData(checkTask.pageId, cacheValues);
            }
        }

    }

}
