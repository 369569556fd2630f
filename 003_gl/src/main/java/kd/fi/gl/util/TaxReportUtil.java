package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.gl.enums.TaxReportFetchrule;

/**
 * Choices of the tax report formulas.
 */
public class TaxReportUtil {

    private static final String BALANCE_SHEET = "balancesheet";

    /** the rules of balance-sheet lines: balances and amounts of the accounts */
    private static final Set<TaxReportFetchrule> BALANCE_RULES = EnumSet.of(TaxReportFetchrule.YEARBEGINLOCAL,
            TaxReportFetchrule.ENDLOCAL, TaxReportFetchrule.BEGINLOCAL, TaxReportFetchrule.DEBITLOCAL,
            TaxReportFetchrule.CREDITLOCAL, TaxReportFetchrule.YEARDEBITLOCAL, TaxReportFetchrule.YEARCREDITLOCAL);

    private TaxReportUtil() {
    }

    /**
     * The fetch rules a formula of the report type may use: balances for the balance sheet, profit
     * and loss amounts for the other statements.
     */
    public static List<ComboItem> getComboItems(String type) {
        // Any other type, null included, gets the profit and loss rules.
        boolean balanceSheet = BALANCE_SHEET.equals(type);
        List<ComboItem> items = new ArrayList<>(TaxReportFetchrule.values().length);
        for (TaxReportFetchrule rule : TaxReportFetchrule.values()) {
            boolean balanceRule = BALANCE_RULES.contains(rule);
            // A rule passing either test is added once, in the enum's order.
            boolean plRule = rule.isCurPL() || rule.isLastYearPL() || rule.isLastSamePeriodPL();
            if (balanceSheet ? balanceRule : plRule) {
                items.add(new ComboItem(new LocaleString(rule.getName()), rule.getType()));
            }
        }
        return items;
    }
}
