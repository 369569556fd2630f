package kd.fi.gl.enums;

import kd.fi.gl.autotrans.AutoTransType;

/**
 * Where the amount of an automatic-transfer entry row comes from ("datasourcetype"); the codes are
 * those of AutoTransType.
 */
public enum AutoTransAmtTypeEnum {
    /**
     * valueOfHash returns the first match in this order, so the codes must stay unique.
     */
    TRANS_INTO_VALUE(AutoTransType.TRANS_INTO_VALUE, false),
    TRANS_OUT_ENDBAL_BY_RATE_VALUE(AutoTransType.TRANS_OUT_ENDBAL_BY_RATE_VALUE, false),
    TRANS_OUT_DEBIT_BY_RATE_VALUE(AutoTransType.TRANS_OUT_DEBIT_BY_RATE_VALUE, false),
    TRANS_OUT_CREDIT_BY_RATE_VALUE(AutoTransType.TRANS_OUT_CREDIT_BY_RATE_VALUE, false),
    TRANS_OUT_FORMULA_VALUE(AutoTransType.TRANS_OUT_FORMULA_VALUE, true),
    TRANS_IN_FORMULA_VALUE(AutoTransType.TRANS_IN_FORMULA_VALUE, true),
    TRANS_IN_REMAIN_VALUE(AutoTransType.TRANS_IN_REMAIN_VALUE, false),
    TRANS_OUT_RPT_VALUE(AutoTransType.TRANS_OUT_RPT_VALUE, true),
    TRANS_IN_RPT_VALUE(AutoTransType.TRANS_IN_RPT_VALUE, true),
    TRANS_OUT_EXCEL_VALUE(AutoTransType.TRANS_OUT_EXCEL_VALUE, true),
    TRANS_IN_EXCEL_VALUE(AutoTransType.TRANS_IN_EXCEL_VALUE, true),
    TRANS_OUT_BCM_FORMULA(AutoTransType.TRANS_OUT_BCM_FORMULA, true),
    TRANS_IN_BCM_FORMULA(AutoTransType.TRANS_IN_BCM_FORMULA, true),
    TRANS_OUT_DEBIT_BAL_BY_RATE(AutoTransType.TRANS_OUT_DEBIT_BAL_BY_RATE, false),
    TRANS_OUT_CREDIT_BAL_BY_RATE(AutoTransType.TRANS_OUT_CREDIT_BAL_BY_RATE, false);

    private final String value;
    /** the amount is worked out by an expression (formula, report, Excel, BCM formula), not taken from balances */
    private final boolean formulaKind;

    AutoTransAmtTypeEnum(String value, boolean formulaKind) {
        this.value = value;
        this.formulaKind = formulaKind;
    }

    /** The type of a code; null for an empty or unknown code. */
    public static AutoTransAmtTypeEnum valueOfHash(String value) {
        // Null is no type.
        if (value == null) {
            return null;
        }
        for (AutoTransAmtTypeEnum type : values()) {
            // The given code is trimmed before each comparison, so surrounding spaces are ignored.
            if (type.value.equals(value.trim())) {
                return type;
            }
        }
        return null;
    }

    /** 金额取值是否为公式类 */
    public static boolean checkIfFormulaKind(AutoTransAmtTypeEnum type) {
        // Null, as valueOfHash gives for an unknown code, counts as not a formula kind.
        return type != null && type.formulaKind;
    }
}
