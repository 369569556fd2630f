/*
 * Loops once over the transfer rows and fills a map keyed by row id. The book's base currency,
 * rate table and a single date are fetched before the loop and shared by every rate lookup.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

/**
 * 各转账行的汇率（行 id ~ 汇率）：行上录入了汇率时取录入值；行币别为空或为本位币时为 1；
 * 否则按账簿汇率表取行币别对本位币在记账日期的直接汇率
 */
public class AutoTransCurrencyParser extends AbstractAutoTransExpParser<Map<String, BigDecimal>> {

    public AutoTransCurrencyParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, BigDecimal> parse() {
        Map<String, BigDecimal> result = new HashMap<>(entries.size());
        long baseCurrencyId = accountBookInfo.getBaseCurrencyId();
        long exRateTableId = accountBookInfo.getExrateTableId();
        // Without a business date, the current system time is used for the lookup.
        Date date = schemeInfo.getBizDate() == null ? new Date() : schemeInfo.getBizDate();
        for (DynamicObject row : entries) {
            String rowId = row.getString("autorowid");
            BigDecimal rate = row.getBigDecimal("rate");
            long currencyId = row.getLong("currencyid_id");
            // An entered rate of zero counts as not entered; e.g. rate 0 with a foreign currency
            // falls through to the table lookup.
            if (rate != null && rate.signum() != 0) {
                result.put(rowId, rate);
            } else if (currencyId == 0L || currencyId == baseCurrencyId) {
                result.put(rowId, BigDecimal.ONE);
            } else {
                ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(currencyId, baseCurrencyId, exRateTableId, date);
                // When the table yields no direct rate, the row is left out of the map, so callers
                // get null for it.
                if (exchangeRate != null && exchangeRate.getDirectRate() != null) {
                    result.put(rowId, exchangeRate.getDirectRate());
                }
            }
        }
        return result;
    }
}
