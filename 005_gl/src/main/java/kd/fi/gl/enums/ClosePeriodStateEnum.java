/*
 * Result states of a closing task, coded "0" for unfinished, "1" for success and "2" for failed;
 * each code is fixed at construction.
 */
package kd.fi.gl.enums;

/**
 * @Description 结账处理任务处理结果状态枚举类
 */
public enum ClosePeriodStateEnum {
	/**
	 * 0未处理状态
	 */
	UNFINISHED("0"),
	/**
	 * 1 成功状态
	 */
	SUCCESS("1"),
	/**
	 * 2 失败状态
	 */
	FAILED("2");

	private final String code;

	private ClosePeriodStateEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
