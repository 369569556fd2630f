/*
 * Defines the string codes for the adjustment order and maps the key of the confirm button clicked
 * to one of them.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

/**
 * 断号调整方式
 */
public class BreakPointAdjustmentType {

	/**
	 * 自动调整
	 */
	public static final String AUTO = "0";

	/**
	 * 按入账日期排序
	 */
	public static final String BOOKED_DATE = "1";

	/**
	 * 按业务日期排序
	 */
	public static final String BUSINESS_DATE = "2";

	/**
	 * 按创建人排序
	 */
	public static final String CREATOR = "3";

	/**
	 * Any key other than the three listed yields CREATOR. A null itemKey throws
	 * NullPointerException in the string switch.
	 */
	public static String parseType(String itemKey) {
		switch (itemKey) {
			case "btnconfirm":
				return AUTO;
			case "dateconfirm":
				return BOOKED_DATE;
			case "bizdateconfirm":
				return BUSINESS_DATE;
			default:
				return CREATOR;
		}
	}
}
