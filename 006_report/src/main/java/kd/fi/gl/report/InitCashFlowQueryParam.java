/*
 * The constructor switches on reading from the init data, so every instance starts with that set
 * before any other condition.
 */
package kd.fi.gl.report;

/**
 * 现金流量初始化数据的查询参数：从现金流量初始数（gl_initcashflow）取数，其余条件由调用方逐项设置
 */
public class InitCashFlowQueryParam extends CashFlowQueryParam {

    private static final long serialVersionUID = 1L;

    public InitCashFlowQueryParam() {
        super();
        setQueryFromInit(true);
    }
}
