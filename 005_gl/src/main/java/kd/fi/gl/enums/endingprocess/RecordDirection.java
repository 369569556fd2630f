/*
 * Models debit, credit and an adaptive zero direction as constants carrying 1, 0 and -1, and
 * parses them from the numeric string form.
 */
package kd.fi.gl.enums.endingprocess;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 借贷方向
 */
public enum RecordDirection {
	/**
	 * 借
	 */
	DEBIT(1),
	/**
	 * 自适应，即借贷方向为零
	 */
    SELF_ADAPTION(0),
	/**
	 * 贷
	 */
	CREDIT(-1);

	/**
	 * 构造器
	 * @param value 借贷方向的数值
	 */
	RecordDirection(int value) {
		this.value = value;
	}

	/**
	 * 根据借贷方向字符串取枚举
	 * @param dc 借贷方向的数值字符串
	 */
	@SdkDeprecated
	public static RecordDirection of(final String dc) {
		// A null or non-numeric string fails here with NumberFormatException; any integer other
		// than -1, 0 or 1 gets an IllegalArgumentException below.
		int value = Integer.parseInt(dc);
		switch (value) {
			case -1: return CREDIT;
			case 0: return SELF_ADAPTION;
			case 1: return DEBIT;
			default:
				throw new IllegalArgumentException(String.format("undefined account direction [%s].", dc));
		}
	}

	/**
	 * 判断当前实例是否为SELF_ADAPTION
	 * @return 判断当前实例是否为SELF_ADAPTION的布尔值
	 */
	public boolean ifSelfAdapted(){
		return this.equals(SELF_ADAPTION);
	}

	/**
	 * 借贷方向的数值
	 */
	final public int value;
}
