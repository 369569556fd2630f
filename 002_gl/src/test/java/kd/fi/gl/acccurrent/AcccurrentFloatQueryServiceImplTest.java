/*
 * Runs the aging formula through the floating query service with the customer dimension left open.
 * It checks that each formula's value comes back keyed by customer number rather than as a single
 * figure.
 */
package kd.fi.gl.acccurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;
import kd.fi.gl.acccurrentfloat.AcccurrentFloatQueryServiceImpl;

/** The aging formula floating over customers gives each customer's overdue and undue balance. */
class AcccurrentFloatQueryServiceImplTest {

    @AfterEach
    void tearDown() {
        // Clears the default request context, the thread's request context and the in-memory ORM
        // store, so nothing the fixture set up carries into the next test.
        RequestContext.setDefault(null);
        RequestContext.remove();
        ORM.storeClear();
    }

    @Test
    void floatingFormulasGiveTheBalancesByCustomer() throws Exception {
        ReceivablesFixture.store();
        // Saves the customer dimension again under id 31, this time with bd_customer as its value
        // source, so the service has an entity to read customer numbers from.
        ReceivablesFixture.saved("bd_asstacttype", "id", 31L, "number", "customer", "flexfield", "f0001", "valuetype", "1",
            "valuesource", "bd_customer", "flexid", 2);
        ReceivablesFixture.saved("bd_customer", "id", 501L, "masterid", 501L, "number", "C1");
        // Row 701 ties flex field f0001 to customer 501. The fixture's balance and both open
        // records carry assist group 701, so customer C1 (masterid 501) owns the 60 and the 40.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (701, 'f0001', 501)");
        // The tenth parameter is a placeholder; filled with 0 and then 1, it gives the two
        // formulas the assertions split into 60 and 40. The account part names the customer
        // dimension with @ in place of a value, and ref_param lists C1.
        String formula = "\"ORG5\",\"BT5\",\"1122|customer|@\",\"CNY\",\"2024-05-31\",\"0\",\"30\",\"1\",\"2024-05-31\",\"%s\",\"1\"";
        String param = "{\"formulaName\":\"acctage\",\"commParam\":{\"org\":\"ORG5\",\"fy\":2024,\"period\":5},\"ref_param\":{\"customer\":[\"C1\"]},"
            + "\"param\":{\"a1\":[" + String.format(formula, "0") + "],\"a2\":[" + String.format(formula, "1") + "]}}";

        Map<?, ?> result = JSONUtils.cast(new AcccurrentFloatQueryServiceImpl().getBalance(param), Map.class);

        assertEquals("{C1=60}", String.valueOf(((Map<?, ?>) result.get("a1")).get("v")), result.toString());
        assertEquals("{C1=40}", String.valueOf(((Map<?, ?>) result.get("a2")).get("v")), result.toString());
    }
}
