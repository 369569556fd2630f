/*
 * Checks that CheckItemExecuteCallBackServiceImpl runs the close-period check items registered for
 * an app and returns their combined verdict as JSON. The test registers one item backed by
 * InitializeStatusChecker and saves a gl_endinit row for org 1 and book type 2 with isendinit
 * false. It then expects a failed final approval carrying that item's error message. Malformed
 * input must raise a KDBizException with a fixed prefix.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class CheckItemExecuteCallBackServiceImplTest {

    // The app id is unique to this test: the stand-in check-item registry has no clear.
    private static final String APP_ID = "ciecbs-gl";

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theRegisteredCheckItemsRunAndTheirVerdictComesBackAsJson() throws Exception {
        // The item is registered under APP_ID and sub-app 2, the same pair the request names
        // below, so it is the single item in the result list.
        CheckItemDetail item = new CheckItemDetail();
        item.setBizAppId(APP_ID);
        item.setSubBizAppId("2");
        item.setNumber("InitializeStatus");
        item.setPluginClass("kd.fi.gl.closeperiod.plugin.InitializeStatusChecker");
        ClosePeriodCheckExecutor.register(item);
        DynamicObject endInit = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_endinit"));
        endInit.set("org", 1L);
        endInit.set("bookstype", 2L);
        endInit.set("isendinit", false);
        ORM.storeSave(endInit);

        CheckItemExecuteCallBackService service = new CheckItemExecuteCallBackServiceImpl();
        String json = service.executeCheckItems(
                "{\"bizAppId\":\"" + APP_ID + "\",\"subBizAppId\":\"2\",\"orgId\":1,\"periodId\":202400005}");
        Map<String, Object> result = JSONUtils.cast(json, Map.class);
        assertEquals(Boolean.FALSE, result.get("finalApproval"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) result.get("itemCheckResultList");
        assertEquals(1, items.size());
        assertEquals("未完成初始化", items.get(0).get("errMsg"));

        // Unparsable input comes back as a KDBizException whose message starts with the service's
        // fixed prefix.
        KDBizException bad = assertThrows(KDBizException.class, () -> service.executeCheckItems("{not json"));
        assertTrue(bad.getMessage().startsWith("结账检查项执行微服务异常："));
    }
}
