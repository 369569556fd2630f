/*
 * Import hook that fills in an account type id before a row is imported. It finds the account
 * table by the row's table number, then the account type with the row's type number in that table.
 * The type's id is written into the row's accounttype map. If either lookup finds nothing it
 * returns false.
 */
package kd.fi.gl.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountImportOp implements IImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        Map<String, String> accounttype = (Map<String, String>) data.get("accounttype");
        Map<String, String> accounttable = (Map<String, String>) data.get("accounttable");
        // remove takes the number out of the accounttype map, so the map ends up holding the
        // resolved id instead.
        String typenumber = accounttype.remove("number");
        String tablenumber = accounttable.get("number");
        DynamicObject table = QueryServiceHelper.queryOne("bd_accounttable", "id", new QFilter("number", "=", tablenumber).toArray());
        if (table == null) {
            return false;
        }
        // The type number is matched only within the found table, since the same number may exist
        // in other tables.
        QFilter[] qf = {new QFilter("number", "=", typenumber), new QFilter("accounttableid", "=", table.getLong("id"))};
        DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype", "id", qf);
        if (type == null) {
            return false;
        }
        accounttype.put("id", type.getString("id"));
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }
}
