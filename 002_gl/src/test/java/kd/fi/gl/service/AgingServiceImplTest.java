package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class AgingServiceImplTest {

    private final AgingService service = new AgingServiceImpl();

    private static Map<?, ?> parse(String json) throws Exception {
        return JSONUtils.cast(json, Map.class);
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void rejectsAnEmptyRequestAndAnUnknownOrgOrBookWithAFailedResult() throws Exception {
        assertNull(service.getAging(" "));

        Map<?, ?> noOrg = parse(service.getAging("{\"orgId\":100,\"bookTypeId\":1,\"bookedDate\":\"2024-01-31\"}"));
        assertEquals(500, ((Number) noOrg.get("code")).intValue());
        assertEquals("“核算组织”为空。", noOrg.get("message"));

        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 200L);
        ORM.storeSave(org);
        Map<?, ?> noBook = parse(service.getSegAging("{\"orgId\":200,\"bookTypeId\":1,\"bookedDate\":\"2024-01-31\"}"));
        assertEquals(500, ((Number) noBook.get("code")).intValue());
        assertEquals("“账簿”不存在。", noBook.get("message"));
    }
}
