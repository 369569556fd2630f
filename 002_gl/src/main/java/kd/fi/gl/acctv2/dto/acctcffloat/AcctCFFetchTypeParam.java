/*
 * Translates a fetch type code into the row column that holds its amount: FS reads amount and LJ
 * reads yearamount, and the lookup table is built once when the class loads.
 */
package kd.fi.gl.acctv2.dto.acctcffloat;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.util.StringUtils;

public class AcctCFFetchTypeParam {
    public static final String FS = "FS";
    public static final String LJ = "LJ";
    private static final Map<String, String> FETCHJTYPE_FIELD = new HashMap<>();

    static {
        FETCHJTYPE_FIELD.put(FS, "amount");
        FETCHJTYPE_FIELD.put(LJ, "yearamount");
    }

    public static Map<String, String> getFetchTypeFieldMap() {
        return Collections.unmodifiableMap(FETCHJTYPE_FIELD);
    }

    /**
     * The code is uppercased before the lookup, so "lj" also reads yearamount; a null or empty
     * code returns zero without touching the row.
     */
    public static BigDecimal rowAmountByFetchType(Row row, String fetchType) {
        if (StringUtils.isNotEmpty(fetchType)) {
            String fieldKey = fetchType.toUpperCase();
            String field = FETCHJTYPE_FIELD.get(fieldKey);
            return row.getBigDecimal(field);
        }
        return BigDecimal.ZERO;
    }
}
