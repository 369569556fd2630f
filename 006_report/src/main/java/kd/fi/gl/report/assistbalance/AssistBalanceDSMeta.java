/*
 * Builds the ordered list of column definitions that turns each AssistBalanceSubtotal row of the
 * assist balance report into dataset values. The constructor reads the query parameters, the
 * account index from AssistBalanceContext and a tree field alias from ThreadCache. It then appends
 * columns in a fixed order: row type, one column per assist filter entry, account, currency, org
 * and measure unit columns, the comassist columns, the name, an optional report currency, and the
 * tree category columns. Last come five amount groups, each with foreign, local, quantity and
 * report debit/credit pairs. Each ColumnMeta pairs a name and a DataType with a lambda that maps a
 * subtotal to that column's value; the lambdas capture constructor locals. build hands back that
 * same list.
 */
package kd.fi.gl.report.assistbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportMulLang;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;
import kd.fi.gl.report.assistbalance.model.BalanceUnitVO;
import kd.fi.gl.report.assistbalance.model.SubtotalType;
import kd.fi.gl.util.ColumnMeta;
import kd.fi.gl.util.IDataSetMeta;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 辅助余额数据集元数据
 */
public class AssistBalanceDSMeta implements IDataSetMeta<AssistBalanceSubtotal> {
    private final static String ASSIST_FIELD_PREFIX = "assval";

    /**
     * Column definitions in output order. The constructor and the five build helpers append to it,
     * so the order of the add calls is the dataset's column order. The initial capacity of 8 only
     * sizes the list at creation; the list grows well past it.
     */
    private List<ColumnMeta<AssistBalanceSubtotal>> rowConverter = new ArrayList<>(8);

