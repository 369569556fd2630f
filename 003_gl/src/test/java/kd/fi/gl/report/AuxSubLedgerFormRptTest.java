/*
 * Tests two filter checks of AuxSubLedgerFormRpt against an in-memory store and a request context.
 * verifyQuery must refuse a period whose period type differs from the chosen one, and
 * isBasecurrency must judge the currency from the filter alone, not from a query another user left
 * in the shared report cache. tearDown empties the store and removes the request context after
 * each test.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

class AuxSubLedgerFormRptTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        RequestContext.remove();
    }

    @Test
    void aPeriodOfAnotherPeriodTypeIsRefused() {
        RequestContext.getOrCreate();
        // Period 11 belongs to period type 9, while the filter asks for type 1, so the start and
        // end periods no longer fit the chosen type and verifyQuery returns false with a message.
        DynamicObject type = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_periodtype"));
        type.set("id", 9L);
        DynamicObject period = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
        period.set("id", 11L);
        period.set("periodtype", type);
        ORM.storeSave(period);
        ReportView view = new ReportView("t_rpt_aux_subledger");
        AuxSubLedgerFormRpt plugin = view.addPlugin(new AuxSubLedgerFormRpt());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("periodtype", 1L);
        filter.addFilterItem("startperiod", 11L);
        filter.addFilterItem("endperiod", 11L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertFalse(plugin.verifyQuery(param));
        assertEquals("期间类型发生改变，请重新选择开始期间和结束期间。", view.lastMessage().text);
    }

    @Test
    void theBaseCurrencyChosenInThisFilterIsBaseWhateverAnotherUsersQueryLeftInTheCache() {
        RequestContext.getOrCreate();
        // A cached query under the report's key says FOREIGN, yet the filter's basecurrency choice
        // must still win.
        CacheHelper.getDistributeCache(CacheModule.report).put("AuxSubLedgerQueryRpt-qpRpt", "\"FOREIGN\""); // another user's query
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        filter.addFilterItem("booktype", 9L);
        filter.addFilterItem("currency", "basecurrency");
        try {
            assertTrue(new AuxSubLedgerFormRpt().isBasecurrency(filter));
        } finally {
            // The entry is removed even when the assertion fails, so it cannot reach other tests
            // that share the distributed cache.
            CacheHelper.getDistributeCache(CacheModule.report).remove("AuxSubLedgerQueryRpt-qpRpt");
        }
    }
}
