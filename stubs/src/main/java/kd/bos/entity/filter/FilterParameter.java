// Stand-in for the platform type kd.bos.entity.filter.FilterParameter: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class FilterParameter implements java.io.Serializable {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
