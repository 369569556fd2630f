/*
 * Holds one profit and loss amount bucket. Its key is a string joined with underscores, and `init`
 * splits that key into group, unit and currency ids plus optional custom dimension ids, using the
 * program info. The amounts sit in a map under "loc", "org" and "qty", and the getters return zero
 * when an entry is missing. `add` merges another bucket's amounts into this one key by key, and
 * `needGenVchEntry` reports whether any amount is non-zero. The id getters return null until
 * `init` has run, because the constructor stores only the key and the map.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.util.CommonAssistUtil;

public class YearProfitAcctDTO {
    private Long curId;
    private Long grpId;
    private Long unitId;
    private final String key;
    private final HashMap<String, BigDecimal> amountVal;
    /**
     * Starts empty. It stays empty when custom dimensions are off or when the key has no dimension
     * part after the currency id.
     */
    private Map<String, Long> comAssistMap = new HashMap<>(8);
    /**
     * 是否启用自定义核算维度
     */
    private boolean enableComAssist;

    private boolean enableMulCur;

    /**
     * The amount map is stored as passed, so `add` changes the caller's map as well.
     */
    public YearProfitAcctDTO(String key, HashMap<String, BigDecimal> amountVal) {
        this.key = key;
        this.amountVal = amountVal;
    }

    void init(TransPLProgramInfo info) {
        // The key layout is group_unit_currency, optionally followed by dimension ids. For
        // example, "10_20_30_7_8" gives group 10, unit 20, currency 30 and dimensions 7 and 8. A
        // key with fewer than three segments throws ArrayIndexOutOfBoundsException, and a
        // non-numeric segment throws NumberFormatException.
        String[] spilt = key.split("_");
        this.grpId = Long.valueOf(spilt[0]);
        this.unitId = Long.valueOf(spilt[1]);
        this.curId = Long.valueOf(spilt[2]);

        this.enableComAssist = info.getComAssistCount() > 0;
        if (this.enableComAssist) {
            // The offset skips the three leading ids and their three underscores. For
            // "10_20_30_7_8" it is 2+2+2+3=9, which leaves "7_8".
            int startIndex = spilt[0].length() + spilt[1].length() + spilt[2].length() + 3;
            // When the key ends at the currency id, or just after its underscore, the offset
            // reaches the end of the key and no dimension map is built.
            if (startIndex < key.length()) {
                this.comAssistMap = parseComAssist(key.substring(startIndex));
            }
        }
        // Multi-currency is flagged whenever the program has at least one local currency config
        // entry.
        this.enableMulCur = !info.getLocalCurrencyConfig().isEmpty();
    }

    private Map<String, Long> parseComAssist(String comAssistKey) {
        Map<String, Long> comAssistMap = new HashMap<>(8);
        String[] comAssistValues = comAssistKey.split("_");
        for (int i = 0; i < comAssistValues.length; i++) {
            // Position i fills dimension field i+1, so the first value after the currency id goes
            // to field 1.
            comAssistMap.put(CommonAssistUtil.getComassistField(i + 1), Long.parseLong(comAssistValues[i]));
        }
        return comAssistMap;
    }

    /**
     * Returns true as soon as any amount, quantity included, is non-zero. An empty map yields
     * false.
     */
    public boolean needGenVchEntry() {
        for (BigDecimal value : amountVal.values()) {
            if (value.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    public void add(YearProfitAcctDTO forAdd) {
        for (Map.Entry<String, BigDecimal> entry : forAdd.getAmountVal().entrySet()) {
            // Keys missing here start from zero, so each key ends up holding the sum of both
            // buckets. The other bucket is not changed.
            this.amountVal.put(entry.getKey(), this.amountVal.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(entry.getValue()));
        }
    }

    public Long getCurId() {
        return curId;
    }

    public BigDecimal getLoc() {
        return amountVal.getOrDefault("loc", BigDecimal.ZERO);
    }

    public BigDecimal getOrg() {
        return amountVal.getOrDefault("org", BigDecimal.ZERO);
    }

    public BigDecimal getQty() {
        return amountVal.getOrDefault("qty", BigDecimal.ZERO);
    }

    public Long getGrpId() {
        return grpId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public Map<String, Long> getComAssistMap() {
        return comAssistMap;
    }

    public boolean isEnableComAssist() {
        return enableComAssist;
    }

    public boolean isEnableMulCur() {
        return enableMulCur;
    }

    public HashMap<String, BigDecimal> getAmountVal() {
        return amountVal;
    }
}
