// Stand-in for the platform type kd.bos.bill.IBillWebApiPlugin: not the real platform, only what the general ledger calls.
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.fail("no custom service");
    }
}
