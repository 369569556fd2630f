/*
 * Checks the aging query on receivable account 1122. The first test has the org, book type, book
 * and virtual-org checks each reject a request with their own message. The second has open
 * receivables split into undue and overdue amounts. Each test starts from an emptied ORM store and
 * a request context for user 1, and tearDown clears both context slots so no later test inherits
 * them.
 */
package kd.fi.gl.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;

class AgingApiHelperTest {

    private final AgingApiHelper api = new AgingApiHelper();

    /**
     * Builds an entity of the given type from arguments that alternate field name and value, then
     * stores it; an odd count of arguments throws on the missing last value.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Every request names account 1122; only the org and book type vary.
     */
    private static AgingApiQueryParam request(String org, String bookType) {
        AgingApiQueryParam model = new AgingApiQueryParam();
        model.setOrgNumber(org);
        model.setBookTypeNumber(bookType);
        model.setAccountNumber("1122");
        return model;
    }

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        // ORG4V owns the only book (44013), and that book is not a business unit, while ORG4 owns
        // none; so the third case finds no book and the fourth reaches the virtual-org check.
        saved("bos_org", "id", 44001L, "number", "ORG4");
        saved("bos_org", "id", 44011L, "number", "ORG4V");
        saved("bd_accountbookstype", "id", 44002L, "number", "BT4");
        saved("gl_accountbook", "id", 44013L, "org", 44011L, "bookstype", 44002L, "isbizunit", false);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void rejectsUnknownOrgBookTypeOrBookAndAVirtualOrgBeforeQuerying() {
        // Each row holds an org number, a book type number and a fragment that the failure message
        // must contain; the fragment also serves as the assertion message.
        String[][] cases = {
            {"NOPE", "BT4", "“核算组织”为空。"},
            {"ORG4", "BT9", "“账簿类型编码”不存在。"},
            {"ORG4", "BT4", "“账簿”为空。"},
            {"ORG4V", "BT4", "不能为“虚体组织”。"}};
        for (String[] c : cases) {
            CustomApiResult<String> result = api.getAging(request(c[0], c[1]));
            assertFalse(result.isStatus(), c[2]);
            assertTrue(result.getMessage().contains(c[2]), result.getMessage());
        }
    }

    @Test
    void agesTheOpenReceivablesOfTheAccountAsOfTheBookedDate() throws Exception {
        // ORG7 and BT7 come from the fixture, which clears the store and so drops the data saved
        // in setUp.
        ReceivablesFixture.store();
        AgingApiQueryParam model = request("ORG7", "BT7");
        model.setCurrencyNumber("CNY");
        Date may31 = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31");
        model.setBookedDate(may31);
        // Booked and expiry dates are both 2024-05-31, so the record due 05-10 counts as overdue
        // (60) and the one due 06-15 as undue (40).
        model.setExpireDate(may31);
        model.setAgingDayTo(30);
        model.setCaculateRule(1);

        CustomApiResult<String> result = api.getAging(model);

        assertTrue(result.isStatus(), result.getMessage());
        // CNY is both the record currency and the book's base currency, so the local pair repeats
        // the currency pair: 40 undue, 60 overdue.
        assertTrue(result.getData().contains("\"fields\":[\"undue\",\"overdue\",\"unduelocal\",\"overduelocal\"],\"datas\":[[40,60,40,60]]"), result.getData());

        // in the base currency: every currency, with no write-off scheme set up
        model.setCurrencyNumber("basecurrency");
        result = api.getAging(model);
        assertTrue(result.getData().contains("\"fields\":[\"unduelocal\",\"overduelocal\"],\"datas\":[[40,60]]"), result.getData());
    }
}
