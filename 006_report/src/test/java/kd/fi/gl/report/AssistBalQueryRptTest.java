/*
 * Checks that AssistBalQueryRpt lays the February receivables of two customers out under the
 * customer groups of a tree style. The style reaches the report the way a filter plug-in passes
 * it, as JSON in the query's custom parameters. The fixture books are stored again before the test
 * and cleared after it. On top of them the test adds groups 601 and 602 of standard 501, plus one
 * detail record that puts each customer into one group.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.assistbalance.AssistBalQueryRpt;
import kd.fi.gl.vo.AssistTreeStyleVO;

/** The assist balance grouped by the customers' groups of the tree style the filter plug-in puts into the query. */
class AssistBalQueryRptTest {

    @BeforeEach
    void books() throws Exception {
        LedgerFixture.books();
    }

    @AfterEach
    void clear() {
        LedgerFixture.clear();
    }

    @Test
    void theCustomersAreShownUnderTheirGroupsWithTheGroupsSums() {
        // Customer 1 (group 3001) closes at 30 + 70 - 0 = 100, and customer 2 (group 3002) at 20 +
        // 0 - 5 = 15.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        // Both groups are top level (level 1, parent 0) and belong to standard 501, the same
        // category the style below names.
        LedgerFixture.save("bd_customergroup", "id", 601L, "number", "G1", "name", "Group 1", "longnumber", "G1", "level", 1, "parent", 0L, "standard", 501L);
        LedgerFixture.save("bd_customergroup", "id", 602L, "number", "G2", "name", "Group 2", "longnumber", "G2", "level", 1, "parent", 0L, "standard", 501L);
        // Each customer belongs to exactly one group, so each group's sums equal its single
        // customer's amounts.
        LedgerFixture.save("bd_customergroupdetail", "id", 701L, "standard", 501L, "group", 601L, "customer", 901L);
        LedgerFixture.save("bd_customergroupdetail", "id", 702L, "standard", 501L, "group", 602L, "customer", 902L);
        FilterInfo filter = LedgerFixture.filter("issupvir", false, "orgs", LedgerFixture.refs("bos_org", 1L), "account", null, "accountlevel", "1",
                "currency", "basecurrency", "showorg", false, "showqty", false, "showrpt", false, "orgtype", "1");
        // The parentOrg common filter picks org 1 by id, the same org the orgs item lists.
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        // show type 2 (all levels) of group standard 501, as AssistLevelFilterPlugin puts it into the query
        AssistTreeStyleVO style = new AssistTreeStyleVO();
        style.setShowType(2);
        style.setEntityId("bd_customer");
        style.setAssistProp("f0001");
        style.setCategory(501L);

        // The style is serialized with SerializationUtils and put under the custom parameter key
        // AssistRptTxtFilterPlugin_param, alongside the filter.
        List<String> rows = LedgerFixture.rows(new AssistBalQueryRpt(), filter, null, "AssistRptTxtFilterPlugin_param",
                SerializationUtils.toJsonString(style)).stream()
                .map(r -> LedgerFixture.text(r, "_rowtype", "treenumber", "treelevel", "yearbegindebitlocal", "debitlocal", "creditlocal"))
                .collect(Collectors.toList());

        // Each group row at tree level 1 comes right before its customer at level 2 and repeats
        // that customer's sums. G1 carries customer 1's 30, 70 and 0, and G2 carries customer 2's
        // 20, 0 and 5. The total adds the customers only (30 + 20 = 50, 70, 5) and has a null tree
        // number and level.
        assertEquals(List.of("Account G1 1 30 70 0", "Account C1 2 30 70 0", "Account G2 1 20 0 5", "Account C2 2 20 0 5",
                "Total null null 50 70 5"), rows);
    }
}
