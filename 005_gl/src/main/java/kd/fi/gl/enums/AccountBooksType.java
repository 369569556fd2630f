/*
 * Main and deputy book types, whose codes "1" and "2" are returned by getValue.
 */
package kd.fi.gl.enums;

import kd.sdk.annotation.SdkDeprecated;

public enum AccountBooksType {
	/**
	 * 主账簿
	 */
	MAIN_BOOK("1"),
	/**
	 * 辅助账簿
	 */
	DEPUTY_BOOK("2");;
	
	private String type;
	
	private AccountBooksType(String type) {
		this.type = type;
	}
	
	@SdkDeprecated
	public String getValue() {
		return type;
	}
}
