package kd.fi.gl.business.service.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.business.service.GLServiceFactory;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;

/**
 * 未核销往来（实时核销）更新: keeps the unwritten-off current-account entries up to date after
 * write-offs and balance changes. An account (with its assist groups) whose entries are being
 * changed is first marked in gl_unacccurrent_status; while marked, aging simulations recompute it
 * from the balances. The recalculation then runs in the background and removes the marks.
 */
public class UnAcccurrentUpdateUtil {

    private static final Log LOG = LogFactory.getLog(UnAcccurrentUpdateUtil.class);

    private static final String STATUS_ENTITY = "gl_unacccurrent_status";

    private UnAcccurrentUpdateUtil() {
    }

    private static IFifoRealTimeWriteOffService getService() {
        return GLServiceFactory.getService(IFifoRealTimeWriteOffService.class);
    }

    /**
     * Processes the balance logs of the book not yet counted into the unwritten-off entries.
     */
    public static void calculateBalanceLog(long orgId, long bookTypeId) {
        getService().calculateBalanceLog(orgId, bookTypeId);
    }

    /**
     * Recomputes the unwritten-off entries of the account (all currencies and assist groups) now.
     */
    public static void syncReCalUnAcccurrent(long orgId, long bookTypeId, long acctTableId, long acctMasterId) {
        // Runs on the calling thread; currency 0 and null assist groups ask for the whole account.
        getService().calculateUnAcccurrentStatus(orgId, bookTypeId, acctTableId, acctMasterId, 0L, null);
    }

    /**
     * The same in the background; the account is marked until it is done.
     */
    public static void asyncReCalUnAcccurrent(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId) {
        // The right set starts empty and gets the id of the single mark, so the background task
        // deletes just that mark.
        Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
        acctGroupMap.put(AccountGroup.of(orgId, bookTypeId, acctTableId, acctMasterId, 0L),
                Pair.of(new HashSet<>(0), new HashSet<>(0)));
        // Marked before the task starts, so the account reads as marked until the recalculation
        // ends.
        ongoingCalculateAccount(acctGroupMap);
        asyncCalAndDeleteStatus(acctGroupMap);
    }

