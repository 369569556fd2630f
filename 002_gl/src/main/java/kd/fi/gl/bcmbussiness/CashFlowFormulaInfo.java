/*
 * Holds one row of the cash-flow version data: an id, a long number, a level and a half-open date
 * range built from a start date and an end date. The values come either from arguments or from a
 * dataset row. Both constructors build the range through initDateRange, so an end date earlier
 * than the start date gives an empty range instead of the exception Range would throw.
 */
package kd.fi.gl.bcmbussiness;

import com.google.common.collect.Range;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.fi.bd.logger.ExtLogFactory;

/**
 * acctcf现金流量版本表的信息
 */
public class CashFlowFormulaInfo {
    private final long id;
    /**
     * The row constructor starts this as an empty mutable set, while the other constructor keeps
     * the caller's set as given.
     */
    private final Set<String> assistNumSet;

    private final String longNumber;
    private final int level;

    /**
     * closedOpen includes the start date and excludes the end date, so a date equal to endDate
     * falls outside the range.
     */
    private Range<Date> dateRange;

    private static Log LOG = ExtLogFactory.getLog(CashFlowFormulaInfo.class);

    public CashFlowFormulaInfo(long id, Set<String> assistNumSet, String longNumber, int level, Date startDate, Date endDate) {
        this.id = id;
        this.assistNumSet = assistNumSet;
        this.longNumber = longNumber;
        this.level = level;
        this.initDateRange(startDate, endDate);
    }

    public CashFlowFormulaInfo(Row row) {
        this.id = row.getLong("id");
        this.assistNumSet = new HashSet<>(8);
        this.longNumber = row.getString("longnumber");
        this.level = row.getInteger("level");

        Date startDate = row.getDate("startdate");
        Date endDate = row.getDate("enddate");
        this.initDateRange(startDate, endDate);

    }

    private void initDateRange(Date startDate, Date endDate) {
        // Equal dates give closedOpen(d, d), which is a valid empty range. Guava's
        // Range.closedOpen throws when the end is before the start, which is why the else branch
        // exists.
        if (endDate.compareTo(startDate) >= 0) {
            this.dateRange = Range.closedOpen(startDate, endDate);
        } else {
             //endDate<startDate 是数据错误，使用空区间并记录日志
            this.dateRange = Range.closedOpen(startDate, startDate);
            LOG.info(String.format("acctcf现金流量版本日期有误，id: %s, longNumber: %s, startDate: %s, endDate: %s",
                this.id, this.longNumber, startDate, endDate));
        }
    }

    public long getId() {
        return id;
    }

    public Set<String> getAssistNumSet() {
        return assistNumSet;
    }


    public String getLongNumber() {
        return longNumber;
    }

    public int getLevel() {
        return level;
    }

    public Range<Date> getDateRange() {
        return dateRange;
    }

    @Override
    public String toString() {
        return "CashFlowFormulaInfo{" +
            "id=" + id +
            ", assistNumSet=" + assistNumSet +
            ", longNumber='" + longNumber + '\'' +
            ", level=" + level +
            ", dateRange=" + dateRange +
            '}';
    }
}
