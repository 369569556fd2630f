// Stand-in for the platform type kd.bos.mvc.list.ListDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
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
            // Unlike the platform's provider, which pages inside its database query, this stub
            // loads every stored object that passes the filters, and only when no rows were given
            // through setRows. It then sorts and pages them in memory.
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
            rows = entryRows(rows, type);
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

    /**
     * With list fields of an entry ({@code entryentity.x}, the first entry named), a row per entry row (one, its entry
     * fields empty, for an object without entry rows): the object with each such field of its entry row under the
     * field's key, a base-data field's id also as {@code x_id}, as a list's query selects an entry's fields.
     */
    private List<DynamicObject> entryRows(List<DynamicObject> rows, EntityType type) {
        String entry = null;
        List<String> fields = new ArrayList<>();
        for (ListField f : listFields) {
            String key = f.getFieldName() != null ? f.getFieldName() : f.getKey();
            int dot = key == null ? -1 : key.indexOf('.');
            IDataEntityProperty p = dot > 0 ? type.getProperties().get(key.substring(0, dot)) : null;
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() != null
                    && (entry == null || entry.equalsIgnoreCase(key.substring(0, dot)))
                    && ((ICollectionProperty) p).getItemType().getProperties().get(key.substring(dot + 1)) != null && !fields.contains(key)) {
                entry = key.substring(0, dot);
                fields.add(key);
            }
        }
        if (entry == null || !(type instanceof MainEntityType)) {
            return rows;
        }
        MainEntityType rowType;
        try {
            rowType = (MainEntityType) ((MainEntityType) type).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        kd.bos.dataentity.metadata.IDataEntityType itemType = ((ICollectionProperty) type.getProperties().get(entry)).getItemType();
        for (String key : fields) {
            IDataEntityProperty item = itemType.getProperties().get(key.substring(entry.length() + 1));
            if (item instanceof BasedataProp) {
                BasedataProp ref = new BasedataProp();
                ref.setName(key);
                ref.setBaseEntityId(((BasedataProp) item).getBaseEntityId());
                ref.setComplexType(((BasedataProp) item).getComplexType());
                ref.setRefIdPropName(((BasedataProp) item).getRefIdPropName());
                rowType.addProperty(ref);
            } else {
                rowType.addProperty(new DynamicSimpleProperty(key, item.getPropertyType(), null));
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : rows) {
            List<DynamicObject> entryRows = new ArrayList<>(obj.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                row.getValues().putAll(obj.getValues());
                for (String key : fields) {
                    IDataEntityProperty item = itemType.getProperties().get(key.substring(entry.length() + 1));
                    Object value = entryRow == null ? null : entryRow.get(item.getName());
                    row.getValues().put(key, value);
                    if (item instanceof BasedataProp) {
                        row.getValues().put(((BasedataProp) item).getRefIdPropName(),
                                value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                }
                row.getDataEntityState().setFromDatabase(true);
                out.add(row);
            }
        }
        return out;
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

    /**
     * This counts only the rows given through setRows, so it is 0 after getData has read the
     * store. The platform counts the rows its query finds; here that total is only in
     * queryResult's data count.
     */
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
