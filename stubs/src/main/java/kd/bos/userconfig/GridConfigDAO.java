// Stand-in for the platform type kd.bos.userconfig.GridConfigDAO: not the real platform, only what the general ledger calls.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.GridConfigurationRow;

/** Users' grid settings (column order, width, visibility) by form and control, kept in memory. */
public class GridConfigDAO {
    private static final Map<String, List<GridConfigurationRow>> CONFIGS = new ConcurrentHashMap<>();

    public List<GridConfigurationRow> getGridConfig(String formId, String controlKey) {
        return new ArrayList<>(CONFIGS.getOrDefault(formId + "#" + controlKey, new ArrayList<>()));
    }

    public void saveGridConfig(String formId, String controlKey, List<GridConfigurationRow> rows) {
        CONFIGS.put(formId + "#" + controlKey, new ArrayList<>(rows));
    }
}
