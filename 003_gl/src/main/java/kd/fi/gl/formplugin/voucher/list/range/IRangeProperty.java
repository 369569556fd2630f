/*
 * Contract for a list slice that rewrites query filters and supplies a sharding hint; the JSON
 * carries a type name, so cached ranges deserialize back to the right implementation.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
    @JsonSubTypes.Type(BookedDateRangeProperty.class),
    @JsonSubTypes.Type(PeriodRangeProperty.class),
})
public interface IRangeProperty {

    QFilter[] buildFilters(final QFilter[] filters);

    ShardingHintContext buildShardingCtx();

}
