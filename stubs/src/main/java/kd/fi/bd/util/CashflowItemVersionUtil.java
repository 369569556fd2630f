// Stand-in for the platform type kd.fi.bd.util.CashflowItemVersionUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.fi.bd.vo.AssistEntryVO;

/** Cash flow item versions ('gl_cashflowitem' startdate..enddate) and their assignment to orgs. */
public class CashflowItemVersionUtil {
    public static final String ENTITY = "gl_cashflowitem";
    public static final String USE_REG_ENTITY = "gl_cashflowitem_usereg";
    public static final String EXC_ENTITY = "gl_cashflowitem_exc";

    public static Date getBeginDate() {
        return AccountVersionUtil.getInitBeginDate();
    }

    public static Date getEndDate() {
        return AccountVersionUtil.getEndDate();
    }

    public static Date getCurDate() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isEnableVersion() {
        return BillParamUtil.getBooleanValue("bd", "fi.bd.cashflowitem.version", false);
    }

    public static boolean isNewModel(String entityId) {
        return BillParamUtil.getBooleanValue("bd", "fi.bd.basedata.newmodel." + entityId, false);
    }

    public static boolean isShareCtrlStrategy(DynamicObject item) {
        return AccountVersionUtil.CTRL_SHARE_STRATEGY.contains(item.getString("ctrlstrategy"));
    }

    /** Whether the item has versions of its own for some org (more than one object shares its master id). */
    public static boolean isPersonalized(long itemId) {
        DynamicObject item = BdStore.byId(ENTITY, itemId);
        long masterId = item == null ? itemId : BdStore.idOf(item.get("masterid"));
        long count = BdStore.all(ENTITY).stream().filter(i -> BdStore.idOf(i.get("masterid")) == masterId).count();
        return count > 1;
    }

    private static AssistEntryVO toVO(DynamicObject row) {
        Object type = row.get("asstypeid");
        long id = BdStore.idOf(type);
        String number = type instanceof DynamicObject ? ((DynamicObject) type).getString("number") : null;
        return new AssistEntryVO(id, number, row.getBoolean("isrequire"), row.getBoolean("isdetail"));
    }

    public static List<AssistEntryVO> getAllAssistList(DynamicObject item) {
        List<AssistEntryVO> list = new ArrayList<>();
        for (DynamicObject row : item.getDynamicObjectCollection("assistentry")) {
            if (row.get("asstypeid") != null) {
                list.add(toVO(row));
            }
        }
        return list;
    }

    /** The assist rows of the item whose assist type the stored item does not have yet. */
    public static List<AssistEntryVO> getAddingAssistList(DynamicObject item, DynamicObject dbItem) {
        Set<Long> existing = new HashSet<>();
        if (dbItem != null) {
            getAllAssistList(dbItem).forEach(a -> existing.add(a.getId()));
        }
        List<AssistEntryVO> adding = new ArrayList<>();
        for (AssistEntryVO a : getAllAssistList(item)) {
            if (!existing.contains(a.getId())) {
                adding.add(a);
            }
        }
        return adding;
    }

    /**
     * Writes the assignment rows: exclusion rows {dataid, createorg, useorg} and use-register rows
     * {useorg, dataid, createorg, ctrlorg, ctrlstrategy, isassign, assignorg}.
     */
    public static void doAssign(List<Object[]> excParams, List<Object[]> useRegParams) {
        ORM orm = ORM.create();
        for (Object[] p : excParams) {
            DynamicObject row = orm.newDynamicObject(EXC_ENTITY);
            row.set("dataid", p[0]);
            row.set("createorg", p[1]);
            row.set("useorg", p[2]);
            ORM.storeSave(row);
        }
        for (Object[] p : useRegParams) {
            DynamicObject row = orm.newDynamicObject(USE_REG_ENTITY);
            row.set("useorg", p[0]);
            row.set("dataid", p[1]);
            row.set("createorg", p[2]);
            row.set("ctrlorg", p[3]);
            row.set("ctrlstrategy", p[4]);
            row.set("isassign", p[5]);
            row.set("assignorg", p[6]);
            ORM.storeSave(row);
        }
    }

    /** Registers the older versions of the item for the org as assigned too. */
    public static void assignAllOldVersionItems(long dataId, Long assignOrgId, long orgId, Map<Long, Long> orgAndParentOrgs) {
        DynamicObject item = BdStore.byId(ENTITY, dataId);
        if (item == null) {
            return;
        }
        long masterId = BdStore.idOf(item.get("masterid"));
        List<Object[]> useReg = new ArrayList<>();
        for (DynamicObject version : BdStore.all(ENTITY)) {
            long id = BdStore.idOf(version.getPkValue());
            if (id != dataId && masterId != 0L && BdStore.idOf(version.get("masterid")) == masterId) {
                long createOrg = BdStore.refId(version, "createorg");
                Long parent = orgAndParentOrgs.getOrDefault(orgId, assignOrgId);
                useReg.add(new Object[] {orgId, id, createOrg, createOrg, version.getString("ctrlstrategy"), "1", parent});
            }
        }
        doAssign(new ArrayList<>(), useReg);
    }
}
