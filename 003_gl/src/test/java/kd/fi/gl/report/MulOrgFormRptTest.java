/*
 * Tests the condition line that the general ledger form builds above its rows and keeps in the
 * page cache under searchCondition. The test registers a form type that carries only the filter
 * panel's fields, loads fixture books, and sets orgs, then fills the other fields directly on the
 * data entity. It also caches the child-org set that choosing org 1 produces, and then runs
 * search. The original form metadata is captured at class load and registered again after the
 * test, together with clearing the fixture and dropping the tables.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.util.GLUtil;

/** The condition line the general ledger shows (and exports) above its rows starts with the accounting org. */
class MulOrgFormRptTest {
    /**
     * Captured before the test registers its own type under the same id, so tear-down can put the
     * original back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_rpt_generalledger");

    @AfterEach
    void clear() throws Exception {
        EntityMetadataCache.register(PLAIN);
        LedgerFixture.clear();
        dropTables();
    }

    /** The application's tables go, as other tests of this part make their own of those names. */
    private static void dropTables() throws Exception {
        try (InputStream in = MulOrgFormRptTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    LedgerFixture.sql("drop table if exists " + line.split(" ")[5]);
                }
            }
        }
    }

    @Test
    void theConditionLineStartsWithTheAccountingOrg() throws Exception {
        dropTables();
        LedgerFixture.books();
        // The form type is built from scratch: orgs as multi-select base data, five single
        // base-data fields, and currency and accountlevel as text.
        MainEntityType form = new MainEntityType("gl_rpt_generalledger"); // its filter panel's fields
        MulBasedataProp orgs = new MulBasedataProp();
        orgs.setName("orgs");
        orgs.setBaseEntityId("bos_org");
        form.addProperty(orgs);
        String[] fields = {"booktype", "bd_accountbookstype", "accounttable", "bd_accounttable", "periodtype", "bd_periodtype",
            "startperiod", "bd_period", "endperiod", "bd_period"};
        for (int i = 0; i < fields.length; i += 2) {
            BasedataProp field = new BasedataProp();
            field.setName(fields[i]);
            field.setBaseEntityId(fields[i + 1]);
            form.addProperty(field);
        }
        for (String name : new String[] {"currency", "accountlevel"}) {
            TextProp field = new TextProp();
            field.setName(name);
            form.addProperty(field);
        }
        EntityMetadataCache.register(form);
        ReportView view = new ReportView("gl_rpt_generalledger");
        view.addPlugin(new MulOrgFormRpt());
        view.getModel().createNewData();
        // orgs is set between beginInit and endInit rather than directly like the fields below.
        view.getModel().beginInit();
        view.getModel().setValue("orgs", new Long[] {1L});
        view.getModel().endInit();
        Object[] values = {"booktype", LedgerFixture.ref("bd_accountbookstype", 9L), "accounttable", LedgerFixture.ref("bd_accounttable", 30L),
            "periodtype", LedgerFixture.ref("bd_periodtype", 3L), "startperiod", LedgerFixture.ref("bd_period", LedgerFixture.P2),
            "endperiod", LedgerFixture.ref("bd_period", LedgerFixture.P2), "currency", "basecurrency", "accountlevel", "1"};
        for (int i = 0; i < values.length; i += 2) {
            // These values go straight onto the data entity rather than through setValue.
            view.getModel().getDataEntity().set((String) values[i], values[i + 1]);
        }
        view.getPageCache().put("_childOrgSet", GLUtil.toSerializedString(new HashSet<>(Set.of(1L)))); // as choosing org 1 puts it

        // The view's last message is passed as the failure text, so a refused search shows why it
        // was refused.
        assertTrue(view.search(), () -> view.lastMessage().text);
        // Segments of the condition are joined by a semicolon and two spaces, while the first
        // segment itself holds a semicolon and one space. Splitting on the two-space form
        // therefore keeps "核算组织：Org one; orgs：Org one" whole, with org 1's name under the
        // accounting-org label and again under orgs.
        assertEquals("核算组织：Org one; orgs：Org one", view.getPageCache().get("searchCondition").split(";  ")[0]);
    }
}
