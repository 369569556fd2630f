/*
 * Keeps a list QueryBuilder together with a working copy of its filters, order-by, start and
 * limit, taken in the constructor. A query can set these temp values per batch or range and read
 * them back, while the builder's own values stay as they were. The ORM is created on first use and
 * reused afterwards. The select fields are always read from the builder itself, since no working
 * copy of them exists.
 */
package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * A list query builder with a working copy of its filters, order, start and limit, which a query
 * may change per batch or range without touching the builder itself.
 */
public class QueryBuilderWrapper {

    private final QueryBuilder queryBuilder;
    private ORM orm;
    private QFilter[] tempFilters;
    private String tempOrderBys;
    private int tempStart;
    private int tempLimit;

    public QueryBuilderWrapper(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        // A null filter array becomes an empty one. clone copies only the array, so the QFilter
        // objects are still shared with the builder, and changing one of them also changes the
        // builder's filter.
        this.tempFilters = queryBuilder.getFilters() == null ? new QFilter[0] : queryBuilder.getFilters().clone();
        this.tempOrderBys = queryBuilder.getOrderBys();
        this.tempStart = queryBuilder.getStart();
        this.tempLimit = queryBuilder.getLimit();
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public ORM getOrm() {
        // Created once per wrapper on the first call and bound to the builder's entity name and
        // type; later calls return the same instance.
        if (orm == null) {
            orm = ORM.create();
            orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        }
        return orm;
    }

    public String getSelect() {
        return queryBuilder.getSelectFields();
    }

    public QFilter[] getTempFilters() {
        return tempFilters;
    }

    public void setTempFilters(QFilter[] tempFilters) {
        this.tempFilters = tempFilters;
    }

    public String getTempOrderBys() {
        return tempOrderBys;
    }

    public void setTempOrderBys(String tempOrderBys) {
        this.tempOrderBys = tempOrderBys;
    }

    public int getTempStart() {
        return tempStart;
    }

    public void setTempStart(int tempStart) {
        this.tempStart = tempStart;
    }

    public int getTempLimit() {
        return tempLimit;
    }

    public void setTempLimit(int tempLimit) {
        this.tempLimit = tempLimit;
    }
}
