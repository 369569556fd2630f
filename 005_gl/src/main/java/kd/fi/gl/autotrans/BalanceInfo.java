/*
 * Accumulates posted entry amounts into running totals for one balance query. Each non-null
 * AmountInfo passed to update goes to the debit or credit totals by its direction and moves both
 * end balances by the signed amount. The signed local amount is then folded into nested maps keyed
 * by account, assgrp and measure unit, and one TransOutBalance is recorded in the shared summary.
 * The sum setters add to the current value instead of replacing it. The maps are created on
 * demand, and the getters hand out the live instances.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.common.Tuple;
import kd.fi.gl.finalprocess.info.AmountInfo;

/**
 * 辅助项余额Map
 */
public class BalanceInfo {

    // 原币期末余额合计
    private BigDecimal endForSum = BigDecimal.ZERO;
    // 本币期末余额合计
    private BigDecimal endLocalSum = BigDecimal.ZERO;

    // 原币贷方发生额合计
    private BigDecimal creditForSum = BigDecimal.ZERO;
    // 本币贷方发生额合计
    private BigDecimal creditLocalSum = BigDecimal.ZERO;

    // 原币借方发生额合计
    private BigDecimal debitForSum = BigDecimal.ZERO;
    // 本币借方发生额合计
    private BigDecimal debitLocalSum = BigDecimal.ZERO;

    // Map<核算项目组标识, 余额>
    private Map<Long, BigDecimal> assgrp2balancne;

    // Map<科目标识，余额>，记录科目合计数
    private Map<Long, BigDecimal> account2balance;

    /**
     * 计量单位与余额map，记录计量单位合计数
     */
    private Map<Long, BigDecimal> measureunit2balancne;

    /**
     * <Map<科目标识，Map<核算项目组标识, 余额>>
     */
    private Map<Long, Map<Long, BigDecimal>> account2assgrp2balance;
    /**
     * <Map<科目标识，Map<核算项目组标识,Map<计量单位,Tuple<金额, 数量>>>>
     */
    private Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance;

    /**
     * Gets one TransOutBalance per non-null update call. Each one carries the signed local amount
     * and quantity for the entry's account, assgrp and measure unit.
     */
    TransOutBalanceSummary transOutBalanceSummary = new TransOutBalanceSummary();

    public BigDecimal getEndForSum() {
        return endForSum;
    }

    /**
     * Like the other five sum setters, this adds to the running total rather than replacing it:
     * passing 100 and then -30 leaves 70. A null argument throws NullPointerException from
     * BigDecimal.add.
     */
    public void setEndForSum(BigDecimal endForSum) {
        this.endForSum = this.endForSum.add(endForSum);
    }

    public BigDecimal getEndLocalSum() {
        return endLocalSum;
    }

    public void setEndLocalSum(BigDecimal endLocalSum) {
        this.endLocalSum = this.endLocalSum.add(endLocalSum);
    }

    public BigDecimal getCreditForSum() {
        return creditForSum;
    }

    public void setCreditForSum(BigDecimal creditForSum) {
        this.creditForSum = this.creditForSum.add(creditForSum);
    }

    public BigDecimal getCreditLocalSum() {
        return creditLocalSum;
    }

    public void setCreditLocalSum(BigDecimal creditLocalSum) {
        this.creditLocalSum = this.creditLocalSum.add(creditLocalSum);
    }

    public BigDecimal getDebitForSum() {
        return debitForSum;
    }

    public void setDebitForSum(BigDecimal debitForSum) {
        this.debitForSum = this.debitForSum.add(debitForSum);
    }

    public BigDecimal getDebitLocalSum() {
        return debitLocalSum;
    }

    public void setDebitLocalSum(BigDecimal debitLocalSum) {
        this.debitLocalSum = this.debitLocalSum.add(debitLocalSum);
    }

    /**
     * Creates an empty map on first access so callers never get null. The same instance is kept
     * and later filled by update.
     */
    public Map<Long, BigDecimal> getAssgrp2balancne() {
        if (assgrp2balancne == null) {
            assgrp2balancne = new HashMap<>(0);
        }

        return assgrp2balancne;
    }

    /**
     * Replaces the map outright, and later update calls add into whatever map was set here.
     */
    public void setAssgrp2balancne(Map<Long, BigDecimal> assgrp2balancne) {
        this.assgrp2balancne = assgrp2balancne;
    }

    public Map<Long, BigDecimal> getAccount2balance() {
        if (account2balance == null) {
            account2balance = new HashMap<>(0);
        }

        return account2balance;
    }

