/*
 * Interface for floating formula queries: a deprecated factory that returns a new
 * AcccurrentFloatQueryServiceImpl, and getBalance, which takes a JSON parameter string.
 */
package kd.fi.gl.acccurrentfloat;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 公式取数入口对外提供接口
 */
public interface AcccurrentFloatQueryExecutor
{
	/**
	 * 接口获取
	 */
	@SdkDeprecated
	public static AcccurrentFloatQueryExecutor getInstance(){
		return new AcccurrentFloatQueryServiceImpl();
	}

	/**
	 * 取数核心算法
	 */
	@SdkDeprecated
	String getBalance(String param);
}
