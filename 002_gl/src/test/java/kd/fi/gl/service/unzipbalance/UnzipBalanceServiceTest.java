/*
 * UnzipBalanceService.process takes one balance row, a map from field name to FieldData, whose
 * period.id to endperiod.id span covers several periods. It returns one row per period. The tests
 * store an account book and its periods in the ORM store, and clear both the store and ThreadCache
 * after each test. A row lacking its end period is refused with KDBizException.
 */
package kd.fi.gl.service.unzipbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.kingdee.bos.qing.api.customtable.model.FieldData;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

class UnzipBalanceServiceTest {

    /**
     * Unlike the save helpers of the other tests, this only builds the object: callers save it,
     * and nested objects go in unsaved.
     */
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

    private static void put(Map<String, FieldData> row, String field, Object value) {
        row.put(field, new FieldData(field, "q_" + field, value));
    }

    /**
     * The row spans four periods from period.id to endperiod.id, and its end of 130 is begin 100
     * plus debit 30. The underscores in the id literals are Java digit separators.
     */
    private static Map<String, FieldData> balanceRow(boolean withEndPeriod) {
        Map<String, FieldData> row = new HashMap<>();
        put(row, "org.id", new BigDecimal(71));
        put(row, "booktype.id", new BigDecimal(72));
        put(row, "period.id", new BigDecimal(772024_0011L));
        put(row, "period.number", "2024-11");
        if (withEndPeriod) {
            put(row, "endperiod.id", new BigDecimal(772025_0002L));
            put(row, "endperiod.number", "2025-02");
        }
        put(row, "beginlocal", new BigDecimal(100));
        put(row, "debitlocal", new BigDecimal(30));
        put(row, "yeardebitlocal", new BigDecimal(80));
        put(row, "endlocal", new BigDecimal(130));
        return row;
    }

    @Test
    void aBalanceHeldOverSeveralPeriodsAcrossAYearIsSplitIntoOneRowAPeriod() {
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", obj("bos_org", "id", 71L),
                "bookstype", obj("bd_accountbookstype", "id", 72L), "periodtype", obj("bd_periodtype", "id", 77L),
                "curperiod", obj("bd_period", "id", 772025_0002L)));
        // Ids are written with the same underscores as the literals and stripped before parsing,
        // so they match the row's ids.
        String[][] periods = {{"772024_0011", "2024", "2024-11"}, {"772024_0012", "2024", "2024-12"},
                {"772025_0001", "2025", "2025-01"}, {"772025_0002", "2025", "2025-02"}};
        for (String[] p : periods) {
            ORM.storeSave(obj("bd_period", "id", Long.parseLong(p[0].replace("_", "")), "number", p[2],
                    "periodyear", Integer.parseInt(p[1]), "periodtype", obj("bd_periodtype", "id", 77L)));
        }

        List<Map<String, FieldData>> rows = new UnzipBalanceService().process(balanceRow(true));

        // Four periods give three rows: each row runs from one period to the next, and the last
        // ends at the row's own end period.
        assertEquals(List.of("2024-11>2024-12", "2024-12>2025-01", "2025-01>2025-02"), rows.stream()
                .map(r -> r.get("period.number").getRawValue() + ">" + r.get("endperiod.number").getRawValue())
                .collect(Collectors.toList()));
        // Only the first row keeps the debit of 30; later rows begin at the end of 130 with no
        // debit. The year debit of 80 carries into the next period of the same year, but falls to
        // 0 once the period year changes.
        assertEquals(List.of("100/30/80", "130/0/80", "130/0/0"), rows.stream()
                .map(r -> ((BigDecimal) r.get("beginlocal").getRawValue()).stripTrailingZeros().toPlainString() + "/"
                        + ((BigDecimal) r.get("debitlocal").getRawValue()).stripTrailingZeros().toPlainString() + "/"
                        + ((BigDecimal) r.get("yeardebitlocal").getRawValue()).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList()));
    }

    @Test
    void aLaterRowAsksThePeriodsForColumnsAnEarlierRowDidNotSelect() {
        // a period type of its own, so that no other test has cached its periods
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", obj("bos_org", "id", 71L),
                "bookstype", obj("bd_accountbookstype", "id", 72L), "periodtype", obj("bd_periodtype", "id", 78L),
                "curperiod", obj("bd_period", "id", 772025_0002L)));
        String[] numbers = {"2024-11", "2024-12", "2025-01", "2025-02"};
        long[] ids = {772024_0011L, 772024_0012L, 772025_0001L, 772025_0002L};
        for (int i = 0; i < ids.length; i++) {
            ORM.storeSave(obj("bd_period", "id", ids[i], "number", numbers[i],
                    "periodyear", Integer.parseInt(numbers[i].substring(0, 4)), "periodtype", obj("bd_periodtype", "id", 78L)));
        }
        // The first call gets a row with ids but no number columns, so its period lookup selects
        // fewer columns. The second call must still fill period.number and endperiod.number.
        Map<String, FieldData> idsOnly = balanceRow(true);
        idsOnly.remove("period.number");
        idsOnly.remove("endperiod.number");
        new UnzipBalanceService().process(idsOnly);

        List<Map<String, FieldData>> rows = new UnzipBalanceService().process(balanceRow(true));

        assertEquals(List.of("2024-11>2024-12", "2024-12>2025-01", "2025-01>2025-02"), rows.stream()
                .map(r -> r.get("period.number").getRawValue() + ">" + r.get("endperiod.number").getRawValue())
                .collect(Collectors.toList()));
    }

    @Test
    void aRowWithoutItsEndPeriodIsRefused() {
        // balanceRow(false) leaves out both endperiod.id and endperiod.number.
        KDBizException e = assertThrows(KDBizException.class, () -> new UnzipBalanceService().process(balanceRow(false)));
        assertEquals("参数中缺少必须要传的字段，无法解析。", e.getMessage());
    }
}
