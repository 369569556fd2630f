package kd.fi.gl.acccurrent;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Gl账龄取数executor接口
 * 
 */
public interface AcccurrentQueryExecutor {
    /**
     * 获取一个AcccurrentQueryExecutor
     * @return AcccurrentQueryServiceImpl
     */
    @SdkDeprecated
    public static AcccurrentQueryExecutor getInstance() {
        // Each call returns a new instance; the implementation keeps no state.
        return new AcccurrentQueryServiceImpl();
    }

    /**
     * 获取Gl账龄分析取数方法
     * 
     * @param param json格式的取数参数
     * @return json格式的取数结果
     */
    @SdkDeprecated
    public String getBalance(String param);
}
