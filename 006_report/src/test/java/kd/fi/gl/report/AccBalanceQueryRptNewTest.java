/*
 * Checks that the v2 account balance report, switched on by the enablev2 filter item, gives the
 * same rows as AccBalanceQueryRpt on fixture books. It checks at level 1, and at level 2 with a
 * parent account and two children. Each test starts from the fixture books plus two balance
 * records copied into gl_acctbalance, and the fixture is cleared afterwards.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.filter;
import static kd.fi.gl.report.LedgerFixture.refs;
import static kd.fi.gl.report.LedgerFixture.rows;
import static kd.fi.gl.report.LedgerFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.accbalance.v2.AccBalanceQueryRptNew;

class AccBalanceQueryRptNewTest {

    @BeforeEach
    void books() throws Exception {
        LedgerFixture.books();
        // The level-2 expectation 1122 50 70 5 115 0 matches these two records added up: begin
        // 30+20, debit 70+0, credit 0+5, end 50+70-5.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        acctBalances();
    }

    /** The account balances (no dimension) that the balance calculation keeps beside gl_balance, and the v2 engine reads. */
    private static void acctBalances() {
        // Copies every gl_balance record field by field, so it must run again after new balances
        // are stored, as the second test does.
        for (DynamicObject balance : ORM.storeLoad("gl_balance", null)) {
            DynamicObject acctBalance = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_acctbalance"));
            balance.getValues().forEach(acctBalance::set);
            ORM.storeSave(acctBalance);
        }
    }

    @AfterEach
    void clear() {
        LedgerFixture.clear();
    }

    private static FilterInfo accountBalanceFilter(Object... more) {
        FilterInfo filter = filter("orgs", refs("bos_org", 1L), "currency", "basecurrency", "accountlevel", "1", "showzeroamount", true,
                "showorg", false, "showassist", false, "showqty", false, "showrpt", false, "orgtype", "1");
        // more is read as name and value pairs, which are added to the filter items.
        for (int i = 0; i < more.length; i += 2) {
            filter.addFilterItem((String) more[i], more[i + 1]);
        }
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
        return filter;
    }

    private static List<String> balances(List<DynamicObject> rows) {
        return rows.stream().map(r -> text(r, "account", "begindebitlocal", "debitlocal", "creditlocal", "enddebitlocal", "endcreditlocal"))
                .collect(Collectors.toList());
    }

    @Test
    void theV2EngineShowsEachAccountsBalanceAsTheFirstEngineDoes() {
        List<String> v1 = balances(rows(new AccBalanceQueryRpt(), accountBalanceFilter(), null));
        assertEquals(v1, balances(rows(new AccBalanceQueryRptNew(), accountBalanceFilter("enablev2", true), null)));
    }

    @Test
    void aParentAccountSumsItsChildrenInBothEnginesAtEachLevel() {
        // sales 6001 becomes the parent of 6001.01 and 6001.02, which hold its balance (the second one stored first)
        DynamicObject sales = ORM.storeGet("bd_accountview", 6001L);
        sales.set("isleaf", false);
        for (long id : new long[] {600102L, 600101L}) {
            DynamicObject child = LedgerFixture.account(id, "6001.0" + id % 10, "Sales " + id % 10, "-1");
            child.set("longnumber", "6001_0" + id % 10);
            child.set("parent", sales);
            child.set("level", 2);
            ORM.storeSave(child);
            // id % 10 is 1 or 2, giving begin -10 and credit 40, or begin -20 and credit 80. These
            // show as end credits of 50 and 100 and sum to 6001's 0 0 120 0 150.
            LedgerFixture.balance(id == 600101L ? 3L : 2L, 100L, 9L, id, 0L, "-" + id % 10 * 10, "0", id % 10 * 40 + "");
        }
        ORM.storeSave(sales);
        acctBalances();
        List<String> level2 = balances(rows(new AccBalanceQueryRptNew(), accountBalanceFilter("enablev2", true, "accountlevel", "2"), null));
        // The row with a null account sums the account rows: begin debit 50+50, debit 100+70,
        // credit 5+120, end debit 150+115.
        assertEquals(List.of("1001 50 100 0 150 0", "1122 50 70 5 115 0", "6001 0 0 120 0 150", "600101 0 0 40 0 50",
                "600102 0 0 80 0 100", "null 100 170 125 265 150"), level2);
        assertEquals(balances(rows(new AccBalanceQueryRpt(), accountBalanceFilter("accountlevel", "2"), null)), level2);
        // At level 1, the two engines must still agree once 6001 has children.
        assertEquals(balances(rows(new AccBalanceQueryRpt(), accountBalanceFilter(), null)),
                balances(rows(new AccBalanceQueryRptNew(), accountBalanceFilter("enablev2", true), null)));
    }
}
