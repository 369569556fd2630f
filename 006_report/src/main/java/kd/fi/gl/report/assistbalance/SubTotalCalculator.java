/*
 * Builds a tree of display subtotals from balance rows. The top level groups rows by assist
 * values, account id and, under currency grouping, currency id. Each top subtotal's detail rows
 * are then regrouped level by level using nestFunctions, which the constructor fills from the show
 * options in the order org, currency, common assist, measure unit. Every grouping key starts with
 * the account key, so nested groups stay within their parent. Totals are built separately from a
 * list of subtotals.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.FastKey;

/**
 * 由汇总后的余额行计算展示用的小计：先按“辅助核算组合 + 科目（+ 按币别分组时的币别）”小计，
 * 再按显示选项逐级嵌套组织、币别、核算维度、计量单位小计；合计由顶级科目的小计相加
 */
public class SubTotalCalculator {

    /**
     * 一级小计：类型及其分组键函数
     */
    public static class SubtotalFunction {
        private final SubtotalType type;
        private final Function<AssistBalanceKey, FastKey> groupKeyFunc;

        public SubtotalFunction(SubtotalType type, Function<AssistBalanceKey, FastKey> groupKeyFunc) {
            this.type = type;
            this.groupKeyFunc = groupKeyFunc;
        }

        public SubtotalType getType() {
            return type;
        }

        /**
         * Wraps the stored function in a supplier that returns the same instance on every call.
         */
        public Supplier<Function<AssistBalanceKey, FastKey>> getGroupKeyFunc() {
            return () -> groupKeyFunc;
        }
    }

    private final MulOrgQPRpt qParam;
    private final boolean currencyGroup;
    /**
     * Entry i is the grouping used at nesting depth i+1; its size decides how deep group recurses.
     */
    private final List<SubtotalFunction> nestFunctions = new ArrayList<>(4);

    public SubTotalCalculator(MulOrgQPRpt qParam) {
        this.qParam = qParam;
        AssistBalanceContext context = AssistBalanceContext.get();
        // Without a context, currency grouping is off.
        this.currencyGroup = context != null && Boolean.TRUE.equals(context.getIsEnableCurrencyGroup());
        if (qParam.isShowOrg()) {
            nestFunctions.add(new SubtotalFunction(SubtotalType.Org, key -> accountKey(key).addFactor(key.getOrgId())));
        }
        // Under currency grouping the account key already contains the currency, so a currency
        // level would only repeat each parent group.
        if (qParam.isShowCurrency() && !currencyGroup) {
            nestFunctions.add(new SubtotalFunction(SubtotalType.Currency, key -> accountKey(key).addFactor(key.getCurrencyId())));
        }
        if (qParam.isShowComassist()) {
            nestFunctions.add(new SubtotalFunction(SubtotalType.ComAssist, key -> accountKey(key).addFactor(key.getComAssistVals())));
        }
        if (qParam.isShowQty()) {
            nestFunctions.add(new SubtotalFunction(SubtotalType.MeasureUnit, key -> accountKey(key).addFactor(key.getMeasureUnitId())));
        }
    }

    /**
     * Factor order is assist values, then account id, then currency id when grouping by currency.
     * Nested keys append one more factor to this prefix.
     */
    private FastKey accountKey(AssistBalanceKey key) {
        FastKey fastKey = new FastKey();
        key.getAssistValues().forEach(fastKey::addFactor);
        fastKey.addFactor(key.getAccountId());
        if (currencyGroup) {
            fastKey.addFactor(key.getCurrencyId());
        }
        return fastKey;
    }

    public SubtotalFunction getSubtotalFunctionByAccount() {
        return new SubtotalFunction(SubtotalType.Account, this::accountKey);
    }

    /**
     * Starts at the account level with nest index 0, so the first nested level is
     * nestFunctions[0].
     */
    public List<AssistBalanceSubtotal> calculateSubtotal(List<BalanceRow> balanceRows) {
        return group(balanceRows, getSubtotalFunctionByAccount(), 0);
    }

