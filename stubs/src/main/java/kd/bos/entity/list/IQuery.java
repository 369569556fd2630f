// Stand-in for the platform type kd.bos.entity.list.IQuery: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IQuery {
    DynamicObjectCollection getData(QueryBuilder queryBuilder);

    QueryResult getQueryResult();
}
