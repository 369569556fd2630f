/*
 * Describes one slice of the voucher list that is fixed to an organization, an accounting period
 * and a single booked date, and turns that slice into query filters and a sharding hint on
 * t_gl_voucher. VoucherRangeQuery builds one of these for each grouped count row when the order by
 * reaches bookeddate. VoucherRanges.Builder merges neighbours that compare equal, and
 * VoucherRangesHelper later uses the filters and hint to fetch the vouchers of that slice.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class BookedDateRangeProperty implements IRangeProperty {

    private final long orgId;
    private final long periodId;
    /**
     * Jackson writes this as a day-only yyyy-MM-dd string, so the time of day is not kept in JSON.
     */
    @JsonFormat(pattern = "yyyy-MM-dd")
    private final Date bookedDate;

    @JsonCreator
    public BookedDateRangeProperty(@JsonProperty("orgId") final long orgId,
                                   @JsonProperty("periodId") final long periodId,
                                   @JsonProperty("bookedDate") final Date bookedDate) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.bookedDate = bookedDate;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    /**
     * Keeps the caller's filters except those on org, org.id, period, period.id or bookeddate,
     * compared case-insensitively, then appends equality filters for this slice's three values.
     * The result therefore pins the query to exactly this slice. A null array yields just the
     * three new filters.
     */
    @Override
    public QFilter[] buildFilters(final QFilter[] filters) {
        final List<QFilter> results = filters == null
            ? new ArrayList<>(3)
            : Arrays.stream(filters)
                .filter(x -> !x.getProperty().equalsIgnoreCase("org") &&
                    !x.getProperty().equalsIgnoreCase("org.id") &&
                    !x.getProperty().equalsIgnoreCase("period") &&
                    !x.getProperty().equalsIgnoreCase("period.id") &&
                    !x.getProperty().equalsIgnoreCase("bookeddate"))
                .collect(Collectors.toList());
        results.add(new QFilter("org", "=", orgId));
        results.add(new QFilter("period", "=", periodId));
        results.add(new QFilter("bookeddate", "=", bookedDate));
        return results.toArray(new QFilter[0]);
    }

    /**
     * Only the org and period sharding columns are hinted; the booked date narrows rows through
     * buildFilters, not through the shard choice.
     */
    @Override
    public ShardingHintContext buildShardingCtx() {
        return ShardingHintContext.createAndSet(
            "t_gl_voucher",
            new HintCondition[]{
                new HintCondition("forgid", FilterType.eq, this.getOrgId()),
                new HintCondition("fperiodid", FilterType.eq, this.getPeriodId())});
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final BookedDateRangeProperty that = (BookedDateRangeProperty) o;
        return orgId == that.orgId &&
            periodId == that.periodId &&
            Objects.equals(bookedDate, that.bookedDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, periodId, bookedDate);
    }
}
