/*
 * Describes one slice of the voucher list that is fixed to an organization and an accounting
 * period; VoucherRangeQuery uses it when the order by stops before bookeddate. It yields filters
 * and a sharding hint on t_gl_voucher for VoucherRangesHelper. Its equals lets
 * VoucherRanges.Builder merge consecutive count rows for the same org and period.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class PeriodRangeProperty implements IRangeProperty {

    private final long orgId;
    private final long periodId;

    @JsonCreator
    public PeriodRangeProperty(@JsonProperty("orgId") final long orgId,
                               @JsonProperty("periodId") final long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * Drops caller filters on org, org.id, period or period.id, compared case-insensitively, and
     * appends equality filters for this org and period; any bookeddate filter passes through
     * unchanged. A null array yields the two new filters alone.
     */
    @Override
    public QFilter[] buildFilters(final QFilter[] filters) {
        final List<QFilter> results = filters == null
            ? new ArrayList<>(3)
            : Arrays.stream(filters)
                .filter(x -> !x.getProperty().equalsIgnoreCase("org") &&
                    !x.getProperty().equalsIgnoreCase("org.id") &&
                    !x.getProperty().equalsIgnoreCase("period") &&
                    !x.getProperty().equalsIgnoreCase("period.id"))
                .collect(Collectors.toList());
        results.add(new QFilter("org", "=", orgId));
        results.add(new QFilter("period", "=", periodId));
        return results.toArray(new QFilter[0]);
    }

    @Override
    public ShardingHintContext buildShardingCtx() {
        return ShardingHintContext.createAndSet(
            "t_gl_voucher",
            new HintCondition[]{
                new HintCondition("forgid", FilterType.eq, this.getOrgId()),
                new HintCondition("fperiodid", FilterType.eq, this.getPeriodId())});
    }

    /**
     * Equality on both ids drives merging in VoucherRanges.Builder.add, so consecutive rows for
     * the same org and period extend one range.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PeriodRangeProperty that = (PeriodRangeProperty) o;
        return orgId == that.orgId &&
            periodId == that.periodId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, periodId);
    }
}
