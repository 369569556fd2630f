/*
 * Builds an account-balance BI data set from the shared balance data, with one row per period. The
 * filter is serialized to Base64 and given to a provider attached to a report view. The meta
 * columns then give each field's position in a data row, and two pages of data are requested
 * through the same page id.
 */
package kd.fi.gl.report.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.fi.gl.report.BalanceFixture;

class AccBalQingDataProviderTest {

    @AfterEach
    void clear() {
        // Clears the stored records and the thread cache so each test starts from an empty store.
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void theBiDataSetHoldsOneBalanceRowAPeriodAndAnEmptyPagePastTheEnd() {
        FilterInfo filter = BalanceFixture.store();
        // showperiod asks for rows per period, and assprop is set to null.
        filter.addFilterItem("showperiod", true);
        filter.addFilterItem("assprop", null);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        ReportView view = new ReportView("gl_rpt_accbalance_qing");
        AccBalQingDataProvider provider = view.addPlugin(new AccBalQingDataProvider());
        provider.setFilterParameter(SerializationUtils.serializeToBase64(param));

        // Rows are plain arrays, so their values are found by the column keys' indexes.
        List<String> keys = provider.getMeta(view.getPageId()).getColumns().stream().map(Field::getKey)
                .collect(Collectors.toList());
        QingData data = provider.getData(view.getPageId(), 1, 100);

        List<String> rows = data.getRows().stream().map(r -> r[keys.indexOf("periodnumber")] + " "
                + r[keys.indexOf("number")] + " " + r[keys.indexOf("begindebitlocal")] + "+"
                + r[keys.indexOf("debitlocal")] + "=" + r[keys.indexOf("enddebitlocal")]).sorted().collect(Collectors.toList());
        // January opens at 100, takes a debit of 30 and ends at 130. February opens at that 130,
        // has no debit, and ends at 130.
        assertEquals(List.of("2024-01 1001 100+30=130", "2024-02 1001 130+0=130"), rows);
        // With 100 rows per page, page 3 lies past the two rows, so it returns no rows.
        assertTrue(provider.getData(view.getPageId(), 3, 100).getRows().isEmpty());
    }
}
