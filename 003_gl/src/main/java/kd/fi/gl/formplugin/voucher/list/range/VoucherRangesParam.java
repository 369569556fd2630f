/*
 * Carries the filters, order by, page window and options that drive a voucher range lookup.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import kd.bos.orm.query.QFilter;

public class VoucherRangesParam {

    private QFilter[] filters;
    private String orderBy;
    private boolean entryCounted;
    /**
     * start and limit describe the requested page and are fixed at construction; getSubRanges uses
     * them to choose the overlapping ranges.
     */
    private final int start;
    private final int limit;
    /**
     * Caps how many records VoucherRangeQuery reads from count rows before it stops adding ranges.
     */
    private int maxLimit = 100_000;
    /**
     * Off by default; when on, ranges are read from and written to the local list cache.
     */
    private boolean usingListCache = false;

    public VoucherRangesParam(final int start, final int limit) {
        this.start = start;
        this.limit = limit;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(final QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(final String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isEntryCounted() {
        return entryCounted;
    }

    public void setEntryCounted(final boolean entryCounted) {
        this.entryCounted = entryCounted;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setMaxLimit(final int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public boolean isUsingListCache() {
        return usingListCache;
    }

    public void setUsingListCache(final boolean usingListCache) {
        this.usingListCache = usingListCache;
    }
}
