package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.fi.gl.enums.AmortStyle;

/**
 * The amortization info getter of an amortization style: by start and end date for the date style,
 * by period count for the others.
 */
public class AmortInfoGetterFactory {

    private AmortInfoGetterFactory() {
    }

    /**
     * The getter keeps scheme state, so instances are not shared between schemes.
     */
    public static IAmortInfoGetter get(AmortStyle amortStyle) {
        if (amortStyle == AmortStyle.DATE) {
            return new DateStyleInfoGetter();
        }
        // Every other style, null included, uses the per-period rules unchanged. Each call returns
        // a new, unbound getter, and build must be called before use.
        return new AbstractAmortInfoGetter() {
        };
    }
}
