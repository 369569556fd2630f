// Stand-in for the platform type kd.bos.list.query.impl.SumQuery: not the real platform, only what the general ledger calls.
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.ORM;

/** Sums a list's summary fields over the entity's objects in the store that pass the builder's filters. */
public class SumQuery {
    /**
     * Sums in memory over stored objects, unlike the platform, which computes these sums in the
     * database.
     */
    public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
        List<SummaryResult> results = new ArrayList<>();
        if (queryBuilder.getSumFields() == null || queryBuilder.getSumFields().isEmpty() || queryBuilder.getEntityName() == null) {
            return results;
        }
        List<DynamicObject> rows = ORM.storeLoad(queryBuilder.getEntityName(), queryBuilder.getFilters());
        for (ListField f : queryBuilder.getSumFields()) {
            String name = f.getFieldName() != null ? f.getFieldName() : f.getKey();
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                Object v = row.get(name);
                if (v instanceof BigDecimal) {
                    sum = sum.add((BigDecimal) v);
                } else if (v instanceof Number) {
                    sum = sum.add(new BigDecimal(v.toString()));
                }
            }
            results.add(new SummaryResult(name, sum, 1));
        }
        return results;
    }
}
