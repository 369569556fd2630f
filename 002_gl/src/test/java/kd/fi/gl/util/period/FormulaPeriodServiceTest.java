/*
 * Tests FormulaPeriodService single and batch period lookups with the period range "1" to "3" when
 * an adjustment period shares a number with a normal one. It stores three periods of year 2024,
 * all of period type 3. A lookup for a year with no stored periods must give 0, and in the batch
 * case no error message.
 */
package kd.fi.gl.util.period;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

class FormulaPeriodServiceTest {

    /**
     * Stores one period of year 2024 and type 3 with the given number and adjustment flag.
     */
    private static void period(long id, int number, boolean adjust) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
        o.set("id", id);
        o.set("periodyear", 2024);
        o.set("periodnumber", number);
        o.set("periodtype", 3L);
        o.set("isadjustperiod", adjust);
        ORM.storeSave(o);
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void aRangeWithAdjustmentPeriodsInAYearWithoutPeriodsIsNotFound() {
        period(202401L, 1, false);
        period(202403L, 3, false);
        // Both 202403 and 202413 are numbered 3, and only 202413 is an adjustment period.
        period(202413L, 3, true);
        List<String> range = List.of("1", "3");
        FormulaPeriodService service = new FormulaPeriodService();

        // For 2024 the adjustment period 202413 is returned; for 2030, which has no stored
        // periods, the result is 0.
        assertEquals(202413L, service.querySingleFormualPeriod(new FormulaPeriodParam("2024", "", 2024, "3", false, range, 3L)));
        assertEquals(0L, service.querySingleFormualPeriod(new FormulaPeriodParam("2030", "", 2024, "3", false, range, 3L)));
        // The batch key "2030,0" maps to two zero ids and produces no error message.
        FormulaPeriodInfo batch = service.queryBatchFormualPeriod(new FormulaPeriodParam(Set.of("2030,0"), 2024, "3", false, range, 3L));
        assertEquals(Map.of("2030,0", List.of(0L, 0L)), batch.getPeriodStrToIdsResultMap());
        assertEquals(Map.of(), batch.getPeriodToErrorMessageMap());
    }
}
