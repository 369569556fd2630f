// Stand-in for the platform type kd.bos.filter.FilterContainerFilterValues: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private FilterKeyValueCollections otherFilterValues;
    private FilterKeyValueCollections fastFilterValues;

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }

    public void setFastFilterValues(FilterKeyValueCollections fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public FilterContainerFilterValues() {
    }

    public FilterContainerFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(FilterKeyValueCollections otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }
}