    public void setAccount2balance(Map<Long, BigDecimal> account2balance) {
        this.account2balance = account2balance;
    }

    public Map<Long, Map<Long, BigDecimal>> getAccount2assgrp2balance() {
        if (account2assgrp2balance == null) {
            account2assgrp2balance = new HashMap<>(0);
        }
        return account2assgrp2balance;
    }

    public void setAccount2assgrp2balance(Map<Long, Map<Long, BigDecimal>> account2assgrp2balance) {
        this.account2assgrp2balance = account2assgrp2balance;
    }

    public Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> getAccount2assgrp2measureunit2balance() {
        if (account2assgrp2measureunit2balance == null) {
            account2assgrp2measureunit2balance = new HashMap<>(0);
        }
        return account2assgrp2measureunit2balance;
    }

    public void setAccount2assgrp2measureunit2balance(Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance) {
        this.account2assgrp2measureunit2balance = account2assgrp2measureunit2balance;
    }

    /**
     * Unlike the other map getters this does no lazy creation. It returns null until update or the
     * setter has assigned a map.
     */
    public Map<Long, BigDecimal> getMeasureunit2balancne() {
        return measureunit2balancne;
    }

    public void setMeasureunit2balancne(Map<Long, BigDecimal> measureunit2balancne) {
        this.measureunit2balancne = measureunit2balancne;
    }

    /**
     * 按借贷方向累加金额合计
     * @param amountInfo 分录金额信息
     */
    public void update(AmountInfo amountInfo) {
        // A null entry is ignored and leaves every total unchanged.
        if (amountInfo == null) {
            return;
        }

        // Direction "1" is handled as debit. Any other value, including null, takes the credit
        // branch.
        if ("1".equals(amountInfo.getDc())) {
            // 更新本币金额合计
            setDebitLocalSum(amountInfo.getLocAmount());
            setEndLocalSum(amountInfo.getLocAmount());

            // 更新原币金额合计
            setDebitForSum(amountInfo.getOriAmount());
            setEndForSum(amountInfo.getOriAmount());
        } else {
            // 更新本币金额合计
            setCreditLocalSum(amountInfo.getLocAmount());
            // Credits lower the end balance. A debit of 100 followed by a credit of 30 gives debit
            // sum 100, credit sum 30 and end sum 70.
            setEndLocalSum(amountInfo.getLocAmount().negate());
            // 更新原币金额合计
            setCreditForSum(amountInfo.getOriAmount());
            setEndForSum(amountInfo.getOriAmount().negate());
        }

        // 更新核算项目组金额合计
        updateAccoutAndAssgrpBalanceInfo(amountInfo);
    }

