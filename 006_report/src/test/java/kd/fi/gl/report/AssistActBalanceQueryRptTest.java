/*
 * Runs AssistActBalanceQueryRpt through LedgerFixture's report list and checks its rows. The data
 * is the February receivables of two customers, and the test expects one row per customer followed
 * by a total row. The fixture books are stored again before the test and cleared after it, so the
 * two balances saved here do not reach any other test.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.filter;
import static kd.fi.gl.report.LedgerFixture.ref;
import static kd.fi.gl.report.LedgerFixture.refs;
import static kd.fi.gl.report.LedgerFixture.rows;
import static kd.fi.gl.report.LedgerFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;

/** The assist account balance shows the receivables of each customer chosen, then their total. */
class AssistActBalanceQueryRptTest {

    @BeforeEach
    void books() throws Exception {
        LedgerFixture.books();
    }

    @AfterEach
    void clear() {
        LedgerFixture.clear();
    }

    @Test
    void eachCustomersReceivablesShowTheirOpeningActivityAndClosingThenTheTotal() {
        // Assist group 3001 is the gl_assist record the fixture made for customer 901 (901 +
        // 2100), so this is customer 1: 30 opening + 70 debit - 0 credit = 100 closing.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        // Customer 2 through group 3002 (902 + 2100): 20 + 0 - 5 = 15 closing.
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        // as the form hands it on: one org, the account picked, the customer dimension with the customers chosen
        FilterInfo filter = filter("account", refs("bd_accountview", 1122L), "currency", "basecurrency", "showqty", false);
        filter.addFilterItem("org", ref("bos_org", 1L));
        // The customer dimension f0001 is narrowed with the operator in to customers 901 and 902,
        // held in a mutable HashSet.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Set.of(901L, 902L)), "in"));
        // The total row adds the customers column by column: 30 + 20 = 50 opening, 70 debit, 5
        // credit, 100 + 15 = 115 closing. Its customer columns are null.
        assertEquals(List.of("1122 Receivables f0001 901 C1 Customer 1 30 70 0 100", "1122 Receivables f0001 902 C2 Customer 2 20 0 5 15",
                "合计 f0001 null null null 50 70 5 115"),
                rows(new AssistActBalanceQueryRpt(), filter, null).stream().map(r -> text(r, "accountnumber", "accountname", "flexfield", "assid", "assvalnumber",
                        "assvalname", "periodbeginlocal", "debitlocal", "creditlocal", "endlocal")).collect(Collectors.toList()));
    }
}
