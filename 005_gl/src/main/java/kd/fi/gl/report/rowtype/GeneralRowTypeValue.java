/*
 * Row-type values for the general ledger report, read from its description field: begin, period
 * and year rows use localized label text from fi-gl-report resources; leaf, daily and
 * total-summary rows stay unsupported.
 */
package kd.fi.gl.report.rowtype;

import kd.bos.dataentity.resource.ResManager;

public class GeneralRowTypeValue extends RptRowTypeValue {

    public GeneralRowTypeValue() {
        super("description");
    }

    @Override
    public String getBeginType() {
        return ResManager.loadKDString("期初余额", "GeneralLedgerQueryRpt_0", "fi-gl-report", new Object[0]);
    }

    @Override
    public String getPeriodType() {
        return ResManager.loadKDString("本期合计", "GeneralLedgerQueryRpt_1", "fi-gl-report", new Object[0]);
    }

    @Override
    public String getYearType() {
        return ResManager.loadKDString("本年累计", "GeneralLedgerQueryRpt_2", "fi-gl-report", new Object[0]);
    }
}