    /**
     * Marks the accounts as being recalculated: one status row per assist group of the group's left
     * set (one with assist group 0 for the whole account); the ids of the rows are put in the right
     * set.
     */
    public static void ongoingCalculateAccount(Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        if (acctGroupMap == null || acctGroupMap.isEmpty()) {
            return;
        }
        List<DynamicObject> statusRows = new ArrayList<>(acctGroupMap.size());
        // Identity keys, so each new row maps to its own group's right set whatever DynamicObject
        // equality does.
        Map<DynamicObject, Set<Long>> rowToIds = new IdentityHashMap<>(acctGroupMap.size());
        // All rows of one call share one creation time.
        Date now = new Date();
        for (Map.Entry<AccountGroup, Pair<Set<Long>, Set<Long>>> entry : acctGroupMap.entrySet()) {
            AccountGroup group = entry.getKey();
            Set<Long> assgrpIds = entry.getValue().getLeft();
            // A null or empty assist set gives one mark with assist group 0, standing for the
            // whole account.
            Collection<Long> marks = assgrpIds == null || assgrpIds.isEmpty() ? Collections.singleton(0L) : assgrpIds;
            for (Long assgrpId : marks) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STATUS_ENTITY);
                row.set("org", group.getOrgId());
                row.set("booktype", group.getBookTypeId());
                row.set("accounttable", group.getAcctTableId());
                row.set("account", group.getAccountId());
                row.set("currency", group.getCurrencyId());
                row.set("assgrp", assgrpId);
                row.set("createtime", now);
                statusRows.add(row);
                rowToIds.put(row, entry.getValue().getRight());
            }
        }
        // One save for all rows. The ids are read only after it and added to the callers' right
        // sets, which must be mutable.
        SaveServiceHelper.save(statusRows.toArray(new DynamicObject[0]));
        for (DynamicObject row : statusRows) {
            Set<Long> ids = rowToIds.get(row);
            // A group with a null right set gets no ids back; its marks are later removed by
            // account.
            if (ids != null) {
                ids.add(row.getLong("id"));
            }
        }
    }

    /**
     * Recomputes the marked accounts in the background, then removes their marks (the rows in the
     * right set, or all marks of the account when the set is empty).
     */
    public static void asyncCalAndDeleteStatus(Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        if (acctGroupMap == null || acctGroupMap.isEmpty()) {
            return;
        }
        // Shallow copy: later changes to the caller's map do not reach the task, but the pairs and
        // sets are shared.
        Map<AccountGroup, Pair<Set<Long>, Set<Long>>> groups = new HashMap<>(acctGroupMap);
        ThreadService.execute(() -> {
            for (Map.Entry<AccountGroup, Pair<Set<Long>, Set<Long>>> entry : groups.entrySet()) {
                AccountGroup group = entry.getKey();
                try {
                    getService().calculateUnAcccurrentStatus(group.getOrgId(), group.getBookTypeId(),
                            group.getAcctTableId(), group.getAccountId(), group.getCurrencyId(), entry.getValue().getLeft());
                } catch (Exception e) {
                    // A failed group is logged and keeps its marks, so its account still reads as
                    // marked; the remaining groups still run.
                    LOG.error("UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus failed: " + group.getAccountId(), e);
                    continue;
                }
                // Marks are removed only after a successful recalculation.
                deleteStatus(group, entry.getValue().getRight());
            }
        }, TaskType.GL_WRITE_UNACCCURRENT_CALCULATED);
    }

    private static void deleteStatus(AccountGroup group, Set<Long> statusIds) {
        QFilter filter;
        // With ids only those marks go; otherwise every mark of the org, book type and account
        // goes, any currency or assist group.
        if (statusIds != null && !statusIds.isEmpty()) {
            filter = new QFilter("id", "in", statusIds);
        } else {
            filter = new QFilter("org", "=", group.getOrgId());
            filter.and(new QFilter("booktype", "=", group.getBookTypeId()));
            filter.and(new QFilter("account", "=", group.getAccountId()));
        }
        DeleteServiceHelper.delete(STATUS_ENTITY, filter.toArray());
    }

    /**
     * Whether the account of the book is marked as being recalculated.
     */
    public static boolean isRuningRealTimeWriteOff(long orgId, long bookTypeId, long accountId) {
        // Any mark of the account counts, whatever its currency, assist group or account table.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("booktype", "=", bookTypeId));
        filter.and(new QFilter("account", "=", accountId));
        return QueryServiceHelper.exists(STATUS_ENTITY, filter.toArray());
    }

    /**
     * For each (account, assist group): the values of the assist group restricted to the account's
     * write-off dimensions (flex fields), as flex field to value.
     */
    public static Map<Pair<Long, Long>, Map<String, Object>> buildCurrentAssgrp(List<Pair<Long, Long>> acctToAssgrpIds,
            Map<Long, List<String>> acctIdToFlexFields) {
        // An assist group shared by several accounts is queried once.
        Set<Long> assgrpIds = new HashSet<>(acctToAssgrpIds.size());
        for (Pair<Long, Long> pair : acctToAssgrpIds) {
            assgrpIds.add(pair.getRight());
        }
        Map<Long, JSONObject> assvals = new HashMap<>(assgrpIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(UnAcccurrentUpdateUtil.class.getName(), "gl_assist",
                "id,assvals", new QFilter[] {new QFilter("id", "in", assgrpIds)}, null)) {
            for (Row row : ds) {
                String text = row.getString("assvals");
                // A row without assvals text counts as having no values.
                assvals.put(row.getLong("id"), text == null ? new JSONObject() : JSONObject.parseObject(text));
            }
        }
        Map<Pair<Long, Long>, Map<String, Object>> res = new HashMap<>(acctToAssgrpIds.size());
        for (Pair<Long, Long> pair : acctToAssgrpIds) {
            JSONObject values = assvals.get(pair.getRight());
            List<String> flexFields = acctIdToFlexFields.get(pair.getLeft());
            // Pairs with an unknown assist group or an account without flex fields are left out.
            if (values == null || flexFields == null) {
                continue;
            }
            Map<String, Object> current = new HashMap<>(flexFields.size());
            for (String flexField : flexFields) {
                Object value = values.get(flexField);
                if (value != null) {
                    current.put(flexField, value);
                }
            }
            // Example: flex fields a and b with assvals {a:1, c:2} give {a:1}. A pair with no
            // value in any flex field is left out.
            if (!current.isEmpty()) {
                res.put(pair, current);
            }
        }
        return res;
    }
}
