/*
 * Lists five organization setups, each holding a fixed string code from "1" to "5" that getValue
 * returns.
 */
package kd.fi.gl.report;

import kd.sdk.annotation.SdkDeprecated;

public enum OrgType {

	/**
	 * 单主体。
	 */
	ENTITY("1"),

	/**
	 * 准虚拟化-单主体
	 */
	VIRTUAL_S("2"),

	/**
	 * 准虚拟化-多主体
	 */
	VIRTUAL_M("3"),

	/**
	 * 多主体商品化。
	 */
	MUL_ENTITY_S("4"),

	/**
	 * 多主体非商品化。
	 */
	MUL_ENTITY_M("5");

	private String value;

	private OrgType(String value) {
		this.value = value;
	}

	@SdkDeprecated
	public String getValue() {
		return value;
	}
}
