// Stand-in for the platform type kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo.flex;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

/** How to find the invalid (disabled or non-leaf) values of a flex property's value source. */
public class FlexPropertyValidationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityId;
    private final String idProp;
    private final QFilter validateFilter;
    private final transient QFilterBuilder enhanceFilters;

    public FlexPropertyValidationInfo(String entityId, String idProp, QFilter validateFilter, QFilterBuilder enhanceFilters) {
        this.entityId = entityId;
        this.idProp = idProp;
        this.validateFilter = validateFilter;
        this.enhanceFilters = enhanceFilters == null ? new QFilterBuilder() : enhanceFilters;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getIdProp() {
        return idProp;
    }

    public QFilter getValidateFilter() {
        return validateFilter;
    }

    public QFilterBuilder getEnhanceFilters() {
        return enhanceFilters;
    }
}
