// Stand-in for the platform type kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.ORM;

/** Runs the close-period check items a run registers (each names an IClosePeriodCheckPlugin class). */
public class ClosePeriodCheckExecutor {
    public static final ClosePeriodCheckExecutor instance = new ClosePeriodCheckExecutor();
    private static final Map<String, List<CheckItemDetail>> ITEMS = new ConcurrentHashMap<>();

    private static String key(String bizAppId, String subBizAppId) {
        return bizAppId + "|" + subBizAppId;
    }

    public static void register(CheckItemDetail item) {
        ITEMS.computeIfAbsent(key(item.getBizAppId(), item.getSubBizAppId()), k -> new CopyOnWriteArrayList<>()).add(item);
    }

    public static List<CheckItemDetail> queryCheckItemList(String bizAppId, String subBizAppId, Long orgId, Object filter) {
        List<CheckItemDetail> items = new ArrayList<>(ITEMS.getOrDefault(key(bizAppId, subBizAppId), new ArrayList<>()));
        if (items.isEmpty()) {
            items.addAll(ITEMS.getOrDefault(key(bizAppId, null), new ArrayList<>()));
        }
        return items;
    }

    public CheckExecutionResult execute(CheckItemExecutionParam param) {
        CheckExecutionResult result = new CheckExecutionResult();
        CheckContext ctx = new CheckContext();
        ctx.setBizAppId(param.getBizAppId());
        ctx.setSubBizAppId(param.getSubBizAppId());
        ctx.setOrgId(param.getOrgId());
        ctx.setPeriodId(param.getPeriodId());
        DynamicObject period = param.getPeriodId() == null ? null : ORM.storeGet("bd_period", param.getPeriodId());
        if (period != null) {
            ctx.setPeriodStartDate(period.getDate("begindate"));
            ctx.setPeriodEndDate(period.getDate("enddate"));
        }
        boolean allPass = true;
        for (CheckItemDetail item : queryCheckItemList(param.getBizAppId(), param.getSubBizAppId(), param.getOrgId(), null)) {
            if (!item.getIsEffective()) {
                continue;
            }
            if (param.getCheckItemNumbers() != null && !param.getCheckItemNumbers().isEmpty()
                    && !param.getCheckItemNumbers().contains(item.getNumber())) {
                continue;
            }
            CheckExecutionResult.CheckResultWrapper w;
            try {
                IClosePeriodCheckPlugin plugin = (IClosePeriodCheckPlugin) Class.forName(item.getPluginClass()).getDeclaredConstructor().newInstance();
                CheckResult r = plugin.execute(ctx);
                boolean ok = r != null && r.isSuccess();
                String msg = r == null ? null : (r.getMessage() != null ? r.getMessage() : String.join("\n", r.getMessages()));
                w = new CheckExecutionResult.CheckResultWrapper(item, ok ? ExecuteStatus.PASS : ExecuteStatus.FAIL, ok ? null : msg, r);
            } catch (Throwable e) {
                w = new CheckExecutionResult.CheckResultWrapper(item, ExecuteStatus.EXCEPTION, String.valueOf(e.getMessage()), null);
            }
            if (w.getExecuteStatus() != ExecuteStatus.PASS) {
                allPass = false;
            }
            result.getItemCheckResultList().add(w);
        }
        result.setFinalApproval(allPass);
        return result;
    }
}
