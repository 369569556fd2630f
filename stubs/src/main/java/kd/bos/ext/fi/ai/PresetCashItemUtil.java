// Stand-in for the platform type kd.bos.ext.fi.ai.PresetCashItemUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgStructure;

/**
 * Preset cash-flow items (gl_presetcashflowitem: createorg, useorg, accounttable, group = the cash-flow item,
 * entryentity rows of account, assgrp, dc). A preset of the org, else of its superior orgs, applies.
 */
public class PresetCashItemUtil {
    public static final String ENTITY = "gl_presetcashflowitem";
    public static final String MAIN_TYPE = "1";
    public static final String SUPP_TYPE = "3";

    public static List<Long> getAllSuperiorOrgIds(long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        ids.addAll(OrgStructure.ancestors("10", orgId));
        return ids;
    }

    private static List<DynamicObject> presets(long orgId, long accountTableId) {
        List<Long> orgs = getAllSuperiorOrgIds(orgId, true);
        List<DynamicObject> out = new ArrayList<>();
        for (Long org : orgs) {
            for (DynamicObject p : ORM.storeLoad(ENTITY, new QFilter[0])) {
                boolean orgOk = p.getLong("createorg.id") == org || p.getLong("useorg.id") == org;
                boolean tableOk = accountTableId == 0L || p.getLong("accounttable.id") == 0L || p.getLong("accounttable.id") == accountTableId;
                if (orgOk && tableOk && !out.contains(p)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Ids of the presets that apply to the org and account table. */
    public static List<Object> getUsedPresetIds(long orgId, Long accountTableId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject p : presets(orgId, accountTableId == null ? 0L : accountTableId)) {
            ids.add(p.getPkValue());
        }
        return ids;
    }

    private static Long find(List<DynamicObject> presets, long acctId, long assgrpId, String dc, String itemType) {
        for (DynamicObject p : presets) {
            if (itemType != null && !itemType.equals(p.getString("group.type"))) {
                continue;
            }
            for (DynamicObject row : p.getDynamicObjectCollection("entryentity")) {
                boolean acctOk = row.getLong("account.id") == acctId;
                long rowAssgrp = row.getLong("assgrp.id");
                boolean assOk = rowAssgrp == 0L || rowAssgrp == assgrpId;
                boolean dcOk = dc == null || row.getString("dc") == null || dc.equals(row.getString("dc"));
                if (acctOk && assOk && dcOk) {
                    return p.getLong("group.id");
                }
            }
        }
        return null;
    }

    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params, long orgId, long accountTableId) {
        List<DynamicObject> presets = presets(orgId, accountTableId);
        Map<PresetCashFlowItemParam, Long> result = new HashMap<>();
        for (PresetCashFlowItemParam p : params) {
            Long item = find(presets, p.getAcctId(), p.getAssgrp(), p.getDc(), p.getItemType());
            if (item != null) {
                result.put(p, item);
            }
        }
        return result;
    }

    public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params, long orgId, long accountTableId, long periodId) {
        return batchGetCashFlowItemIds(params, orgId, accountTableId);
    }

    /** The main ("mainitem") and supplementary ("suppitem") cash-flow items preset for the account side; 0 when none. */
    public static Map<String, Long> getCashFlowItemIds(DynamicObject account, long assgrpId, String amountField, long orgId) {
        String dc = amountField != null && amountField.toLowerCase().contains("credit") ? "-1" : "1";
        List<DynamicObject> presets = presets(orgId, account.getLong("accounttable.id"));
        Map<String, Long> m = new HashMap<>();
        Long main = find(presets, account.getLong("id"), assgrpId, dc, MAIN_TYPE);
        Long supp = find(presets, account.getLong("id"), assgrpId, dc, SUPP_TYPE);
        m.put("mainitem", main == null ? 0L : main);
        m.put("suppitem", supp == null ? 0L : supp);
        return m;
    }

}
