package kd.fi.gl.formplugin.voucher.backcalculate;

/**
 * Groups of back calculators; within one row and edited field a group reacts only once.
 */
public enum BackCalculatorGroup {
	/** original amount, exchange rate and local amount */
	ORI_AMT_RATE_LOC_AMT,
	/** quantity, price and original amount */
	QUANTITY_PRICE_AMOUNT
}
