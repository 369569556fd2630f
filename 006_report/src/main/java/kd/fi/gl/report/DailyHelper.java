/*
 * Builds the column layout for the daily report on top of the columns from ReportHelper. After the
 * base columns it appends three column groups, for the previous day's balance, today's amount and
 * today's balance. Integer debit and credit count columns and the flex org column follow them.
 * Each group takes its caption and key from columnCreateHelper and its children from the inherited
 * getColumnGroup, driven by the prefix.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

final class DailyHelper extends ReportHelper {
    private final static String CREDIT_COUNT = "creditcount";
    private final static String DEBIT_COUNT = "debitcount";
    private final static String PRE = "pre";
    /**
     * Every string starts with the empty string, so columnCreateHelper maps any prefix other than
     * PRE and TO to the amount group.
     */
    private final static String NOW = "";
    private final static String TO = "to";

    private static LocaleString getPreBalance() {
        return new LocaleString(ResManager.loadKDString("上日余额", "DailyHelper_0", "fi-gl-report"));
    }

    private static LocaleString getToBalance() {
        return new LocaleString(ResManager.loadKDString("本日余额", "DailyHelper_1", "fi-gl-report"));
    }

    private static LocaleString getAmount() {
        return new LocaleString(ResManager.loadKDString("本日发生额", "DailyHelper_2", "fi-gl-report"));
    }

    private static LocaleString getDebitCount() {
        return new LocaleString(ResManager.loadKDString("借方笔数", "DailyHelper_3", "fi-gl-report"));
    }

    private static LocaleString getCreditCount() {
        return new LocaleString(ResManager.loadKDString("贷方笔数", "DailyHelper_4", "fi-gl-report"));
    }

    public DailyHelper(MulOrgQPRpt param) {
        super(param);
    }

    @Override
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns) {
        // Its return value is not used; the columns below are appended to the same list that this
        // method returns.
        super.getReportColumn(columns);
        columns.add(columnCreateHelper(PRE));
        columns.add(columnCreateHelper(NOW));
        columns.add(columnCreateHelper(TO));
        ReportColumn debitCount = createColumn(getDebitCount(), DEBIT_COUNT, "integer");
        columns.add(debitCount);
        ReportColumn creditCount = createColumn(getCreditCount(), CREDIT_COUNT, "integer");
        columns.add(creditCount);
        columns.add(createFlexOrgidColumn());
        return columns;
    }

    private ReportColumnGroup columnCreateHelper(String prefix) {
        ReportColumnGroup group = new ReportColumnGroup();
        // The tests run PRE, then TO, then NOW: "to" yields the today-balance caption and key
        // endGroup, while "" yields the amount caption and key todayGroup.
        group.setCaption(prefix.equals(PRE) ? getPreBalance() : prefix.equals(TO) ? getToBalance() :
                prefix.startsWith(NOW) ? getAmount() : null);
        group.setFieldKey(prefix.equals(PRE) ? "previousGroup" : prefix.equals(TO) ? "endGroup" :
                prefix.startsWith(NOW) ? "todayGroup" : null);
        return getColumnGroup(group, prefix);
    }
}
