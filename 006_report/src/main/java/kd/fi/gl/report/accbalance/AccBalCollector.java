/*
 * Gathers account balance report data by handing an AccBalReportQuery to the shared collector
 * base, which does all the work.
 */
package kd.fi.gl.report.accbalance;

import kd.fi.gl.report.common.AbstractCollector;

/**
 * 科目余额表 数据汇总器
 */
public class AccBalCollector extends AbstractCollector {

    public AccBalCollector(AccBalReportQuery accBalQuery) {
        super(accBalQuery);
    }
}
