/*
 * Validates a batch of vouchers for a write-off in two passes. The first pass runs per-voucher
 * checks against the stored status and the book's current period. The second pass runs one balance
 * query for the vouchers that survived and keeps only those with an amount remaining. The results
 * go to the thread cache under two keys: period objects by id, and balances by voucher id.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;

/**
 * 冲销校验：只有已审核、未作废、非冲销凭证且仍有未冲销余额的凭证可以冲销。
 * 校验通过后把源凭证的冲销余额、账簿当前期间放入线程缓存，供冲销操作生成冲销凭证使用。
 */
public class VoucherAgainstValidator extends AbstractValidator {

    private final WriteOffTypeEnum writeOffType;

    public VoucherAgainstValidator(WriteOffTypeEnum writeOffType) {
        this.writeOffType = writeOffType;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The operation name comes from the write-off type, so this one class can serve different
        // write-off kinds.
        setOperationName(writeOffType.getOperationNameGetter().get());
    }

    @Override
    public void validate() {
        // Status is read from the database rather than from the loaded entity, so a voucher
        // changed since loading is judged by its stored state; a missing key means the row no
        // longer exists.
        Map<Long, String> statusMap = VoucherUtils.getStatusFromDB(this.dataEntities);
        Map<Long, ExtendedDataEntity> passed = new HashMap<>(this.dataEntities.length);
        Set<Object> curPeriodIds = new HashSet<>(2);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject voucher = entity.getDataEntity();
            long id = voucher.getLong("id");
            String status = statusMap.get(id);
            if (status == null) {
                addErrorMessage(entity, ResManager.loadKDString("该条数据已被删除。", "VoucherAgainstValidator_0", GLApp.instance.oppluginModule()));
                continue;
            }
            // The checks run in a fixed order and each failure skips the rest for that voucher.
            // For example, a reversal voucher reports only the reversal message, even if it is
            // also unaudited.
            if (voucher.getBoolean("isreverse")) {
                addErrorMessage(entity, ResManager.loadKDString("冲销凭证不允许再次冲销。", "VoucherAgainstValidator_1", GLApp.instance.oppluginModule()));
                continue;
            }
            if (!"C".equals(status)) {
                addErrorMessage(entity, ResManager.loadKDString("只有已审核的凭证才允许冲销。", "VoucherAgainstValidator_2", GLApp.instance.oppluginModule()));
                continue;
            }
            DynamicObject book = voucher.getDynamicObject("book");
            if (book == null || book.getDynamicObject("curperiod") == null) {
                addErrorMessage(entity, ResManager.loadKDString("凭证账簿无法获取当前期间。", "VoucherAgainstValidator_3", GLApp.instance.oppluginModule()));
                continue;
            }
            // Only vouchers that pass every check reach this point. Their books' current period
            // ids go into a set, so a period shared by many vouchers loads once.
            curPeriodIds.add(book.getDynamicObject("curperiod").getPkValue());
            passed.put(id, entity);
        }
        // When nothing passed, the method returns before the balance query, and neither thread
        // cache entry is written.
        if (passed.isEmpty()) {
            return;
        }

        // Balances for all passed vouchers come from a single query over the amount fields that
        // MulLocalConfig reports as enabled.
        Map<Long, WriteOffBalanceMap> balances = WriteOffService.querySourceVoucherBalances(passed.keySet(), null,
                MulLocalConfig.getEnabledAmountFields());
        Map<Long, WriteOffBalanceMap> validBalances = new HashMap<>(balances.size());
        for (Map.Entry<Long, ExtendedDataEntity> entry : passed.entrySet()) {
            WriteOffBalanceMap balanceMap = balances.get(entry.getKey());
            // A voucher qualifies if at least one entry sequence still has a remaining balance.
            // For example, entries 1 and 2 fully written off with entry 3 still open passes, while
            // a missing balance map fails.
            boolean canReverse = balanceMap != null
                    && balanceMap.getEntrySeqValueMap().values().stream().anyMatch(WriteOffBalance::hasRemaining);
            if (canReverse) {
                validBalances.put(entry.getKey(), balanceMap);
            } else {
                addErrorMessage(entry.getValue(), ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销。",
                        "VoucherAgainstValidator_4", GLApp.instance.oppluginModule()));
            }
        }

        // Periods are loaded for every voucher that passed the first pass, including those that
        // then failed the balance check. The loaded map is copied into a new HashMap before it is
        // cached.
        Map<Object, DynamicObject> curPeriodDynMap = BusinessDataServiceHelper.loadFromCache(curPeriodIds.toArray(), "bd_period");
        ThreadCache.put(ThreadCacheKey.buildVchAgainstPeriodKey(), new HashMap<>(curPeriodDynMap));
        // Only vouchers that still have a remaining balance appear in this map.
        ThreadCache.put(ThreadCacheKey.buildVchAginstSourceBalKey(), validBalances);
    }
}
