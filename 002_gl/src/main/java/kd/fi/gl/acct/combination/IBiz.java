/*
 * Callback that receives each combination map built by AssistCombination.
 */
package kd.fi.gl.acct.combination;

import java.util.Map;

/**
 * 特殊逻辑外抛接口
 */

public interface IBiz<T> {

	public void deal(Map assist);
}
