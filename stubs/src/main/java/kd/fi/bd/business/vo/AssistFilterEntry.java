// Stand-in for the platform type kd.fi.bd.business.vo.AssistFilterEntry: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.flex.FlexProperty;

/** One assist (flex) field of a query and the values it is filtered on. */
public class AssistFilterEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String MANUAL_VALUE_TYPE = "3";

    private final String property;
    private Set<Object> filterVals;
    private final FlexProperty flexProperty;

    public AssistFilterEntry(String property, Collection<?> filterVals, FlexProperty flexProperty) {
        this.property = property;
        this.filterVals = filterVals == null ? new HashSet<>() : new HashSet<>(filterVals);
        this.flexProperty = flexProperty;
    }

    public String getProperty() {
        return property;
    }

    public Set<Object> getFilterVals() {
        return filterVals;
    }

    public void setFilterVals(Collection<?> filterVals) {
        this.filterVals = filterVals == null ? new HashSet<>() : new HashSet<>(filterVals);
    }

    public FlexProperty getFlexProperty() {
        return flexProperty;
    }

    public boolean isManualAssist() {
        return flexProperty != null && MANUAL_VALUE_TYPE.equals(flexProperty.getValueType());
    }

    /** No value selected: every value (including none) qualifies. */
    public boolean isQueryAll() {
        return filterVals.isEmpty();
    }

    /** Only the rows without a value (0 or blank) qualify. */
    public boolean isQueryZero() {
        return filterVals.size() == 1 && filterVals.stream().allMatch(v -> v == null || "0".equals(String.valueOf(v)) || "".equals(v));
    }

    @Override
    public String toString() {
        return property + "=" + filterVals;
    }
}
