// Stand-in for the platform type kd.bos.entity.list.IListDataProvider: not the real platform, only what the general ledger calls.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IListDataProvider {
    DynamicObjectCollection getData(int start, int limit);

    QueryResult getQueryResult();
}
