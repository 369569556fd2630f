/*
 * Cash flow item categories coded "1" to "4", read through getValue.
 */
package kd.fi.gl.enums;

public enum CashStatusType {
	/**
	 * 主表项目
	 */
	MAINITEM("1"),
	/**
	 * 补充资料
	 */
	SUPPITEM("2"),
	/**
	 * 现金及现金等价物
	 */
	CASHITEM("3"),
	/**
	 * 损益调整
	 */
	PROFIT("4");
	private String value;

	CashStatusType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
