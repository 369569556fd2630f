/*
 * Keeps one back-calculation service for the whole class loader, fills it with six standard
 * calculators when the class loads, and passes register and backCalc calls straight to it.
 */
package kd.fi.gl.formplugin.voucher.backcalculate;

import kd.fi.gl.formplugin.voucher.backcalculate.impl.BackCalculateServiceImpl;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.ExchangeRateChanged;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.LocalAmountChanged;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.OriginalAmountChanged;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.OriginalAmountChangedInQPA;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.PriceChangedInQPA;
import kd.fi.gl.formplugin.voucher.backcalculate.impl.QuantityChangedInQPA;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * The one back-calculation service of the voucher edit form, with the standard calculators registered.
 */
public class BackCalculateServiceHelper {
	/**
	 * Static and shared by every caller: calculators passed to register go to this same instance
	 * that every backCalc call uses.
	 */
	private static final IBackCalculateService SERVICE = new BackCalculateServiceImpl();

	static {
		// Runs once on class loading, before any call through this class can reach the service.
		SERVICE.register(new OriginalAmountChanged(), new ExchangeRateChanged(), new LocalAmountChanged(),
				new OriginalAmountChangedInQPA(), new PriceChangedInQPA(), new QuantityChangedInQPA());
	}

	/**
	 * No instances; all access is through the static methods.
	 */
	private BackCalculateServiceHelper() {
	}

	public static void register(IBackCalculator... calculators) {
		SERVICE.register(calculators);
	}

	public static void backCalc(UpdateRowEventArgs args) {
		SERVICE.backCalc(args);
	}

	public static IBackCalculateService getService() {
		return SERVICE;
	}
}
