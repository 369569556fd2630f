/*
 * Checks that the aging schedule report refuses a query first when no booked date is set, and then
 * for an account that has no write-off scheme. The same filter is validated twice, with the dates
 * and one account added between calls. Each refusal is read from the view's last message.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;

class AgingScheduleAssistPluginTest {

    @BeforeEach
    void setUp() {
        // The store is cleared before as well as after each test, so nothing left by another test
        // can give 1122 a scheme.
        ORM.storeClear();
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        RequestContext.remove();
        ORM.storeClear();
    }

    @Test
    void agingNeedsBothDatesAndASchemeForEveryChosenAccount() {
        ReportView view = new ReportView("gl_rpt_agingschedule");
        AgingScheduleAssistPlugin plugin = view.addPlugin(new AgingScheduleAssistPlugin());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        filter.addFilterItem("booktype", 2L);
        filter.addFilterItem("accounttable", 3L);
        filter.addFilterItem("currency", "allcurrency");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);

        assertFalse(plugin.verifyQuery(param));
        assertEquals("请选择记账日期。", view.lastMessage().text);

        // Both the booked date and the expire date are set, so the date check passes and the
        // scheme check is reached.
        filter.addFilterItem("bookeddate", new Date());
        filter.addFilterItem("expiredate", new Date());
        // The account is built in memory and never saved, and the refusal message names it by its
        // number, 1122.
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountview"));
        account.set("id", 11L);
        account.set("masterid", 11L);
        account.set("number", "1122");
        filter.addFilterItem("account", List.of(account));
        assertFalse(plugin.verifyQuery(param));
        assertEquals("当前选择的会计科目“1122”不存在核销方案，请先前往往来核销方案列表进行设置。", view.lastMessage().text);
    }
}
