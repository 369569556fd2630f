// Stand-in for the platform type kd.fi.bd.helper.CashFlowItemHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;

/** Cash flow items ('gl_cashflowitem'); a version is valid from startdate to enddate. */
public class CashFlowItemHelper {
    public static final String ENTITY = "gl_cashflowitem";

    private static boolean usableBy(DynamicObject item, long orgId) {
        long use = BdStore.refId(item, "useorg");
        long create = BdStore.refId(item, "createorg");
        return orgId == 0L || use == orgId || create == orgId || (use == 0L && create == 0L);
    }

    private static boolean validAt(DynamicObject item, Date date) {
        Date start = item.getDate("startdate");
        Date end = item.getDate("enddate");
        if (date == null) {
            return end == null || !end.before(CashflowItemVersionUtil.getEndDate());
        }
        return (start == null || !start.after(date)) && (end == null || !end.before(date));
    }

    private static Date periodEnd(long periodId) {
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        return period == null ? null : period.getDate("enddate");
    }

    private static List<DynamicObject> versionsOf(long orgId, long periodId) {
        Date date = periodEnd(periodId);
        return BdStore.where(ENTITY, i -> usableBy(i, orgId) && validAt(i, date));
    }

    public static Map<Long, CashFlowItemVO> load(Long[] ids) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(ids));
        Map<Long, CashFlowItemVO> result = new LinkedHashMap<>();
        for (DynamicObject item : BdStore.all(ENTITY)) {
            long id = BdStore.idOf(item.getPkValue());
            if (wanted.contains(id)) {
                result.put(id, new CashFlowItemVO(item));
            }
        }
        return result;
    }

    public static CashFlowItemVO loadSingle(Long id) {
        return load(new Long[] {id}).get(id);
    }

    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, long orgId, long periodId) {
        return loadForVersion(numbers, orgId, periodId, vo -> true);
    }

    public static Map<String, CashFlowItemVO> loadForVersion(String[] numbers, long orgId, long periodId, Predicate<CashFlowItemVO> condition) {
        Set<String> wanted = new HashSet<>(Arrays.asList(numbers));
        Map<String, CashFlowItemVO> result = new LinkedHashMap<>();
        for (DynamicObject item : versionsOf(orgId, periodId)) {
            CashFlowItemVO vo = new CashFlowItemVO(item);
            if (wanted.contains(vo.getNumber()) && condition.test(vo)) {
                result.put(vo.getNumber(), vo);
            }
        }
        return result;
    }

    /** The version valid at the period for each given item id (any version of the item), keyed by that id. */
    public static Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, long orgId, long periodId) {
        return loadForVersion(ids, orgId, periodId, vo -> true);
    }

    public static Map<Long, CashFlowItemVO> loadForVersion(Long[] ids, long orgId, long periodId, Predicate<CashFlowItemVO> condition) {
        Map<Long, CashFlowItemVO> given = load(ids);
        List<DynamicObject> versions = versionsOf(orgId, periodId);
        Map<Long, CashFlowItemVO> result = new LinkedHashMap<>();
        for (Map.Entry<Long, CashFlowItemVO> e : given.entrySet()) {
            for (DynamicObject item : versions) {
                CashFlowItemVO vo = new CashFlowItemVO(item);
                if (vo.getMasterId() == e.getValue().getMasterId() && condition.test(vo)) {
                    result.put(e.getKey(), vo);
                    break;
                }
            }
        }
        return result;
    }

    public static Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId) {
        return loadSingleForVersion(id, orgId, periodId, vo -> true);
    }

    public static Optional<CashFlowItemVO> loadSingleForVersion(Long id, Long orgId, Long periodId, Predicate<CashFlowItemVO> condition) {
        return Optional.ofNullable(loadForVersion(new Long[] {id}, orgId == null ? 0L : orgId, periodId == null ? 0L : periodId, condition).get(id));
    }

    public static List<CashFlowItemVO> loadVersionByOrg(long orgId, long periodId, Predicate<CashFlowItemVO> condition) {
        List<CashFlowItemVO> result = new ArrayList<>();
        for (DynamicObject item : versionsOf(orgId, periodId)) {
            CashFlowItemVO vo = new CashFlowItemVO(item);
            if (condition.test(vo)) {
                result.add(vo);
            }
        }
        return result;
    }

    /** The current versions of the main (or supplementary) items. */
    public static QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
        QFilterBuilder builder = QFilterBuilder.create("enddate", "=", CashflowItemVersionUtil.getEndDate());
        return type == CashFlowItemType.SUPPLEMENT ? builder.add("type", "=", type.getValue())
                : builder.add("type", "!=", CashFlowItemType.SUPPLEMENT.getValue());
    }
}
