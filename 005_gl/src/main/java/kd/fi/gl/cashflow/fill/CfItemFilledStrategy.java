package kd.fi.gl.cashflow.fill;

/**
 * 现金流量项目填充策略: fills the cash-flow item and its assist group into the vouchers chosen in
 * the designate form.
 */
public interface CfItemFilledStrategy {

    /**
     * Takes and returns nothing, so its inputs and results must travel through state the strategy
     * holds.
     */
    void processCfItemAssgrp();
}
