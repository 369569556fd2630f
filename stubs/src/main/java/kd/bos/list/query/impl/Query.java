// Stand-in for the platform type kd.bos.list.query.impl.Query: not the real platform, only what the general ledger calls.
package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.ORM;

/** A list query: pages through the rows it was given, or the entity's objects in the store; keeps the last result. */
public class Query implements IQuery {
    private List<IDataEntityType> dataEntityTypes = new ArrayList<>();
    private QueryResult queryResult = new QueryResult();
    private List<DynamicObject> rows = new ArrayList<>();

    /**
     * This stub pages through rows held in memory, unlike the platform's list query, which reads
     * each page from the database.
     */
    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        List<DynamicObject> rows = this.rows;
        if (rows.isEmpty() && queryBuilder.getEntityName() != null) {
            rows = ORM.storeLoad(queryBuilder.getEntityName(), queryBuilder.getFilters());
        }
        DynamicObjectCollection page = new DynamicObjectCollection();
        int from = Math.max(0, queryBuilder.getStart());
        int limit = queryBuilder.getLimit();
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        for (int i = from; i < to; i++) {
            page.add(rows.get(i));
        }
        queryResult.setCollection(page);
        queryResult.setDataCount(rows.size());
        queryResult.setBillDataCount(rows.size());
        return page;
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }

    public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }
}
