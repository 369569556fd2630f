/*
 * Tests LegalSchemaOrgCheckTask, which compares the root org's number in t_org_org with the long
 * number stored in t_org_structure on the basedata route. setUp clears the ORM store, sets tenant
 * 'prod', rebuilds both tables and seeds one structure row with long number '100000'. Each test
 * then adds the root org row keyed by OrgUnitServiceHelper.getRootOrgId(). A mismatch makes
 * execute() return false and adds one result keyed legalSchemaOrgCheck.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class LegalSchemaOrgCheckTaskTest {

    private static final DBRoute BASE = DBRoute.of("basedata");

    @BeforeEach
    void setUp() {
        // The store is cleared both before and after each test, so no saved entity carries over
        // between tests.
        ORM.storeClear();
        RequestContext.getOrCreate().setTenantId("prod");
        DB.execute(BASE, "create table if not exists t_org_structure (fid bigint, flongnumber varchar(255))");
        DB.execute(BASE, "create table if not exists t_org_org (fid bigint, fnumber varchar(255))");
        DB.execute(BASE, "delete from t_org_structure");
        DB.execute(BASE, "delete from t_org_org");
        DB.execute(BASE, "insert into t_org_structure values (1376764165011667968, '100000')");
    }

    @AfterEach
    void tearDown() {
        DB.execute(BASE, "drop table if exists t_org_structure");
        DB.execute(BASE, "drop table if exists t_org_org");
        RequestContext.remove();
        ORM.storeClear();
    }

    @Test
    void rootOrgNumberDifferentFromViewLongNumberFails() {
        DB.execute(BASE, "insert into t_org_org values (?, '999999')", OrgUnitServiceHelper.getRootOrgId());
        int before = FIDataCheckUtil.getResults().size();

        assertFalse(new LegalSchemaOrgCheckTask().execute());

        List<String[]> results = FIDataCheckUtil.getResults();
        assertEquals(before + 1, results.size());
        assertEquals("legalSchemaOrgCheck", results.get(results.size() - 1)[0]);
    }

    @Test
    void matchingNumberPassesAndSkippedTenantAlwaysPasses() {
        DB.execute(BASE, "insert into t_org_org values (?, '100000')", OrgUnitServiceHelper.getRootOrgId());
        assertTrue(new LegalSchemaOrgCheckTask().execute());

        // The number is changed to mismatch and the tenant is switched to 'pretest', yet execute()
        // still returns true, so this tenant skips the comparison.
        DB.execute(BASE, "update t_org_org set fnumber = '999999'");
        RequestContext.get().setTenantId("pretest");
        assertTrue(new LegalSchemaOrgCheckTask().execute());
    }
}
