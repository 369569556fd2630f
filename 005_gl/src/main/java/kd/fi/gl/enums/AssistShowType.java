/*
 * Assist display modes coded 1 to 3, resolved back from a code by valueOf(int).
 */
package kd.fi.gl.enums;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

public enum AssistShowType implements Serializable {
	/**
	 * 明细显示
	 */
	Detail(1),
	/**
	 * 跟随层级
	 */
	FollowLevel(2),
	/**
	 * 指定层级
	 */
	SpecificLevel(3)
	;
	private int value;
	AssistShowType(int value){
		this.value = value;
	}
	
	@SdkDeprecated
	public int getValue() {
		return value;
	}
	
	/**
	 * Linear search over values(), e.g. valueOf(2) returns FollowLevel and valueOf(0) throws
	 * IllegalArgumentException; it overloads, rather than replaces, the built-in valueOf(String).
	 */
	public static AssistShowType valueOf(int value) {
		for(AssistShowType type : AssistShowType.values()) {
			if(type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("unknown AssistShowType with value:" +value);
	}
	
}
