/*
 * Holds the balance direction and last write-off date recorded for one group, as the value in the
 * context's GroupKey-keyed maps. RealTimeWriteOffContext compares two such points, one from
 * balance logs and one from logs without vouchers, to decide whether a group must be recalculated.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Date;
import java.util.Objects;

public class OriginPoint {
    private Date   lastWriteOffDate;
    private String balDc;

    public OriginPoint(Date lastWriteOffDate, String balDc) {
        this.lastWriteOffDate = lastWriteOffDate;
        this.balDc = balDc;
    }

    public static OriginPoint of(Date lastWriteOffDate, String balDc) {
        return new OriginPoint(lastWriteOffDate, balDc);
    }
    // gets & sets
    public Date getLastWriteOffDate() {
        return lastWriteOffDate;
    }

    public void setLastWriteOffDate(Date lastWriteOffDate) {
        this.lastWriteOffDate = lastWriteOffDate;
    }

    public String getBalDc() {
        return balDc;
    }

    public void setBalDc(String balDc) {
        this.balDc = balDc;
    }

    @Override
    public int hashCode() {
        // Two points are equal only when both the date and the balDc string match, and the hash
        // mixes the same two fields so that equal points hash alike.
        return Objects.hash(this.lastWriteOffDate, this.balDc);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this==obj) {
            return true;
        }
        if (this.getClass() != obj.getClass())
            return false;
        if (!Objects.equals(this.lastWriteOffDate, ((OriginPoint) obj).lastWriteOffDate)) {
            return false;
        }

        return this.balDc.equals(((OriginPoint) obj).balDc);
    }
}
