/*
 * Turns the entered percent text of each fixed-ratio row into a decimal ratio keyed by row id; a
 * blank percent type is handled like type 0. Unparsable text stops the whole parse with a business
 * exception. The exception message carries the row's seq value and the text as entered.
 */
package kd.fi.gl.finalprocessing.parser.autotrans;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;

/**
 * 各转账行的转账比例（行 id ~ 比例，100% 为 1）：比例类型 0 取行上录入的比例（如 “50%” 或 “0.5”）。
 * 其余比例类型（比例表达式）的行不在结果中，按 0 处理。
 */
public class AutoTransPercentExpParser extends AbstractAutoTransExpParser<Map<String, BigDecimal>> {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public AutoTransPercentExpParser(AutoTransGenVchInfo schemeInfo) {
        super(schemeInfo);
    }

    @Override
    public Map<String, BigDecimal> parse() {
        Map<String, BigDecimal> result = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            String percentType = row.getString("percenttype");
            if (StringUtils.isBlank(percentType) || "0".equals(percentType)) {
                result.put(row.getString("autorowid"), toRatio(row.getString("percent"), row.getString("seq")));
            }
        }
        return result;
    }

    private static BigDecimal toRatio(String percent, String seq) {
        // A blank percent yields ratio 0 rather than an error.
        if (StringUtils.isBlank(percent)) {
            return BigDecimal.ZERO;
        }
        String text = percent.trim();
        try {
            if (text.endsWith("%")) {
                // Text ending in % drops the sign, trims again and divides by 100 with DECIMAL64
                // precision; e.g. "50 %" becomes 50 and then 0.5.
                return new BigDecimal(text.substring(0, text.length() - 1).trim()).divide(HUNDRED, MathContext.DECIMAL64);
            }
            // Text without % is taken as the ratio itself, so "0.5" and "50%" give the same value.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行的转账比例“%2$s”不是有效的数值。",
                    "AutoTransPercentExpParser_0", "fi-gl-opplugin"), seq, percent));
        }
    }
}
