/*
 * Accumulates transfer-out balances by full dimension key, answers point lookups, and regroups
 * totals over a subset of dimensions. add stores the first balance for a key as the object itself
 * and adds later ones into it, so that caller's object is mutated. groupByFields builds fresh
 * balance objects and leaves the stored entries untouched.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 分录转出金额信息汇总
 * <p>
 * 注意：本类型用于封装汇总后的结果
 *
 */
public class TransOutBalanceSummary {

    private final Map<TransOutBalanceKey, TransOutBalance> transOutBalanceMap = new HashMap<>(8);

    public void add(TransOutBalance balance) {
        if (transOutBalanceMap.containsKey(balance.getKey())) {
            TransOutBalance transOutBalance = transOutBalanceMap.get(balance.getKey());
            transOutBalance.addAmount(balance.getAmount());
            transOutBalance.addQty(balance.getQty());
        } else {
            transOutBalanceMap.put(balance.getKey(), balance);
        }
    }

    public BigDecimal getAmount(Map<Integer, Long> comAssistMap, long accountId, long assgrpId, long measureUnitId) {
        TransOutBalance balance = getBalance(comAssistMap, accountId, assgrpId, measureUnitId);
        // A missing key yields zero rather than null. A null comAssistMap finds the entry stored
        // under an empty map.
        return Objects.isNull(balance) ? BigDecimal.ZERO : balance.getAmount();
    }

    public BigDecimal getQty(Map<Integer, Long> comAssistMap, long accountId, long assgrpId, long measureUnitId) {
        TransOutBalance balance = getBalance(comAssistMap, accountId, assgrpId, measureUnitId);
        return Objects.isNull(balance) ? BigDecimal.ZERO : balance.getQty();
    }

    public TransOutBalance getBalance(Map<Integer, Long> comAssistMap, long accountId, long assgrpId, long measureUnitId) {
        return transOutBalanceMap.get(new TransOutBalanceKey(comAssistMap, accountId, assgrpId, measureUnitId));
    }

    /**
     * 按照指定字段对分录转出的金额信息进行汇总
     *
     * @param fields 需要汇总的字段
     */
    public Map<TransOutBalanceKey, TransOutBalance> groupByFields(TransOutSumField... fields) {
        Map<TransOutBalanceKey, TransOutBalance> newTransOutBalanceMap = new HashMap<>(8);
        for (Map.Entry<TransOutBalanceKey, TransOutBalance> transOutBalanceEntry : transOutBalanceMap.entrySet()) {
            TransOutBalanceKey key = transOutBalanceEntry.getKey();
            TransOutBalance balance = transOutBalanceEntry.getValue();

            // Example for grouping by ACCOUNT: entries (map {1=5}, 100, 7, 3, amount 10) and (map
            // {1=6}, 100, 8, 3, amount 4) both map to (map {}, 100, 0, 0) and merge into amount
            // 14.
            TransOutBalanceKey newKey = key.buildNewKey(fields);
            if (newTransOutBalanceMap.containsKey(newKey)) {
                newTransOutBalanceMap.get(newKey).addAmount(balance.getAmount());
                newTransOutBalanceMap.get(newKey).addQty(balance.getQty());
            } else {
                // A new balance is created here so that later additions under this grouped key do
                // not alter the stored entry.
                newTransOutBalanceMap.put(newKey, new TransOutBalance(newKey, balance.getAmount(), balance.getQty()));
            }
        }
        return newTransOutBalanceMap;
    }

    /**
     * 按照所有字段对分录转出的金额信息进行汇总
     */
    public Map<TransOutBalanceKey, TransOutBalance> groupByAll() {
        return groupByFields(TransOutSumField.COMMON_ASSIST, TransOutSumField.ACCOUNT, TransOutSumField.ASSGRP, TransOutSumField.MEASURE_UNIT);
    }


}
