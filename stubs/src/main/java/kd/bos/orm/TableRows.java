// Stand-in only (no such platform type): an entity's table rows (t_<entity>, columns f<name>) as entity objects.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

/**
 * What the store reads for an entity it holds no object of: the rows SQL wrote to the entity's table.
 * Column fxxx gives property xxx, and fxxxid also gives the reference xxx (forgid: orgid and org).
 */
class TableRows {
    static List<DynamicObject> load(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        String table = "t_" + entity.toLowerCase(Locale.ROOT);
        DBRoute route = DBRoute.of("gl");
        if (!table.matches("t_[a-z0-9_]+") || !DB.exitsTable(route, table)) {
            return out;
        }
        try (DataSet ds = DB.queryDataSet(TableRows.class.getName(), route, "select * from " + table)) {
            String[] columns = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                for (int i = 0; i < columns.length; i++) {
                    String name = columns[i].startsWith("f") ? columns[i].substring(1) : columns[i];
                    obj.set(name, row.get(i));
                    if (name.length() > 2 && name.endsWith("id")) {
                        obj.set(name.substring(0, name.length() - 2), row.get(i));
                    }
                }
                obj.getDataEntityState().setFromDatabase(true);
                out.add(obj);
            }
        }
        return out;
    }
}
