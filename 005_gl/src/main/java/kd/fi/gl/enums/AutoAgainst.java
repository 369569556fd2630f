/*
 * Offset modes for automatic reversal, coded "0" for none, "1" for red and "2" for blue; getValue
 * returns the code.
 */
package kd.fi.gl.enums;

import kd.sdk.annotation.SdkDeprecated;

public enum AutoAgainst {
/**
 * 不对冲
 */
NOT_AGAINST("0"),
/**
 * 红冲
 */
RED_AGAINST("1"),
/**
 * 蓝字对冲
 */
BLUE_AGAINST("2"),
;
private String value;

private AutoAgainst(String value) {
	this.value = value;
}

@SdkDeprecated
public String getValue() {
	return value;
}
}