    /**
     * Adds one entry's signed local amount to four maps: by account, by assgrp, by account then
     * assgrp, and by account then assgrp then measure unit. The last of these holds an amount and
     * quantity pair. Any missing outer or nested map is created first, and null ids work as
     * ordinary HashMap keys.
     */
    private void updateAccoutAndAssgrpBalanceInfo(AmountInfo amountInfo) {
        Long accountId = amountInfo.getAccountId();
        Long assgrpId = amountInfo.getAssgrpId();
        Long measureunitId = amountInfo.getMeasureUnitID();
        if (account2balance == null) {
            account2balance = new HashMap<>();
        }
        if (assgrp2balancne == null) {
            assgrp2balancne = new HashMap<>();
        }

        if (account2assgrp2balance == null) {
            account2assgrp2balance = new HashMap<>();
        }
        // A nested map for a new account is only built here. It reaches the outer map through the
        // puts at the end of the method, so those puts must stay.
        Map<Long, BigDecimal> assgrp2amount = account2assgrp2balance.get(accountId);
        if (assgrp2amount == null) {
            assgrp2amount = new HashMap<>();
        }

        if (account2assgrp2measureunit2balance == null) {
            account2assgrp2measureunit2balance = new HashMap<>();
        }
        if (measureunit2balancne == null) {
            measureunit2balancne = new HashMap<>();
        }
        Map<Long, Map<Long, Tuple<BigDecimal,BigDecimal>>> assgrp2measureunit2amount = account2assgrp2measureunit2balance.get(accountId);
        if (assgrp2measureunit2amount == null) {
            assgrp2measureunit2amount = new HashMap<>();
        }

        // 科目下核算项目计量单位合计数<计量单位,Tuple<合计金额,合计数量>>
        Map<Long, Tuple<BigDecimal,BigDecimal>> measureunit2amount = assgrp2measureunit2amount.get(assgrpId);
        if (measureunit2amount == null) {
            measureunit2amount = new HashMap<>();
        }

        // Keys not seen before start from zero, so the first entry for an account simply becomes
        // its balance.
        BigDecimal accountLocAmount = account2balance.get(accountId) == null ? BigDecimal.ZERO : account2balance.get(accountId);
        BigDecimal assgrpLocAmount = assgrp2balancne.get(assgrpId) == null ? BigDecimal.ZERO : assgrp2balancne.get(assgrpId);

        BigDecimal accountAssgrpLocAmount = assgrp2amount.get(assgrpId) == null ? BigDecimal.ZERO : assgrp2amount.get(assgrpId);
        // 计量单位的合计值
        Tuple<BigDecimal,BigDecimal> accountAssgrpMeasureunitLocAmount = measureunit2amount.get(measureunitId) == null ? new Tuple<>(BigDecimal.ZERO, BigDecimal.ZERO) : measureunit2amount.get(measureunitId);
        // item1 holds the amount and item2 the quantity, and the existing tuple is changed in
        // place. Credits negate both values. A debit of 5 units at 100 followed by a credit of 2
        // units at 40 leaves (60, 3).
        if ("1".equals(amountInfo.getDc())) {
            BigDecimal locAmount = amountInfo.getLocAmount();
            BigDecimal qty = amountInfo.getQty();
            accountLocAmount = accountLocAmount.add(locAmount);
            assgrpLocAmount = assgrpLocAmount.add(locAmount);
            accountAssgrpLocAmount = accountAssgrpLocAmount.add(locAmount);
            accountAssgrpMeasureunitLocAmount.item1 = accountAssgrpMeasureunitLocAmount.item1.add(locAmount);
            accountAssgrpMeasureunitLocAmount.item2 = accountAssgrpMeasureunitLocAmount.item2.add(qty);
            // The summary gets the same signed amount and quantity as the maps, together with the
            // entry's getComAssistIdMap value.
            transOutBalanceSummary.add(new TransOutBalance(amountInfo.getComAssistIdMap(), accountId, assgrpId, measureunitId, locAmount, qty));
        } else {
            BigDecimal locAmount = amountInfo.getLocAmount().negate();
            BigDecimal qty = amountInfo.getQty().negate();
            accountLocAmount = accountLocAmount.add(locAmount);
            assgrpLocAmount = assgrpLocAmount.add(locAmount);
            accountAssgrpLocAmount = accountAssgrpLocAmount.add(locAmount);
            accountAssgrpMeasureunitLocAmount.item1 = accountAssgrpMeasureunitLocAmount.item1.add(locAmount);
            accountAssgrpMeasureunitLocAmount.item2 = accountAssgrpMeasureunitLocAmount.item2.add(qty);
            transOutBalanceSummary.add(new TransOutBalance(amountInfo.getComAssistIdMap(), accountId, assgrpId, measureunitId, locAmount, qty));
        }

        // Writing back is needed because each BigDecimal sum is a new object and the nested maps
        // may have just been created. Only the tuple is already updated in place.
        account2balance.put(accountId, accountLocAmount);
        assgrp2balancne.put(assgrpId, assgrpLocAmount);

        assgrp2amount.put(assgrpId, accountAssgrpLocAmount);
        account2assgrp2balance.put(accountId, assgrp2amount);
        measureunit2amount.put(measureunitId, accountAssgrpMeasureunitLocAmount);
        assgrp2measureunit2amount.put(assgrpId, measureunit2amount);
        account2assgrp2measureunit2balance.put(accountId,assgrp2measureunit2amount);
    }

    /**
     * Sums the local balances of the given accounts and skips ids that were never recorded. It
     * returns zero when no entry has been recorded. For ids {1, 2, 3} with balances 1→70 and 2→-20
     * the result is 50.
     */
    public BigDecimal getLocBalanceByAccountIds(Set<Long> accountIds) {
        BigDecimal res = BigDecimal.ZERO;
        if (account2balance == null || account2balance.isEmpty()) {
            return res;
        }
        for (Long accId : accountIds) {
            BigDecimal amt = account2balance.get(accId);
            if (amt != null) {
                res = res.add(amt);
            }
        }
        return res;
    }

    /**
     * TransOutBalanceSummary对象中存放了计算结果
     */
    public TransOutBalanceSummary getTransOutBalanceSummary() {
        // Returns the live summary object, so entries added by later update calls also appear in
        // it.
        return transOutBalanceSummary;
    }
}
