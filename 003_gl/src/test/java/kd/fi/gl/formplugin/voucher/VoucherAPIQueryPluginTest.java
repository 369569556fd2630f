/*
 * Checks that VoucherAPIQueryPlugin.serialize returns a response unchanged when its org number
 * matches no stored org. The body must equal the Jackson JSON of the same response taken before
 * the call, the content type must be application/json, and the entry map must keep exactly its two
 * keys.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.ORM;

class VoucherAPIQueryPluginTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void rowsOfAnUnknownOrgAreSerializedUnchangedAsJson() throws Exception {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", 11L);
        entry.put("comassist1_number", null);
        List<Map<String, Object>> entries = new ArrayList<>();
        entries.add(entry);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("org_number", "nosuchorg");
        row.put("booktype_number", "01");
        row.put("entries", entries);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        ApiQueryResult data = new ApiQueryResult();
        data.setRows(rows);
        OpenApiResult response = new OpenApiResult();
        response.setStatus(true);
        response.setData(data);
        // Serialized before the plugin runs, so any change the plugin makes to the shared maps
        // would show up as a difference.
        String before = new ObjectMapper().writeValueAsString(response);

        SerializerResult result = new VoucherAPIQueryPlugin().serialize(response, "application/json", null);

        assertEquals("application/json", result.getContentType());
        assertEquals(before, result.getBody());
        // Still exactly two keys, id and the null comassist1_number, after the call.
        assertEquals(2, entry.size());
    }
}
