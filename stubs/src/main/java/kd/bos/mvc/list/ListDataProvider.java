// Stand-in for the platform type kd.bos.mvc.list.ListDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/** Supplies a list's rows page by page; the stand-in pages through the rows it was given. */
public class ListDataProvider implements IListDataProvider {
    private EntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private QueryBuilder queryBuilder = new QueryBuilder();
    private QueryResult queryResult;
    private List<SummaryResult> summaryResults = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private List<IDataEntityType> dataEntityTypes = new ArrayList<>();
    private boolean forceSqlQuery;
    private boolean needResum;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }

    public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public boolean isForceSqlQuery() {
        return forceSqlQuery;
    }

    public void setForceSqlQuery(boolean forceSqlQuery) {
        this.forceSqlQuery = forceSqlQuery;
    }

    public boolean isNeedResum() {
        return needResum;
    }

    public void setNeedResum(boolean needResum) {
        this.needResum = needResum;
    }

    /**
     * A page of the rows given to the provider, or (none given) of the entity's objects in the store that pass the
     * filters, in the order of its query's order-by; read as the provider's entity type (getEntityType()) holds them,
     * so a field its type makes base data reads the stored object.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = this.rows;
        EntityType type = rows.isEmpty() && entityType != null ? getEntityType() : null;
        if (type != null && type.getName() != null) {
            getListFields(); // the list's fields, as the provider would select them
            rows = new ArrayList<>(java.util.Arrays.asList(kd.bos.servicehelper.StoreSupport.copies( // read, as a query reads: copies
                    ORM.storeLoad(type.getName(), qFilters.toArray(new QFilter[0])))));
            rows = retyped(rows, type);
            String orderBys = queryBuilder.getOrderBys();
            java.util.Comparator<DynamicObject> order = (a, b) -> 0;
            for (String by : orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.split(",")) {
                String[] parts = by.trim().split("\\s+");
                java.util.Comparator<DynamicObject> one = (a, b) -> kd.bos.algo.Expr.compare(key(a, parts[0]), key(b, parts[0]));
                order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
            }
            rows.sort(order);
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        int from = Math.max(0, start);
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        for (int i = from; i < to; i++) {
            page.add(rows.get(i));
        }
        queryResult = new QueryResult(); // what the page's query found
        queryResult.setCollection(page);
        queryResult.setDataCount(rows.size());
        return page;
    }

    /** A field's value to order by: a reference by its id. */
    private static Object key(DynamicObject row, String field) {
        Object v = QFilter.valueOf(row, field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The rows as objects of the provider's entity type, when it is another than theirs (a type a plug-in changed). */
    private static List<DynamicObject> retyped(List<DynamicObject> rows, EntityType type) {
        if (!(type instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType)) {
            return rows;
        }
        List<DynamicObject> out = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            if (row.getDataEntityType() == type) {
                out.add(row);
                continue;
            }
            DynamicObject copy = new DynamicObject((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) type);
            row.getValues().forEach((k, v) -> {
                if (!k.endsWith("_id")) { // a base-data field set by its value's id reads the stored object
                    copy.set(k, v instanceof DynamicObject && type.getProperties().get(k) instanceof kd.bos.entity.property.BasedataProp
                            && !((DynamicObject) v).getDataEntityType().getName().equals(((kd.bos.entity.property.BasedataProp) type.getProperties().get(k)).getBaseEntityId())
                            ? ((DynamicObject) v).getPkValue() : v);
                }
            });
            copy.getDataEntityState().setFromDatabase(true);
            out.add(copy);
        }
        return out;
    }

    /** Stand-in: the rows of the list (an example fills them from the in-memory store). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public int getBillDataCount() {
        return rows.size();
    }

    public int getRealCount() {
        return rows.size();
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields == null ? new ArrayList<>() : listFields;
    }

    public List<ListField> getVisibleSelectFieldList() {
        return listFields;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public void setSummaryResults(List<SummaryResult> summaryResults) {
        this.summaryResults = summaryResults;
    }
}
