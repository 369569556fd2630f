/*
 * Totals the opening balances of initial-balance rows per currency type. The constructor creates
 * one SumData pair for each local currency config number, plus a pair keyed "LocalCurrency". Each
 * call to sum adds one row's begin and year credit and debit amounts into every pair: into item2
 * when the row's account.bw is true, otherwise into item1. Callers construct once, call sum for
 * each row, then read the totals through getCurType2sumData.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.common.Tuple;

/**
 * 按本位币配置分别汇总期初余额，每个币别类型对应一对汇总值（按科目 bw 标识区分 item1、item2）。
 */
public class InitBalSumData {

    /**
     * Config number to config; sum uses membership here to tell a config entry apart from the
     * "LocalCurrency" entry.
     */
    private final Map<String, LocalCurrencyConfigVO> configs;

    /**
     * Currency type key to its (item1, item2) totals; the keys are the config numbers plus
     * "LocalCurrency" and do not change after construction.
     */
    private final Map<String, Tuple<SumData, SumData>> curType2sumData;

    public InitBalSumData(Collection<LocalCurrencyConfigVO> configColl) {
        this.configs = new HashMap<>(4);
        this.curType2sumData = new HashMap<>(4);

        for (LocalCurrencyConfigVO config : configColl) {
            configs.put(config.getNumber(), config);
            curType2sumData.put(config.getNumber(), new Tuple<>(new SumData(), new SumData()));
        }
        // Extra entry with no config behind it, which sum fills from the fixed begincreditlocal,
        // begindebitlocal, yearcreditlocal and yeardebitlocal row fields.
        curType2sumData.put("LocalCurrency", new Tuple<>(new SumData(), new SumData()));
    }

    /**
     * 需要传入的行属性（另含各本位币配置的期初余额字段）
     *
     * <pre>
     * {@code
     * return new String[] {"account.bw", "begincreditlocal", "begindebitlocal", "yearcreditlocal", "yeardebitlocal"};
     * }
     * </pre>
     */
    public void sum(Row row) {
        Boolean isBw = row.getBoolean("account.bw");
        curType2sumData.forEach((num, sumDataTuple) -> {
            // Only a key without a config, that is "LocalCurrency", takes this branch; for
            // example, a row with bw false and begincreditlocal 100 raises LocalCurrency item1
            // beginCredit by 100.
            if (!configs.containsKey(num)) {
                Tuple<SumData, SumData> bnAndBwSumData = curType2sumData.get("LocalCurrency");
                SumData sumData = isBw ? bnAndBwSumData.item2 : bnAndBwSumData.item1;
                sumData.addBeginCredit(row.getBigDecimal("begincreditlocal"));
                sumData.addBeginDebit(row.getBigDecimal("begindebitlocal"));
                sumData.addYearCredit(row.getBigDecimal("yearcreditlocal"));
                sumData.addYearDebit(row.getBigDecimal("yeardebitlocal"));
                return;
            }
            LocalCurrencyConfigVO config = configs.get(num);
            Tuple<SumData, SumData> bnAndBwSumData = curType2sumData.get(num);
            SumData sumData = isBw ? bnAndBwSumData.item2 : bnAndBwSumData.item1;
            // Each config maps the four amount kinds to its own row field through
            // getInitBalanceField(...).getMetaId(), so each config total is summed from that
            // config's own columns of the same row.
            sumData.addBeginCredit(row.getBigDecimal(config.getInitBalanceField(MCT.BEGIN_CREDIT).getMetaId()));
            sumData.addBeginDebit(row.getBigDecimal(config.getInitBalanceField(MCT.BEGIN_DEBIT).getMetaId()));
            sumData.addYearCredit(row.getBigDecimal(config.getInitBalanceField(MCT.YEAR_CREDIT).getMetaId()));
            sumData.addYearDebit(row.getBigDecimal(config.getInitBalanceField(MCT.YEAR_DEBIT).getMetaId()));
        });
    }

    /**
     * Returns the live map, not a copy, so reading it after all sum calls gives the totals over
     * every row.
     */
    public Map<String, Tuple<SumData, SumData>> getCurType2sumData() {
        return curType2sumData;
    }

    /**
     * Four running totals that start at zero; each add method stores a new sum because BigDecimal
     * values are immutable.
     */
    public static class SumData {

        private BigDecimal beginCredit;
        private BigDecimal beginDebit;
        private BigDecimal yearCredit;
        private BigDecimal yearDebit;

        public SumData() {
            this.beginCredit = BigDecimal.ZERO;
            this.beginDebit = BigDecimal.ZERO;
            this.yearCredit = BigDecimal.ZERO;
            this.yearDebit = BigDecimal.ZERO;
        }

        public BigDecimal getBeginCredit() {
            return beginCredit;
        }

        public void addBeginCredit(BigDecimal beginCredit) {
            this.beginCredit = this.beginCredit.add(beginCredit);
        }

        public BigDecimal getBeginDebit() {
            return beginDebit;
        }

        public void addBeginDebit(BigDecimal beginDebit) {
            this.beginDebit = this.beginDebit.add(beginDebit);
        }

        public BigDecimal getYearCredit() {
            return yearCredit;
        }

        public void addYearCredit(BigDecimal yearCredit) {
            this.yearCredit = this.yearCredit.add(yearCredit);
        }

        public BigDecimal getYearDebit() {
            return yearDebit;
        }

        public void addYearDebit(BigDecimal yearDebit) {
            this.yearDebit = this.yearDebit.add(yearDebit);
        }

        @Override
        public String toString() {
            // Prints the totals in the order beginCredit, beginDebit, yearCredit, yearDebit.
            return Arrays.asList(beginCredit, beginDebit, yearCredit, yearDebit).toString();
        }

    }

}