    /**
     * Position i in assistFilterEntries is paired with position i of each balance key's assist
     * values, so the two must be in the same order. comassistLength sets how many comassist
     * columns are added.
     */
    @SdkDeprecated
    public AssistBalanceDSMeta(List<AssistFilterEntry> assistFilterEntries, MulOrgQPRpt qParam, int comassistLength) {
        // Holds the report currency only when the query shows report amounts; when it is empty,
        // the currencyrptid column is left out of the column list entirely (see the check further
        // down).
        Optional<Long> rptCurrency = Optional.ofNullable(qParam.isShowRpt() ? qParam.getCurRpt() : null);
        // A local currency of 0 is treated as "hide local amounts" below. That flag gates
        // currencylocalid and every local amount column.
        long localCurrency = qParam.getCurLocal();
        // When true, the currencyid column keeps a currency only on Currency, Org, MeasureUnit and
        // ComAssist subtotals.
        boolean isShowCurrencyColumn = qParam.isAllCurrency();

        // Fetched once here and captured by the number column. The name column instead looks
        // accounts up through AssistBalanceContext each time it runs.
        AccountIndex accountIndex = AssistBalanceContext.get().getAccountIndex();

        // _rowtype
        rowConverter.add(new ColumnMeta<>("_rowtype", DataType.StringType, subtotal -> subtotal.getType().toString()));

        //获取辅助属性树的字段别名
        String treeAssistAlias = (String) ThreadCache.get("_tree_assist_field");

        // dimension
        for (int i = 0; i < assistFilterEntries.size(); i++) {
            // The entry decides the column's type: tree alias match, manual text assist, or
            // id-valued assist. index ties the column to getAssistValues().get(index) of the
            // subtotal's sample balance key.
            AssistFilterEntry assistFilterEntry = assistFilterEntries.get(i);
            // lambda闭包
            int index = i;
            // assval, assval1, assval2 ...
            String fieldKey = String.format("assval%s", i == 0 ? "" : i);

            // Only the field key equal to the cached tree alias gets this branch. Keys are
            // distinct, so at most one assist column matches, and none matches when the alias is
            // null.
            if (Objects.equals(treeAssistAlias, fieldKey)) { //辅助属性特殊处理
                // The tree column is typed String. It returns the attached tree category id when
                // there is one, and falls back to the raw assist value otherwise.
                rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType, subtotal -> {
                    // Total rows carry no dimension value, so every dimension column returns an
                    // empty or zero value for them instead of reading the sample key.
                    if (subtotal.getType() == SubtotalType.Total) {
                        return "";
                    } else if (null == subtotal.getAssistTreeCategoryVO()) {
                        return subtotal.getSampleBalanceKey().getAssistValues().get(index);
                    } else {
                        return subtotal.getAssistTreeCategoryVO().getId();
                    }
                }));
            } else {
                // Manual (text) assist entries become String columns that give "" on Total rows.
                // Other entries become Long columns that give 0L on Total rows.
                if (assistFilterEntry.isManualAssist()) {  // 文本辅助项
                    rowConverter.add(new ColumnMeta<>(fieldKey, DataType.StringType, subtotal -> {
                        if (subtotal.getType() == SubtotalType.Total) {
                            return "";
                        }
                        return subtotal.getSampleBalanceKey().getAssistValues().get(index);
                    }));
                } else {
                    rowConverter.add(new ColumnMeta<>(fieldKey, DataType.LongType, subtotal -> {
                        if (subtotal.getType() == SubtotalType.Total) {
                            return 0L;
                        }
                        // The value is returned as stored in the sample key's assist value list at
                        // this column's index.
                        return subtotal.getSampleBalanceKey().getAssistValues().get(index);
                    }));
                }
            }
        }

        // number
        rowConverter.add(new ColumnMeta<>("number", DataType.StringType, subtotal -> {
            // Total rows skip the account lookup and show a blank number.
            if (subtotal.getType() == SubtotalType.Total) {
                return "";
            }
            // Resolves the account id through the captured AccountIndex to read its number.
            return accountIndex.getAccountVO(subtotal.getSampleBalanceKey().getAccountId()).getNumber();
        }));
        // account
        rowConverter.add(new ColumnMeta<>("account", DataType.LongType, subtotal -> {
            if (subtotal.getType() == SubtotalType.Total) {
                return 0L;
            }
            return subtotal.getSampleBalanceKey().getAccountId();
        }));
        // currencyid
        rowConverter.add(new ColumnMeta<>("currencyid", DataType.LongType, subtotal -> {
            // If isShowCurrencyColumn is false, every row type, Total included, gets the key's
            // currency id. If it is true, only Currency, Org, MeasureUnit and ComAssist subtotals
            // do. For example, with all currencies shown, an account-level or Total row gets 0L.
            boolean isSetOriginCurrency = (isShowCurrencyColumn && (SubtotalType.Currency == subtotal.getType()
                    || SubtotalType.Org == subtotal.getType()
                    || SubtotalType.MeasureUnit == subtotal.getType()
                    || SubtotalType.ComAssist == subtotal.getType())
                    || (!isShowCurrencyColumn));
            if (isSetOriginCurrency) {
                return subtotal.getSampleBalanceKey().getCurrencyId();
            }
            return 0L;
        }));

        // orgid
        rowConverter.add(new ColumnMeta<>("orgid", DataType.LongType, subtotal -> {
            // Only Org, MeasureUnit and ComAssist subtotals expose an org id. All other row types
            // report 0L.
            if (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist) {
                return subtotal.getSampleBalanceKey().getOrgId();
            }
            return 0L;
        }));

        // sub measure unit
        rowConverter.add(new ColumnMeta<>("measureunit", DataType.LongType, subtotal -> {
            // Measure unit id and name are filled only on MeasureUnit subtotals; other rows get 0L
            // and "".
            if (subtotal.getType() != SubtotalType.MeasureUnit) {
                return 0L;
            }
            return subtotal.getSampleBalanceKey().getMeasureUnitId();
        }));
        rowConverter.add(new ColumnMeta<>("measureunitname", DataType.StringType, subtotal -> {
            if (subtotal.getType() != SubtotalType.MeasureUnit) {
                return "";
            }
            return subtotal.getSampleBalanceKey().getMeasureUnitName();
        }));

        // Shared by currencylocalid and every local amount column built below, so all of them
        // switch together.
        boolean isHideLocalAmount = localCurrency == 0;
        // currencylocalid
        rowConverter.add(new ColumnMeta<>("currencylocalid", DataType.LongType, subtotal -> {
            // When a local currency is set, every row enters the block. Total rows get
            // qParam.getCurLocal() and the others get their org's currency from getOrgCurMap. When
            // the local currency is 0, only Org, MeasureUnit or ComAssist rows with showOrg on
            // enter the block. For example, with curLocal 0 and showOrg on, an Org row for org 100
            // reads getOrgCurMap().get(100), while a Total row falls through to localCurrency,
            // which is 0.
            if ((qParam.isShowOrg() && (subtotal.getType() == SubtotalType.Org
                    || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount) {
                if (subtotal.getType() == SubtotalType.Total) {
                    return qParam.getCurLocal();
                }
                return qParam.getOrgCurMap().get(subtotal.getSampleBalanceKey().getOrgId());
            }
            return localCurrency;
        }));

        // comassist
        for (int i = 0; i < comassistLength; i++) {
            // Column names are 1-based while the value index is 0-based. For example, i = 0 gives
            // "comassist1id", read from getComAssistVals().get(0).
            int index = i;
            rowConverter.add(new ColumnMeta<>(String.format("comassist%sid", i + 1), DataType.LongType, subtotal -> {
                // Only a non-Total subtotal with no nested subtotals shows its own comassist
                // value; subtotals that have nested subtotals get 0L.
                if ((subtotal.getType() == SubtotalType.Total) || (!subtotal.getNestSubtotals().isEmpty())) {
                    return 0L;
                }
                return subtotal.getSampleBalanceKey().getComAssistVals().get(index);
            }));
        }
        // name
        rowConverter.add(new ColumnMeta<>("name", DataType.StringType, subtotal -> {
            // Total rows get the localized total label from ReportMulLang. All others get the
            // account's name from the context lookup.
            if (subtotal.getType() == SubtotalType.Total) {
                return ReportMulLang.getHeJi();
            } else {
                return AssistBalanceContext.getAccountVOById(subtotal.getSampleBalanceKey().getAccountId()).getName();
            }
        }));

        // This column exists only when report amounts are requested. The column count, and the
        // positions of everything after it, change with that option.
        if (rptCurrency.isPresent()) {
            // currencyrptid
            rowConverter.add(new ColumnMeta<>("currencyrptid", DataType.LongType, subtotal -> rptCurrency.get()));
        }
        //辅助属性树结构
        rowConverter.add(new ColumnMeta<>("treeid", DataType.LongType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getId()
        ));

        // The parent id comes from the parent point's tree category. Rows without a parent point
        // get null.
        rowConverter.add(new ColumnMeta<>("treeparent", DataType.LongType, subtotal -> {
            if (null != subtotal.getParentPoint()) {
                return subtotal.getParentPoint().getAssistTreeCategoryVO().getId();
            }
            return null;
        }));

        // This and the next tree columns (name, number, long number, level, leaf) copy fields from
        // the subtotal's tree category and are null when no category is attached.
        rowConverter.add(new ColumnMeta<>("treename", DataType.StringType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getName()
        ));

        rowConverter.add(new ColumnMeta<>("treenumber", DataType.StringType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getNumber()
        ));

        rowConverter.add(new ColumnMeta<>("longnumber", DataType.StringType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getLongNumber()
        ));

        rowConverter.add(new ColumnMeta<>("treelevel", DataType.IntegerType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : subtotal.getAssistTreeCategoryVO().getLevel()
        ));

        // The boolean leaf flag is stored as an integer, 1 for a leaf and 0 otherwise.
        rowConverter.add(new ColumnMeta<>("treeleaf", DataType.IntegerType, subtotal ->
                null == subtotal.getAssistTreeCategoryVO() ? null : (subtotal.getAssistTreeCategoryVO().getIsLeaf() ? 1 : 0)
        ));


        // The amount groups are appended in this order: year begin, period begin, period, year
        // accumulated, period end. Each gets the same hide-local and show-org flags, so their
        // local columns follow one rule.
        buildYearBegin(isHideLocalAmount, qParam.isShowOrg());
        buildPeriodBegin(isHideLocalAmount, qParam.isShowOrg());
        buildPeriod(isHideLocalAmount, qParam.isShowOrg());
        buildYearAccumulated(isHideLocalAmount, qParam.isShowOrg());
        buildPeriodEnd(isHideLocalAmount, qParam.isShowOrg());
    }

    /**
     * 构建年初数列
     */
    private void buildYearBegin(boolean isHideLocalAmount, boolean isShowOrg) {
        // YearBeginDebitFor
        rowConverter.add(new ColumnMeta<>("yearbegindebitfor", DataType.BigDecimalType, subtotal -> {
            // Foreign-currency amounts come from the optional origin unit and default to zero when
            // it is absent, whatever the row type.
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearBeginDebit() : BigDecimal.ZERO;
        }));

        // YearBeginCreditFor
        rowConverter.add(new ColumnMeta<>("yearbegincreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearBeginCredit() : BigDecimal.ZERO;
        }));

        // YearBeginDebitLocal
        rowConverter.add(new ColumnMeta<>("yearbegindebitlocal", DataType.BigDecimalType, subtotal -> {
            // This uses the same gate as currencylocalid. Local amounts appear when a local
            // currency is set, or when showOrg is on for an Org, MeasureUnit or ComAssist row;
            // otherwise the value is zero. Unlike origin, qty and rpt, getLocal is read directly,
            // not as an Optional.
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getYearBeginDebit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // YearBeginCreditLocal
        rowConverter.add(new ColumnMeta<>("yearbegincreditlocal", DataType.BigDecimalType, subtotal -> {
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getYearBeginCredit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Qty
        rowConverter.add(new ColumnMeta<>("yearbegindebitqty", DataType.BigDecimalType, subtotal -> {
            // Quantities are reported only on MeasureUnit subtotals. Other rows get zero even if a
            // quantity unit exists.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginDebit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearBeginCredit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Rpt
        rowConverter.add(new ColumnMeta<>("yearbegindebitrpt", DataType.BigDecimalType, subtotal -> {
            // Report-currency amounts have no row-type filter and default to zero when absent.
            // They are computed whether or not the currencyrptid column was added.
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearBeginDebit() : BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("yearbegincreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearBeginCredit() : BigDecimal.ZERO;
        }));
    }

    /**
     * 构建期初数列
     */
    private void buildPeriodBegin(boolean isHideLocalAmount, boolean isShowOrg) {
        // BeginDebitFor
        rowConverter.add(new ColumnMeta<>("begindebitfor", DataType.BigDecimalType, subtotal -> {
            // This group follows the same four-part pattern as the year-begin group, reading the
            // period-begin debit and credit figures.
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getBeginDebit() : BigDecimal.ZERO;
        }));
        // BeginCreditFor
        rowConverter.add(new ColumnMeta<>("begincreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getBeginCredit() : BigDecimal.ZERO;
        }));

        // BeginDebitLocal
        rowConverter.add(new ColumnMeta<>("begindebitlocal", DataType.BigDecimalType, subtotal -> {
            // This applies the same local-amount gate as the other groups, so hiding local amounts
            // zeroes the period-begin local columns too.
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getBeginDebit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // BeginCreditLocal
        rowConverter.add(new ColumnMeta<>("begincreditlocal", DataType.BigDecimalType, subtotal -> {
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getBeginCredit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Qty
        rowConverter.add(new ColumnMeta<>("begindebitqty", DataType.BigDecimalType, subtotal -> {
            // Period-begin quantities follow the MeasureUnit-only rule; every other subtotal type
            // yields zero.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginDebit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        rowConverter.add(new ColumnMeta<>("begincreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getBeginCredit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Rpt
        rowConverter.add(new ColumnMeta<>("begindebitrpt", DataType.BigDecimalType, subtotal -> {
            // Period-begin report amounts fall back to zero when the subtotal has no report unit.
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getBeginDebit() : BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("begincreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getBeginCredit() : BigDecimal.ZERO;
        }));
    }

    /**
     * 构建发生数列
     */
    private void buildPeriod(boolean isHideLocalAmount, boolean isShowOrg) {
        // DebitFor
        rowConverter.add(new ColumnMeta<>("debitfor", DataType.BigDecimalType, subtotal -> {
            // The period columns read the movement figures (getDebit/getCredit) rather than
            // balances, with the same zero default for a missing origin.
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getDebit() : BigDecimal.ZERO;
        }));
        // CreditFor
        rowConverter.add(new ColumnMeta<>("creditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getCredit() : BigDecimal.ZERO;
        }));

        // DebitLocal
        rowConverter.add(new ColumnMeta<>("debitlocal", DataType.BigDecimalType, subtotal -> {
            // Local movement is gated like the balances: shown when a local currency is set, or
            // for Org, MeasureUnit and ComAssist rows when showOrg is on.
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getDebit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // CreditLocal
        rowConverter.add(new ColumnMeta<>("creditlocal", DataType.BigDecimalType, subtotal -> {
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getCredit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Qty
        rowConverter.add(new ColumnMeta<>("debitqty", DataType.BigDecimalType, subtotal -> {
            // Period quantity movement appears only on MeasureUnit subtotals.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getDebit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        rowConverter.add(new ColumnMeta<>("creditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getCredit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Rpt
        rowConverter.add(new ColumnMeta<>("debitrpt", DataType.BigDecimalType, subtotal -> {
            // Report-currency movement defaults to zero when no report unit is present.
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getDebit() : BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("creditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getCredit() : BigDecimal.ZERO;
        }));
    }

    /**
     * 构建本年累计数列
     */
    private void buildYearAccumulated(boolean isHideLocalAmount, boolean isShowOrg) {
        // YearDebitFor
        rowConverter.add(new ColumnMeta<>("yeardebitfor", DataType.BigDecimalType, subtotal -> {
            // Year-to-date accumulated foreign amounts default to zero without an origin unit.
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearDebit() : BigDecimal.ZERO;
        }));
        // YearCreditFor
        rowConverter.add(new ColumnMeta<>("yearcreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getYearCredit() : BigDecimal.ZERO;
        }));

        // YearDebitLocal
        rowConverter.add(new ColumnMeta<>("yeardebitlocal", DataType.BigDecimalType, subtotal -> {
            // The same local gate applies here, so these year-to-date local columns stay
            // consistent with the other local columns.
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getYearDebit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // YearCreditLocal
        rowConverter.add(new ColumnMeta<>("yearcreditlocal", DataType.BigDecimalType, subtotal -> {
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getYearCredit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Qty
        rowConverter.add(new ColumnMeta<>("yeardebitqty", DataType.BigDecimalType, subtotal -> {
            // Year-to-date quantities are limited to MeasureUnit subtotals.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearDebit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        rowConverter.add(new ColumnMeta<>("yearcreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getYearCredit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Rpt
        rowConverter.add(new ColumnMeta<>("yeardebitrpt", DataType.BigDecimalType, subtotal -> {
            // Year-to-date report amounts fall back to zero without a report unit.
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearDebit() : BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("yearcreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getYearCredit() : BigDecimal.ZERO;
        }));
    }

    /**
     * 构建期末数列
     */
    private void buildPeriodEnd(boolean isHideLocalAmount, boolean isShowOrg) {
        // EndDebitFor
        rowConverter.add(new ColumnMeta<>("enddebitfor", DataType.BigDecimalType, subtotal -> {
            // The closing balance group is appended last, so its columns end the dataset row.
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getEndDebit() : BigDecimal.ZERO;
        }));
        // EndCreditFor
        rowConverter.add(new ColumnMeta<>("endcreditfor", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> origin = subtotal.getAmount().getOrigin();
            return origin.isPresent() ? origin.get().getEndCredit() : BigDecimal.ZERO;
        }));

        // EndDebitLocal
        rowConverter.add(new ColumnMeta<>("enddebitlocal", DataType.BigDecimalType, subtotal -> {
            // Closing local balances use the same gate; when it fails they are zero rather than
            // omitted, so the column set stays the same.
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getEndDebit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // EndCreditLocal
        rowConverter.add(new ColumnMeta<>("endcreditlocal", DataType.BigDecimalType, subtotal -> {
            if (((isShowOrg && (subtotal.getType() == SubtotalType.Org || subtotal.getType() == SubtotalType.MeasureUnit
                    || subtotal.getType() == SubtotalType.ComAssist))
                    || !isHideLocalAmount)) {
                BalanceUnitVO local = subtotal.getAmount().getLocal();
                return local.getEndCredit();
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Qty
        rowConverter.add(new ColumnMeta<>("enddebitqty", DataType.BigDecimalType, subtotal -> {
            // Closing quantities appear only on MeasureUnit subtotals.
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndDebit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        rowConverter.add(new ColumnMeta<>("endcreditqty", DataType.BigDecimalType, subtotal -> {
            if (subtotal.getType() == SubtotalType.MeasureUnit) {
                Optional<BalanceUnitVO> qty = subtotal.getAmount().getQty();
                return qty.isPresent() ? qty.get().getEndCredit() : BigDecimal.ZERO;
            } else {
                return BigDecimal.ZERO;
            }
        }));

        // Rpt
        rowConverter.add(new ColumnMeta<>("enddebitrpt", DataType.BigDecimalType, subtotal -> {
            // Closing report-currency balances default to zero when the report unit is absent.
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getEndDebit() : BigDecimal.ZERO;
        }));
        rowConverter.add(new ColumnMeta<>("endcreditrpt", DataType.BigDecimalType, subtotal -> {
            Optional<BalanceUnitVO> rpt = subtotal.getAmount().getRpt();
            return rpt.isPresent() ? rpt.get().getEndCredit() : BigDecimal.ZERO;
        }));
    }

    /**
     * Returns the field itself, so every call yields the same list instance and any change a
     * caller makes to it shows up in later calls.
     */
    @SdkDeprecated
    @Override
    public List<ColumnMeta<AssistBalanceSubtotal>> build() {
        return rowConverter;
    }
}
