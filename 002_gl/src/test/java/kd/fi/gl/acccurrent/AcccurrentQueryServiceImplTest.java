/*
 * Checks the aging query executor against the receivables fixture. Two formulas that differ only
 * in their sixth and tenth parameters split the 100 balance into the 60 and 40 of the two open
 * records. A malformed formula fails on its own while its sibling still returns a value. Book
 * chart versions do not hide the May data. Empty requests and requests for a formula other than
 * acctage are refused with a business exception.
 */
package kd.fi.gl.acccurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

class AcccurrentQueryServiceImplTest {

    @BeforeEach
    void setUp() throws Exception {
        // Each test starts from a freshly built fixture; store clears the ORM store and recreates
        // its tables itself, so the tests can run in any order.
        ReceivablesFixture.store();
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
        ORM.storeClear();
    }

    @Test
    void agingFormulasGiveTheOverdueAndUndueBalancesOfTheAccount() throws Exception {
        String overdue = "[\"ORG5\",\"BT5\",\"1122\",\"CNY\",\"2024-05-31\",\"1\",\"30\",\"1\",\"2024-05-31\",\"0\",\"1\"]";
        String undue = "[\"ORG5\",\"BT5\",\"1122\",\"CNY\",\"2024-05-31\",\"0\",\"30\",\"1\",\"2024-05-31\",\"1\",\"1\"]";
        String param = "{\"formulaName\":\"acctage\",\"commParam\":{\"org\":\"ORG5\",\"fy\":2024,\"period\":5},"
            + "\"param\":{\"a1\":" + overdue + ",\"a2\":" + undue + "}}";

        // The result maps each formula key to an entry whose v holds either the value or, for a
        // formula that could not be read, the error text.
        Map<?, ?> result = JSONUtils.cast(AcccurrentQueryExecutor.getInstance().getBalance(param), Map.class);

        assertEquals("60", String.valueOf(((Map<?, ?>) result.get("a1")).get("v")), result.toString());
        assertEquals("40", String.valueOf(((Map<?, ?>) result.get("a2")).get("v")), result.toString());
    }

    @Test
    void aRangeFormulaWithAnAssistButNoValueGetsAFormatErrorAndTheOthersTheirBalances() throws Exception {
        String overdue = "[\"ORG5\",\"BT5\",\"1122\",\"CNY\",\"2024-05-31\",\"1\",\"30\",\"1\",\"2024-05-31\",\"0\",\"1\"]";
        // The account range [1122,1122] names the customer dimension but gives it no value; this
        // formula alone gets the format error under a2.
        String noValue = "[\"ORG5\",\"BT5\",\"[1122,1122]|customer\",\"CNY\",\"2024-05-31\",\"1\",\"30\",\"1\",\"2024-05-31\",\"0\",\"1\"]";
        String param = "{\"formulaName\":\"acctage\",\"commParam\":{\"org\":\"ORG5\",\"fy\":2024,\"period\":5},"
            + "\"param\":{\"a1\":" + overdue + ",\"a2\":" + noValue + "}}";

        Map<?, ?> result = JSONUtils.cast(AcccurrentQueryExecutor.getInstance().getBalance(param), Map.class);

        assertEquals("60", String.valueOf(((Map<?, ?>) result.get("a1")).get("v")), result.toString());
        assertEquals("公式科目核算维度格式有误。", ((Map<?, ?>) result.get("a2")).get("v"), result.toString());
    }

    @Test
    void beforeTheBooksChartVersionsTheFormulaReadsTheFirstVersionsOldChart() throws Exception {
        // the book moves from chart T5 to 55005 in July and on to 55006 in September, so May still uses T5
        ReceivablesFixture.saved("gl_book_version", "id", 1L, "org", 55001L, "booktype", 55002L, "oldaccttab", 55004L, "accounttable", 55005L,
            "enableperiod", 120240007L);
        // The first version's old chart, 55004, is chart T5, the chart under which the fixture put
        // account 1122 in t_bd_account. The expected 60 therefore shows that the May formula found
        // the account through that chart and not through 55005 or 55006.
        ReceivablesFixture.saved("gl_book_version", "id", 2L, "org", 55001L, "booktype", 55002L, "oldaccttab", 55005L, "accounttable", 55006L,
            "enableperiod", 120240009L);
        String overdue = "[\"ORG5\",\"BT5\",\"1122\",\"CNY\",\"2024-05-31\",\"1\",\"30\",\"1\",\"2024-05-31\",\"0\",\"1\"]";
        String param = "{\"formulaName\":\"acctage\",\"commParam\":{\"org\":\"ORG5\",\"fy\":2024,\"period\":5},"
            + "\"param\":{\"a1\":" + overdue + "}}";

        Map<?, ?> result = JSONUtils.cast(AcccurrentQueryExecutor.getInstance().getBalance(param), Map.class);

        assertEquals("60", String.valueOf(((Map<?, ?>) result.get("a1")).get("v")), result.toString());
    }

    @Test
    void agingQueryRefusesEmptyAndNonAcctageParams() {
        AcccurrentQueryExecutor executor = AcccurrentQueryExecutor.getInstance();
        // An empty string is refused before any parsing. A formulaName other than acctage is
        // refused with a message that names the formula sent, here ACCT.
        assertEquals("取数参数为空", assertThrows(KDBizException.class, () -> executor.getBalance("")).getMessage());
        assertEquals("非ACCTAGE取数参数，传输参数为ACCT。", assertThrows(KDBizException.class,
                () -> executor.getBalance("{\"formulaName\": \"ACCT\", \"param\": {}}")).getMessage());
    }
}
