package kd.fi.gl.formplugin.voucher.backcalculate;

import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

/**
 * Runs the registered back calculators for an edited entry field.
 */
public interface IBackCalculateService {
	void register(IBackCalculator... calculators);

	void backCalc(UpdateRowEventArgs args);

	/**
	 * Ignore marks are kept per row and field, and in the three-argument forms per calculator
	 * group too.
	 */
	void setIgnore(int rowIndex, String field);

	void setIgnore(int rowIndex, String field, String group);

	boolean isIgnore(int rowIndex, String field);

	boolean isIgnore(int rowIndex, String field, String group);
}
