// Stand-in for the platform type kd.bos.openapi.api.plugin.ApiSavePlugin: not the real platform, only what the general ledger calls.
package kd.bos.openapi.api.plugin;

import java.util.List;
import java.util.Map;

public interface ApiSavePlugin {
    List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqData);
}
