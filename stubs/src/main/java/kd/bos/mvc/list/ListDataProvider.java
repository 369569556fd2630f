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

    /** A page of the rows given to the provider, or (none given) of the entity's objects in the store that pass the filters. */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = this.rows;
        if (rows.isEmpty() && entityType != null && entityType.getName() != null) {
            rows = java.util.Arrays.asList(kd.bos.servicehelper.StoreSupport.copies( // read, as a query reads: copies
                    ORM.storeLoad(entityType.getName(), qFilters.toArray(new QFilter[0]))));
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
