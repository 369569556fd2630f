/*
 * Checks that the reciprocal list plugin removes the common-dimension columns when common
 * dimensions are not in use. The fi table is recreated empty before each test. tearDown clears the
 * cached enabled flag, so the empty table is read again each time.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.list.ListView;

class ReciprocalCommonAssistListPluginTest {

    @BeforeEach
    void setUp() {
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_comassistentry");
        // Only an entry id column and no rows, so no chart has a common dimension.
        DB.execute(DBRoute.of("fi"), "create table t_bd_comassistentry (fentryid bigint)");
    }

    @AfterEach
    void tearDown() {
        // The enabled flag is cached, so it is removed to keep this result from leaking into other
        // tests.
        new EntityLocalCacheService<Boolean>("bd_accounttable").remove("CommonAssistUtil#isCommonAssistEnabled");
        DB.execute(DBRoute.of("fi"), "drop table if exists t_bd_comassistentry");
        ThreadCache.clear();
    }

    @Test
    void withCommonAssistNotEnabledTheCommonAssistColumnsAreDropped() {
        ListView view = new ListView();
        ReciprocalCommonAssistListPlugin plugin = new ReciprocalCommonAssistListPlugin();
        plugin.setView(view);
        List<IListColumn> columns = new ArrayList<>(List.of(new ListColumn("billno"),
                new ListColumn("comassist1.name"), new ListColumn("comassist2.number"), new ListColumn("amount")));

        plugin.beforeCreateListColumns(new BeforeCreateListColumnsArgs(view, columns));

        // Both comassist columns are removed whether they show name or number. Other columns keep
        // their order.
        assertEquals(List.of("billno", "amount"),
                columns.stream().map(c -> ((ListColumn) c).getFieldKey()).collect(Collectors.toList()));
    }
}
