package kd.fi.gl.report.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AccBalQingDataProviderTest {

    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void theBiDataSetHoldsOneBalanceRowAPeriodAndAnEmptyPagePastTheEnd() {
        DynamicObject org = obj("bos_org", "id", 71L, "name", "Org A", "number", "A");
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        DynamicObject type = obj("bd_periodtype", "id", 77L);
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", obj("bd_accountbookstype", "id", 72L),
                "periodtype", type, "basecurrency", obj("bd_currency", "id", 1L), "accounttable", table,
                "startperiod", obj("bd_period", "id", 7720240001L), "curperiod", obj("bd_period", "id", 7720240002L),
                "exratetable", obj("bd_exratetable", "id", 5L), "cashinitperiod", obj("bd_period", "id", 0L),
                "accountingsys", obj("bd_accountingsys", "id", 6L), "yearprofitacct", obj("bd_accountview", "id", 0L),
                "isbizunit", false, "isendinit", true, "isbudget", false, "enable", "1"));
        for (int m = 1; m <= 2; m++) {
            ORM.storeSave(obj("bd_period", "id", 7720240000L + m, "number", "2024-0" + m, "name", "2024年" + m + "期",
                    "periodyear", 2024, "periodnumber", m, "periodtype", type,
                    "begindate", new GregorianCalendar(2024, m - 1, 1).getTime(),
                    "enddate", new GregorianCalendar(2024, m - 1, 28).getTime()));
        }
        DynamicObject cash = obj("bd_accountview", "id", 81L, "masterid", 81L, "number", "1001", "longnumber", "1001",
                "name", "Cash", "dc", 1, "level", 1, "isleaf", true, "isassist", false, "isqty", false, "accounttable", table,
                "startdate", new GregorianCalendar(2000, 0, 1).getTime(), "enddate", new GregorianCalendar(2999, 0, 1).getTime());
        ORM.storeSave(cash);
        ORM.storeSave(obj("gl_balance", "id", 91L, "org", org, "booktype", obj("bd_accountbookstype", "id", 72L),
                "accounttable", table, "account", cash, "currency", obj("bd_currency", "id", 1L),
                "period", 7720240001L, "endperiod", 99999999999L, "count", 2, "beginlocal", new BigDecimal(100),
                "debitlocal", new BigDecimal(30), "creditlocal", BigDecimal.ZERO, "yeardebitlocal", new BigDecimal(30),
                "yearcreditlocal", BigDecimal.ZERO, "endlocal", new BigDecimal(130)));
        FilterInfo filter = new FilterInfo();
        filter.getCommFilter().put("parentOrg", new QFilter("org", "=", 71L));
        Object[][] items = {{"org", 71L}, {"booktype", 72L}, {"accounttable", 78L}, {"periodtype", 77L},
                {"startperiod", 7720240001L}, {"endperiod", 7720240002L}, {"currency", "1"}, {"accountlevel", 1},
                {"showperiod", true}, {"assprop", null}};
        for (Object[] item : items) {
            filter.addFilterItem((String) item[0], item[1]);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        ReportView view = new ReportView("gl_rpt_accbalance_qing");
        AccBalQingDataProvider provider = view.addPlugin(new AccBalQingDataProvider());
        provider.setFilterParameter(SerializationUtils.serializeToBase64(param));

        List<String> keys = provider.getMeta(view.getPageId()).getColumns().stream().map(Field::getKey)
                .collect(Collectors.toList());
        QingData data = provider.getData(view.getPageId(), 1, 100);

        List<String> rows = data.getRows().stream().map(r -> r[keys.indexOf("periodnumber")] + " "
                + r[keys.indexOf("number")] + " " + r[keys.indexOf("begindebitlocal")] + "+"
                + r[keys.indexOf("debitlocal")] + "=" + r[keys.indexOf("enddebitlocal")]).sorted().collect(Collectors.toList());
        assertEquals(List.of("2024-01 1001 100+30=130", "2024-02 1001 130+0=130"), rows);
        assertTrue(provider.getData(view.getPageId(), 3, 100).getRows().isEmpty());
    }
}
