package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Fetch rules of a tax or statement report expression (entry field fetchrule). type is the value
 * the expression stores and the key its account amounts are kept under.
 */
public enum TaxReportFetchrule {
    /**
     * Each type is stored in expressions and used as a key, so it must stay unique and unchanged.
     * YEARBEGINLOCAL and YEARBEGINLOCALX share a label but not a type.
     */
    YEARBEGINLOCAL("1", "年初余额"),
    ENDLOCAL("2", "期末余额"),
    PLDEBITLOCAL("3", "本期损益借方发生额"),
    PLCREDITLOCAL("4", "本期损益贷方发生额"),
    YEARPLDEBITLOCAL("5", "本年损益借方累计发生额"),
    YEARPLCREDITLOCAL("6", "本年损益贷方累计发生额"),
    BEGINLOCAL("7", "期初余额"),
    DEBITLOCAL("8", "本期借方发生额"),
    CREDITLOCAL("9", "本期贷方发生额"),
    YEARDEBITLOCAL("10", "本年借方累计发生额"),
    YEARCREDITLOCAL("11", "本年贷方累计发生额"),
    YEARBEGINLOCALX("12", "年初余额"),
    LASTYEARDEBITLOCAL("13", "上年损益借方累计发生额"),
    LASTYEARCREDITLOCAL("14", "上年损益贷方累计发生额"),
    LASTSAMEPERIODDEBIT("15", "上年同期损益借方发生额"),
    LASTSAMEPERIODCREDIT("16", "上年同期损益贷方发生额"),
    LASTSAMEPERIODYDEBIT("17", "上年同期损益借方累计发生额"),
    LASTSAMEPERIODYCREDIT("18", "上年同期损益贷方累计发生额");

    private final String type;
    private final String name;

    TaxReportFetchrule(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The resource id is "TaxReportFetchrule_" plus type in project fi-gl-common, e.g.
        // "TaxReportFetchrule_2" for ENDLOCAL.
        return ResManager.loadKDString(name, "TaxReportFetchrule_" + type, "fi-gl-common");
    }

    /**
     * Rules on the profit and loss of the current period or year.
     */
    public boolean isCurPL() {
        // Only the four profit-and-loss rules of this period and this year; the last-year and
        // same-period rules have their own tests.
        return this == PLDEBITLOCAL || this == PLCREDITLOCAL || this == YEARPLDEBITLOCAL || this == YEARPLCREDITLOCAL;
    }

    public boolean isLastYearPL() {
        return this == LASTYEARDEBITLOCAL || this == LASTYEARCREDITLOCAL;
    }

    public boolean isLastSamePeriodPL() {
        return this == LASTSAMEPERIODDEBIT || this == LASTSAMEPERIODCREDIT || this == LASTSAMEPERIODYDEBIT
                || this == LASTSAMEPERIODYCREDIT;
    }

    /**
     * The rule stored as type, or null for an unknown value.
     */
    public static TaxReportFetchrule getValue(String type) {
        for (TaxReportFetchrule rule : values()) {
            // A null type matches nothing and gives null.
            if (rule.type.equals(type)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The display name of the rule stored as type, or "" for an unknown value.
     */
    public static String getName(String type) {
        TaxReportFetchrule rule = getValue(type);
        return rule == null ? "" : rule.getName();
    }
}
