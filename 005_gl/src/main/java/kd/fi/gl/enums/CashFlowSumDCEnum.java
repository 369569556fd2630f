/*
 * Debit and credit directions for cash flow summaries, coded "1" and "-1".
 */
package kd.fi.gl.enums;

/**
 * @Description 现金流量账簿汇总借贷方向枚举
 */
public enum CashFlowSumDCEnum {
    DEBIT("1"),
    CREDIT("-1");
    private String value;
    CashFlowSumDCEnum(String value){
        this.value=value;
    }
    public String getValue(){
        return value;
    }
}
