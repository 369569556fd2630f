package kd.fi.gl.acctcf;

/**
 * 现金流量公式取数executor接口
 */
public interface AcctCFQueryExecutor {
    /**
     * 获取一个AcctCFQueryExecutor, each call a new instance.
     */
    public static AcctCFQueryExecutor getInstance() {
        // Each call builds a new service object; nothing is cached or shared here.
        return new AcctCFQueryServiceImpl();
    }

    /**
     * 取数: json formula parameters in, json result out.
     */
    String getCashflow(String param);
}
