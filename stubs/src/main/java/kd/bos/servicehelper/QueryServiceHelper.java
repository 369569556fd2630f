// Stand-in for the platform type kd.bos.servicehelper.QueryServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Queries over the in-memory store: rows of the selected fields ("a, b.c alias, d.id d"). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DataSet ds = ORM.select(entityName, selectFields, StoreSupport.nonNull(filters), orderBy, top);
        return ORM.toCollection(entityName, ds);
    }

    /**
     * algoKey is ignored in this stub, unlike the platform, which uses it to name the query's data
     * set.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.select(entityName, selectFields, StoreSupport.nonNull(filters), orderBy, top);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.storeLoad(entityName, StoreSupport.nonNull(filters)).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && ORM.storeGet(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        String pk = StoreSupport.pkName(entityName);
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = ORM.select(entityName, pk, StoreSupport.nonNull(filters), orderBy, top)) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }
        return ids;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entityName, filters, orderBy, top);
    }
}
