/*
 * Exercises AgingServiceImpl through its JSON string interface: a blank request, requests whose
 * org or book cannot be found, and an aging query over receivables seeded by ReceivablesFixture.
 * Each test starts from an emptied ORM store. Each ends by clearing both the default and the
 * thread-bound RequestContext, so state set in one test cannot reach the next.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrent.ReceivablesFixture;

class AgingServiceImplTest {

    private final AgingService service = new AgingServiceImpl();

    private static Map<?, ?> parse(String json) throws Exception {
        return JSONUtils.cast(json, Map.class);
    }

    @BeforeEach
    void clear() {
        ORM.storeClear();
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void rejectsAnEmptyRequestAndAnUnknownOrgOrBookWithAFailedResult() throws Exception {
        // A blank request yields null rather than a failure reply.
        assertNull(service.getAging(" "));

        // Org 100 is not in the emptied store, so the reply carries code 500 and the empty-org
        // message.
        Map<?, ?> noOrg = parse(service.getAging("{\"orgId\":100,\"bookTypeId\":1,\"bookedDate\":\"2024-01-31\"}"));
        assertEquals(500, ((Number) noOrg.get("code")).intValue());
        assertEquals("“核算组织”为空。", noOrg.get("message"));

        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 200L);
        ORM.storeSave(org);
        // Saving org 200 lets the org check pass, so this request sent to getSegAging fails on the
        // missing book 1 instead.
        Map<?, ?> noBook = parse(service.getSegAging("{\"orgId\":200,\"bookTypeId\":1,\"bookedDate\":\"2024-01-31\"}"));
        assertEquals(500, ((Number) noBook.get("code")).intValue());
        assertEquals("“账簿”不存在。", noBook.get("message"));
    }

    @Test
    void agesTheOpenRecordsLeftAfterTheSimulatedWriteOff() throws Exception {
        ReceivablesFixture.store();

        Map<?, ?> result = parse(service.getAging("{\"orgId\":55001,\"bookTypeId\":55002,\"accountMasterId\":1,\"assgrp\":{},"
            + "\"currencyId\":1,\"bookedDate\":\"2024-05-31\",\"expireDate\":\"2024-05-31\",\"agingDayFrom\":0,"
            + "\"agingDayTo\":30,\"caculateRule\":1}"));

        Map<?, ?> data = (Map<?, ?>) result.get("data");
        assertEquals(List.of("undue", "overdue", "unduelocal", "overduelocal"), data.get("fields"), result.toString());
        // Whole amounts may arrive as decimals, so ".0" is stripped before comparing. The single
        // row holds 40 undue and 60 overdue, first in the original and then in the local amounts.
        assertEquals("[[40, 60, 40, 60]]", String.valueOf(data.get("datas")).replace(".0", ""));
    }
}
