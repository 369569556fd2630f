/*
 * Builds the column layout of the account balance report: the inherited base columns first, then
 * five amount groups in a fixed order (year opening, period opening, current period, year-to-date,
 * period closing). Each group gets a localized caption and a field key chosen from its prefix. The
 * group and its prefix are then passed to the inherited getColumnGroup.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

public class AccBalanceHelper extends ReportHelper
{
    private static final String YEARB = "yearb";
    private static final String BEGIN = "begin";
    /**
     * The current-period group uses an empty prefix, unlike the other four.
     */
    private static final String NOW = "";
    private static final String YEAR = "year";
    private static final String END = "end";


    /** 年初余额 */
    private static LocaleString getyearbAmt()
    {
        return new LocaleString(ResManager.loadKDString("年初余额", "AccBalanceHelper_0", "fi-gl-report", new Object[0]));
    }

    /** 期初余额 */
    private static LocaleString getbeginAmt()
    {
        return new LocaleString(ResManager.loadKDString("期初余额", "AccBalanceHelper_1", "fi-gl-report", new Object[0]));
    }

    /** 本期发生额 */
    private static LocaleString getperiodAmt()
    {
        return new LocaleString(ResManager.loadKDString("本期发生额", "AccBalanceHelper_2", "fi-gl-report", new Object[0]));
    }

    /** 本年累计 */
    private static LocaleString getyearAmt()
    {
        return new LocaleString(ResManager.loadKDString("本年累计", "AccBalanceHelper_3", "fi-gl-report", new Object[0]));
    }

    /** 期末余额 */
    private static LocaleString getendAmt()
    {
        return new LocaleString(ResManager.loadKDString("期末余额", "AccBalanceHelper_4", "fi-gl-report", new Object[0]));
    }

    public AccBalanceHelper(MulOrgQPRpt param)
    {
        super(param);
    }

    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> baseCols)
    {
        super.getReportColumn(baseCols);
        baseCols.add(columnCreateHelper(YEARB));
        baseCols.add(columnCreateHelper(BEGIN));
        baseCols.add(columnCreateHelper(NOW));
        baseCols.add(columnCreateHelper(YEAR));
        baseCols.add(columnCreateHelper(END));
        return baseCols;
    }

    private ReportColumnGroup columnCreateHelper(String prefix)
    {
        ReportColumnGroup group = new ReportColumnGroup();
        // Prefixes are tested in turn against YEARB, BEGIN, NOW and END; anything else, which here
        // is only YEAR, falls through to the year-to-date caption.
        group.setCaption(prefix.equals(YEARB) ? getyearbAmt() : (prefix.equals(BEGIN) ? getbeginAmt() : (prefix.equals(NOW) ? getperiodAmt() : (prefix.equals(END) ? getendAmt() : getyearAmt()))));
        // The field key follows the same order of prefix tests as the caption, so "year" ends with
        // "yearGroup".
        group.setFieldKey(
                prefix.equals(YEARB) ? "yearbeginGroup" : (prefix.equals(BEGIN) ? "beginGroup" : (prefix.equals(NOW) ? "amountGroup" : (prefix.equals(END) ? "endGroup" : "yearGroup"))));
        // The inherited getColumnGroup receives both the filled group and the prefix.
        return getColumnGroup(group, prefix);
    }
}
