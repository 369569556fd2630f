package kd.fi.gl.acctfloat;

/**
 * 科目余额公式取数executor接口
 */
public interface AcctQueryExecutor {
    /**
     * 获取一个AcctQueryExecutor, each call a new instance.
     */
    public static AcctQueryExecutor getInstance() {
        // Each call builds a new service object, so nothing is cached or shared here.
        return new AcctFloatQueryServiceImpl();
    }

    /**
     * 取数: json formula parameters in, json result per formula key out.
     */
    String getBalance(String param);
}
