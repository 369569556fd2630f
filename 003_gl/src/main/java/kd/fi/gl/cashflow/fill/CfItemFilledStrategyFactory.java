package kd.fi.gl.cashflow.fill;

import kd.fi.gl.cashflow.fill.strategy.AccountAssgrpFilled;
import kd.fi.gl.cashflow.fill.strategy.CfItemDefaultFilled;
import kd.fi.gl.cashflow.fill.strategy.CfItemDefaultNewFilled;
import kd.fi.gl.cashflow.fill.strategy.HistoryCfItemAssgrpFilled;
import kd.fi.gl.enums.CfItemFillingType;

/**
 * Picks how the designate forms fill a cash-flow item into the chosen vouchers: from the account's
 * dimensions, from the item last entered by hand for the same dimensions, or (no automatic filling)
 * the plain designation of the old or the new designate form.
 */
public class CfItemFilledStrategyFactory {

    private CfItemFilledStrategyFactory() {
    }

    /**
     * Never returns null. A null type is treated as no automatic filling.
     */
    public static CfItemFilledStrategy getFilledStrategy(CfItemFillingType filledType, CfItemFilledContext filledCtx) {
        CfItemFillingType type = filledType == null ? CfItemFillingType.NO_AUTO_FILLED : filledType;
        switch (type) {
            case ACCOUNT_ASSGRP_FILLED:
                return new AccountAssgrpFilled(filledCtx);
            case HISTORICAL_CFITEM_ASSGRP_FILLED:
                return new HistoryCfItemAssgrpFilled(filledCtx);
            case NO_AUTO_FILLED:
            default:
                // Unknown types also land here. The context's isNewDesignate picks the new
                // designate form's plain designation or the old one's.
                return filledCtx.isNewDesignate() ? new CfItemDefaultNewFilled(filledCtx)
                        : new CfItemDefaultFilled(filledCtx);
        }
    }
}
