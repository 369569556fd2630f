package kd.fi.gl.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.enums.acct.AcctFetchType;

/**
 * 合并报表取数类型字段: fetch type -> the balance select expression that computes it, aliased as the fetch
 * type ("endlocal-yeardebitlocal+yearcreditlocal as CY"). Amounts are written with the local currency
 * fields; callers switch "local" to "for" for an original currency. Balance types (opening, closing and
 * year-opening balances) and amount types (period and year-to-date amounts, P&L amounts) are kept apart;
 * quantity types go with their kind.
 */
public class BCMAcctFiled {

    /**
     * Each fetch type belongs in exactly one of these arrays; the arrays decide which map returns
     * its expression.
     */
    private static final AcctFetchType[] BALANCE_TYPES = {AcctFetchType.CY, AcctFetchType.JFCY, AcctFetchType.DFCY,
        AcctFetchType.C, AcctFetchType.JC, AcctFetchType.DC, AcctFetchType.Y, AcctFetchType.JY, AcctFetchType.DY,
        AcctFetchType.QC, AcctFetchType.QY};

    private static final AcctFetchType[] ACCT_TYPES = {AcctFetchType.SY, AcctFetchType.SL, AcctFetchType.FS,
        AcctFetchType.JF, AcctFetchType.DF, AcctFetchType.LJ, AcctFetchType.JL, AcctFetchType.DL, AcctFetchType.QJF,
        AcctFetchType.QDF, AcctFetchType.QJL, AcctFetchType.QDL};

    /**
     * The maps are unmodifiable, so a caller that switches "local" to "for" must build new strings
     * rather than edit the entries.
     */
    private static final Map<String, String> FETCH_TYPE_BALANCE = Collections.unmodifiableMap(buildFieldMap(BALANCE_TYPES));

    private static final Map<String, String> FETCH_TYPE_ACCT = Collections.unmodifiableMap(buildFieldMap(ACCT_TYPES));

    private BCMAcctFiled() {
    }

    /**
     * 余额类取数类型
     */
    public static Map<String, String> getFetchTypeBalance() {
        return FETCH_TYPE_BALANCE;
    }

    /**
     * 发生额类取数类型
     */
    public static Map<String, String> getFetchTypeAcct() {
        return FETCH_TYPE_ACCT;
    }

    /**
     * Builds one select expression per fetch type, keyed by fetch type. A duplicate fetch type
     * keeps only the last expression.
     */
    private static Map<String, String> buildFieldMap(AcctFetchType[] fetchTypes) {
        // The field set passed here decides which currency columns every expression names.
        AcctFetchType.BalanceFields localFields = AcctFetchType.BalanceFields.createLocalOrForFields(true);
        Map<String, String> fieldMap = new HashMap<>(fetchTypes.length * 2);
        for (AcctFetchType fetchType : fetchTypes) {
            StringBuilder expression = new StringBuilder();
            // The parts are appended with no separator, so any operators and spacing must already
            // be in them, as in "endlocal-yeardebitlocal+yearcreditlocal".
            for (Object part : fetchType.getBalanceIndexs(localFields)) {
                expression.append(part);
            }
            // Example: CY yields "<its parts> as CY", so the result column carries the fetch
            // type's name.
            fieldMap.put(fetchType.getFetchType(), expression.append(" as ").append(fetchType.getFetchType()).toString());
        }
        return fieldMap;
    }
}
