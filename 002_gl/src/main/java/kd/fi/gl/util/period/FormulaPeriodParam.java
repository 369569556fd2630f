/*
 * Carries the inputs for FormulaPeriodService. Each instance holds either a set of "year,period"
 * strings for batch lookup or one year string and one period string for a single lookup. Both
 * forms also carry the current fiscal year and period, an optional header range of periods and the
 * period type whose periods are loaded.
 */
package kd.fi.gl.util.period;

import java.util.List;
import java.util.Set;

/**
 * 公式的年度期间参数
 */
public class FormulaPeriodParam {

    //年度
    private String formulaYearNumber;
    //期间
    private String formulaPeriodNumber;
    //年度期间集合
    private Set<String> formulaPeriodNumbers;
    //当前财年
    private int comFy;
    //当前期间
    private String comPeriod;
    //是否调整期间区间转成季度
    private boolean isQueryAdjustPeriod;
    //公式期间区间
    private List<String> scopePeriods;
    //期间类型
    private long periodTypeId;

    /**
     * Batch form read by queryBatchFormualPeriod; the single year and period fields stay null.
     */
    public FormulaPeriodParam(Set<String> formulaPeriodNumbers, int comFy, String comPeriod, Boolean isQueryAdjustPeriod,
            List<String> scopePeriods, long periodTypeId) {
        this.formulaPeriodNumbers = formulaPeriodNumbers;
        this.comFy = comFy;
        this.comPeriod = comPeriod;
        // The stored flag is the inverse of the argument, and null counts as true. For example,
        // passing false makes isQueryAdjustPeriod() return true, and the service then moves each
        // range period to the adjust periods that directly follow it.
        this.isQueryAdjustPeriod = isQueryAdjustPeriod == null ? true : !isQueryAdjustPeriod;
        this.scopePeriods = scopePeriods;
        this.periodTypeId = periodTypeId;
    }

    /**
     * Single form read by querySingleFormualPeriod; formulaPeriodNumbers stays null.
     */
    public FormulaPeriodParam(String formulaYearNumber, String formulaPeriodNumber, int comFy, String comPeriod,
            Boolean isQueryAdjustPeriod, List<String> scopePeriods, long periodTypeId) {
        this.formulaYearNumber = formulaYearNumber;
        this.formulaPeriodNumber = formulaPeriodNumber;
        this.comFy = comFy;
        this.comPeriod = comPeriod;
        this.isQueryAdjustPeriod = isQueryAdjustPeriod == null ? true : !isQueryAdjustPeriod;
        this.scopePeriods = scopePeriods;
        this.periodTypeId = periodTypeId;
    }

    public String getFormulaYearNumber() {
        return formulaYearNumber;
    }

    public String getFormulaPeriodNumber() {
        return formulaPeriodNumber;
    }

    public Set<String> getFormulaPeriodNumbers() {
        return formulaPeriodNumbers;
    }

    public int getComFy() {
        return comFy;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    public boolean isQueryAdjustPeriod() {
        return isQueryAdjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

}
