// Stand-in for the platform type kd.fi.bd.interfaces.service.IPeriodService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.io.Serializable;
import java.util.Date;

public interface IPeriodService {
    PeriodVO loadSingle(long periodId);

    class PeriodVO implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long id;
        private final String number;
        private final int periodYear;
        private final int periodNumber;
        private final Date beginDate;
        private final Date endDate;

        public PeriodVO(long id, String number, int periodYear, int periodNumber, Date beginDate, Date endDate) {
            this.id = id;
            this.number = number;
            this.periodYear = periodYear;
            this.periodNumber = periodNumber;
            this.beginDate = beginDate;
            this.endDate = endDate;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public int getPeriodYear() {
            return periodYear;
        }

        public int getPeriodNumber() {
            return periodNumber;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }
}
