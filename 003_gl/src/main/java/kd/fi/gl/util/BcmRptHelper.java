package kd.fi.gl.util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up the consolidation (report) models, scenarios and report templates an auto-transfer row
 * takes its amounts from, by id or by number.
 */
public class BcmRptHelper {

    public static final String MODEL = "bcm_model";
    public static final String SCENARIO = "bcm_scenemembertree";
    public static final String TEMPLATE = "bcm_templateentity";

    private BcmRptHelper() {
    }

    public static Map<Long, String> findModelNumberByID(Collection<Long> ids) {
        return numbersById(MODEL, ids);
    }

    public static Map<Long, String> findTemplateNumberByID(Collection<Long> ids) {
        return numbersById(TEMPLATE, ids);
    }

    public static Map<Long, String> findScenarioNumberByID(Collection<Long> ids) {
        return numbersById(SCENARIO, ids);
    }

    /**
     * The model with this number; 0 when there is none.
     */
    public static long findModelIDByNumber(String number) {
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "id", new QFilter("number", "=", number).toArray());
        return model == null ? 0L : model.getLong("id");
    }

    /**
     * The scenario of the model with this number; 0 when there is none.
     */
    public static long findScenarioIDByModelNumber(long modelId, String number) {
        DynamicObject scenario = QueryServiceHelper.queryOne(SCENARIO, "id",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return scenario == null ? 0L : scenario.getLong("id");
    }

    /**
     * The template of the model with this number in force on the date (the latest one that took
     * effect by then); 0 when there is none.
     */
    public static long findTemplateID(long modelId, String number, Date date) {
        QFilter[] filters = new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)};
        long templateId = 0L;
        Date latest = null;
        for (DynamicObject template : QueryServiceHelper.query(TEMPLATE, "id, effectivedate", filters)) {
            Date effective = template.getDate("effectivedate");
            // Templates effective after the date are skipped; a null date keeps all, and undated
            // templates are always kept.
            if (date != null && effective != null && effective.after(date)) {
                continue;
            }
            // A dated template replaces an earlier pick only when later than any seen, e.g. for a
            // date on the 15th, templates of the 1st and 10th give the 10th. An undated one is
            // kept only if no dated one qualifies.
            if (templateId == 0L || effective != null && (latest == null || effective.after(latest))) {
                templateId = template.getLong("id");
                latest = effective;
            }
        }
        return templateId;
    }

    private static Map<Long, String> numbersById(String entity, Collection<Long> ids) {
        // Null or empty ids return an empty map without a query.
        Map<Long, String> numbers = new HashMap<>(ids == null ? 0 : ids.size());
        if (ids == null || ids.isEmpty()) {
            return numbers;
        }
        for (DynamicObject obj : QueryServiceHelper.query(entity, "id, number", new QFilter("id", "in", ids).toArray())) {
            // Ids that are not found are simply absent from the map.
            numbers.put(obj.getLong("id"), obj.getString("number"));
        }
        return numbers;
    }
}
