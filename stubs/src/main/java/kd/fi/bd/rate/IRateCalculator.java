// Stand-in for the platform type kd.fi.bd.rate.IRateCalculator: not the real platform, only what the general ledger calls.
package kd.fi.bd.rate;

import java.math.BigDecimal;

/** Converts between original and local amounts with an exchange rate. */
public interface IRateCalculator {
    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int scale);

    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int scale);

    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision);
}