    /**
     * Groups rows into subtotals and recurses into each subtotal's detail rows with the next nest
     * function. Example: with only org and quantity shown, nestFunctions is [Org, MeasureUnit].
     * The account subtotals nest org subtotals, which nest measure-unit subtotals, and recursion
     * stops at index 2.
     */
    private List<AssistBalanceSubtotal> group(List<BalanceRow> rows, SubtotalFunction function, int nextLevel) {
        Map<FastKey, AssistBalanceSubtotal> subtotals = new LinkedHashMap<>();
        Function<AssistBalanceKey, FastKey> keyFunc = function.getGroupKeyFunc().get();
        // 不分币别时合并不同币别的原币没有意义
        boolean skipOrigin = !currencyGroup && function.getType() != SubtotalType.Currency && !qParam.isSynCurrency()
                && qParam.isShowCurrency();
        for (BalanceRow row : rows) {
            FastKey groupKey = keyFunc.apply(row.getBalanceKey());
            // The first row seen for a key supplies the subtotal's sample key, and LinkedHashMap
            // keeps the first-seen order of groups.
            AssistBalanceSubtotal subtotal = subtotals.computeIfAbsent(groupKey,
                    k -> new AssistBalanceSubtotal(function.getType(), row.getBalanceKey(), k));
            subtotal.accept(row, skipOrigin);
        }
        if (nextLevel < nestFunctions.size()) {
            for (AssistBalanceSubtotal subtotal : subtotals.values()) {
                List<AssistBalanceSubtotal> nest = group(subtotal.getDetailRows(), nestFunctions.get(nextLevel), nextLevel + 1);
                // Each nested subtotal points back to the subtotal whose detail rows produced it.
                nest.forEach(x -> x.setParentPoint(subtotal));
                subtotal.setNestSubtotals(nest);
            }
        }
        return new ArrayList<>(subtotals.values());
    }

    /**
     * 合计：只加顶级科目（显示明细科目时各行即明细科目，不做上级汇总，全部相加），按币别分组时每个币别一行
     */
    public List<AssistBalanceSubtotal> calculateTotalFromSubtotal(List<AssistBalanceSubtotal> subtotals) {
        // Without a context there is no account index, so every subtotal is added to the total.
        Map<FastKey, AssistBalanceSubtotal> totals = new LinkedHashMap<>();
        AccountIndex accountIndex = AssistBalanceContext.get() == null ? null : AssistBalanceContext.get().getAccountIndex();
        for (AssistBalanceSubtotal subtotal : subtotals) {
            AssistBalanceKey key = subtotal.getSampleBalanceKey();
            // When leaf accounts are hidden, a subtotal is skipped unless its account id equals
            // the top account id for its org. This keeps parent and child balances from being
            // counted twice.
            if (!qParam.isShowLeafAccount() && accountIndex != null
                    && accountIndex.getTopAccountId(key.getOrgId(), key.getAccountId()) != key.getAccountId()) {
                continue;
            }
            // Under currency grouping there is one total per currency id; otherwise all subtotals
            // fall into a single total with an empty key.
            FastKey totalKey = currencyGroup ? new FastKey(key.getCurrencyId()) : new FastKey();
            AssistBalanceSubtotal total = totals.computeIfAbsent(totalKey,
                    k -> new AssistBalanceSubtotal(SubtotalType.Total, key, k));
            // Each subtotal's amount is wrapped as a row under its sample key. Origin amounts are
            // skipped unless grouping by currency, because mixed currencies cannot be added.
            total.accept(new BalanceRow(key, subtotal.getAmount()), !currencyGroup);
        }
        List<AssistBalanceSubtotal> res = new ArrayList<>(totals.values());
        // Totals keep only the summed amounts, not the wrapped subtotal rows.
        res.forEach(AssistBalanceSubtotal::clearDetailRows);
        return res;
    }
}
