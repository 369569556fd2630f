package kd.fi.gl.formplugin.card.imp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row (card) of the period-close progress form: the org and the period shown for it. Card type
 * "0" waits, "1" succeeded (shown with the newly opened period), "-1" failed.
 */
public class ClosePeriodCard {

    public static final String TYPE_AWAIT = "0";
    public static final String TYPE_SUCCESS = "1";
    public static final String TYPE_FAILED = "-1";

    private final Long org;
    private final Object periodId;
    private final Long curPeriodId;
    private final String cardType;

    /**
     * Without a current period, a success card shows periodId.
     */
    public ClosePeriodCard(Long org, Object periodId, String cardType) {
        this(org, periodId, null, cardType);
    }

    public ClosePeriodCard(Long org, Object periodId, Long curPeriodId, String cardType) {
        this.org = org;
        this.periodId = periodId;
        this.curPeriodId = curPeriodId;
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }

    /**
     * The card's fields and values, in the entry of its card type.
     */
    public Map<String, Object> getFieldValues() {
        // A linked map keeps the org field before the period field, the order in which CardFactory
        // adds them.
        Map<String, Object> values = new LinkedHashMap<>(2);
        // A current period of null or 0 counts as unknown and falls back to periodId.
        if (TYPE_SUCCESS.equals(cardType)) {
            values.put("finish", org);
            // The book has moved on: a finished org shows the period now open.
            values.put("finish_period", curPeriodId != null && curPeriodId != 0L ? curPeriodId : toLong(periodId));
        } else if (TYPE_FAILED.equals(cardType)) {
            values.put("faield", org);
            values.put("failed_period", toLong(periodId));
        } else {
            // Any other card type, null included, goes to the waiting fields.
            values.put("company", org);
            values.put("period", toLong(periodId));
        }
        return values;
    }

    /**
     * Takes a Number or its text, e.g. "1001" gives 1001L; null stays null and other text throws
     * NumberFormatException.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
