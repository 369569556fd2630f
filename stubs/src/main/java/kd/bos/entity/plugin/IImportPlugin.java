// Stand-in for the platform type kd.bos.entity.plugin.IImportPlugin: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importLogs) {
        return true;
    }
}
