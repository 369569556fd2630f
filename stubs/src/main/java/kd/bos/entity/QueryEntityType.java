// Stand-in for the platform type kd.bos.entity.QueryEntityType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.ORM;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.algo.DataSet;
import java.util.List;
public class QueryEntityType extends MainEntityType {
    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    /** Reads the stored objects of this entity through the in-memory store (see kd.bos.orm.ORM.select). */
    public DataSet getQueryDataSetByPK(QueryBuilder qb, List<QFilter> filters, String selectFields, boolean distinct) {
        DataSet ds = ORM.select(getName(), selectFields, filters.toArray(new QFilter[0]), qb.getOrderBys(), 0);
        return distinct ? ds.distinct() : ds;
    }
}
