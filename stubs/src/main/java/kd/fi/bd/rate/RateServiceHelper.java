// Stand-in for the platform type kd.fi.bd.rate.RateServiceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.BillParamUtil;

/**
 * Exchange rates from the 'bd_exrate_tree' objects of the store (exctable, orgcur, cur, effectdate,
 * expirydate, excval = direct rate, indirectexrate, quotation "1" = indirect, precision).
 */
public class RateServiceHelper {
    public static final String ENTITY = "bd_exrate_tree";
    public static final int DEFAULT_PRECISION = 10;

    private static DynamicObject findRate(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        DynamicObject best = null;
        for (DynamicObject r : BdStore.all(ENTITY)) {
            if (BdStore.refId(r, "orgcur") != sourceCurrencyId || BdStore.refId(r, "cur") != targetCurrencyId) {
                continue;
            }
            if (tableId != null && tableId != 0L && BdStore.refId(r, "exctable") != tableId) {
                continue;
            }
            Date effect = r.getDate("effectdate");
            Date expiry = r.getDate("expirydate");
            if (date != null && ((effect != null && effect.after(date)) || (expiry != null && expiry.before(date)))) {
                continue;
            }
            if (best == null || (effect != null && (best.getDate("effectdate") == null || effect.after(best.getDate("effectdate"))))) {
                best = r;
            }
        }
        return best;
    }

    public static ExchangeRate getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        RateType type = getRateType(sourceCurrencyId, targetCurrencyId, date);
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return new ExchangeRate(BigDecimal.ONE, BigDecimal.ONE, type, DEFAULT_PRECISION);
        }
        DynamicObject r = findRate(sourceCurrencyId, targetCurrencyId, tableId, date);
        if (r == null) {
            return null;
        }
        BigDecimal direct = r.getBigDecimal("excval");
        BigDecimal indirect = r.getBigDecimal("indirectexrate");
        if ((indirect == null || indirect.signum() == 0) && direct != null && direct.signum() != 0) {
            indirect = BigDecimal.ONE.divide(direct, DEFAULT_PRECISION, RoundingMode.HALF_UP);
        }
        int precision = r.getInt("precision") > 0 ? r.getInt("precision") : DEFAULT_PRECISION;
        return new ExchangeRate(direct, indirect, type, precision);
    }

    public static ExchangeRate getDefaultOne() {
        return new ExchangeRate(BigDecimal.ONE, BigDecimal.ONE, RateType.DIRECT_RATE, DEFAULT_PRECISION);
    }

    public static int getRatePrecision(Long sourceCurrencyId, Long targetCurrencyId, Long tableId, Date date) {
        ExchangeRate rate = getExchangeRate(sourceCurrencyId, targetCurrencyId, tableId, date);
        return rate == null ? DEFAULT_PRECISION : rate.getPrecision();
    }

    public static boolean isEnableIndirectRateConversion() {
        return BillParamUtil.getBooleanValue("bd", "fi.bd.exrate.indirectconversion", false);
    }

    public static RateType getRateType(Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (!isEnableIndirectRateConversion() || sourceCurrencyId == null || sourceCurrencyId.equals(targetCurrencyId)) {
            return RateType.DIRECT_RATE;
        }
        DynamicObject r = findRate(sourceCurrencyId, targetCurrencyId, null, date);
        return r != null && "1".equals(r.getString("quotation")) ? RateType.INDIRECT_RATE : RateType.DIRECT_RATE;
    }

    public static Map<Long, RateType> batchGetRateType(Set<Long> sourceCurrencyIds, long targetCurrencyId, Date date) {
        Map<Long, RateType> result = new HashMap<>();
        for (Long id : sourceCurrencyIds) {
            result.put(id, getRateType(id, targetCurrencyId, date));
        }
        return result;
    }
}
