// Stand-in for the platform type kd.fi.bd.business.vo.FlexDynamicOrmVO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FlexDynamicOrmVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient MainEntityType mainEntityType;
    private final List<String> selectFields;
    private final List<QFilter> filters;

    public FlexDynamicOrmVO(MainEntityType mainEntityType, List<String> selectFields, List<QFilter> filters) {
        this.mainEntityType = mainEntityType;
        this.selectFields = selectFields == null ? new ArrayList<>() : selectFields;
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
