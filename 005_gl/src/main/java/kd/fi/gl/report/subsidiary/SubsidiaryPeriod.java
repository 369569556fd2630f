/*
 * Carries one accounting period's key, its fiscal year and its end date as a serializable value
 * holder with plain accessors. Every field starts null and is stored without checks.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkDeprecated;

public class SubsidiaryPeriod implements Serializable {

    /**
     * Keeping this value fixed lets serialized instances still be read back by this class.
     */
    private static final long serialVersionUID = 1L;

    private Long period; //会计期间(时间戳)
    private Integer periodyear; //会计期间年度
    private Date enddate; //会计期间结束日期

    @SdkDeprecated
    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    @SdkDeprecated
    public Integer getPeriodyear() {
        return periodyear;
    }

    public void setPeriodyear(Integer periodyear) {
        this.periodyear = periodyear;
    }

    @SdkDeprecated
    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

}
