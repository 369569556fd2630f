/*
 * Rolls the balances of one organisation's detail accounts up its account tree, kept apart per
 * group key. The constructor indexes each account's parent from the given relations. `accept` then
 * collects rows per group and account, merging rows that repeat. `sumUpAll` adds every collected
 * row to each of its ancestors, and `collectAll` returns the collected and created rows together.
 * The parent index is fixed at construction and outlives `clearAllKeyData`, so one tree can serve
 * several rounds of accept, sum-up and collect.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;

/**
 * 一个组织的科目汇总树：按分组键（除科目外的维度）收集明细科目余额，汇总时逐级加到各上级科目
 */
public class AccIDSumUpTree {

    // 科目id -> 上级科目id（顶级科目的上级为 BalanceSumUpService.MOCK_ACC_ROOT）
    private final Map<Long, Long> parentIndex = new HashMap<>(256);
    // 分组 -> 科目id -> 余额
    private final Map<TreeGroupKey, Map<Long, BalanceRow>> groupData = new LinkedHashMap<>(64);

    /**
     * A null list leaves the index empty, so every account is then treated as top-level. When an
     * account appears in two relations, the later one replaces the earlier parent.
     */
    public AccIDSumUpTree(List<BiTreeNode.TreeNodeRelation<Long>> relations) {
        if (relations != null) {
            for (BiTreeNode.TreeNodeRelation<Long> relation : relations) {
                parentIndex.put(relation.getSelf(), relation.getParent());
            }
        }
    }

    /**
     * 同一分组同一科目的余额合并为一行
     */
    public void accept(TreeGroupKey groupKey, BalanceRow row) {
        // The first row seen for an account is stored as given, not copied. Later rows for the
        // same group and account are merged into that same object.
        Map<Long, BalanceRow> accRows = groupData.computeIfAbsent(groupKey, k -> new LinkedHashMap<>());
        long accId = row.getBalanceKey().getAccountId();
        BalanceRow exist = accRows.get(accId);
        if (exist == null) {
            accRows.put(accId, row);
        } else {
            exist.merge(row, false);
        }
    }

    private Long getParentId(long accId) {
        Long parent = parentIndex.get(accId);
        // Unknown accounts, the root marker and an account that names itself as parent all end the
        // upward walk. Without the self check, such a relation would loop until the depth guard
        // fires.
        if (parent == null || parent == BalanceSumUpService.MOCK_ACC_ROOT || parent == accId) {
            return null;
        }
        return parent;
    }

    /**
     * 把每个分组中已收集的科目余额加到其所有上级科目上
     */
    public void sumUpAll() {
        for (Map<Long, BalanceRow> accRows : groupData.values()) {
            // Iterates over a snapshot of the group's rows. Parent rows created below are
            // therefore not walked again, and adding them to the map does not disturb the
            // iteration.
            List<BalanceRow> rawRows = new ArrayList<>(accRows.values());
            for (BalanceRow row : rawRows) {
                AssistBalanceKey key = row.getBalanceKey();
                Long parentId = getParentId(key.getAccountId());
                int depth = 0;
                while (parentId != null) {
                    // A parent chain longer than 64 levels is treated as a cycle and aborts the
                    // whole sum-up.
                    if (++depth > 64) {
                        throw new KDBizException("account tree has a cycle at account: " + key.getAccountId());
                    }
                    BalanceRow parentRow = accRows.get(parentId);
                    if (parentRow == null) {
                        // A parent missing from the group gets a key copied from the child with
                        // only the account id replaced. Its amount is a clone of the child's, so
                        // later merges into the parent leave the child untouched. For example,
                        // leaf 103 → 102 → 101 → root creates or merges rows for 102 and 101.
                        AssistBalanceKey parentKey = AssistBalanceKey.retrievalFromCacheOrBuild(key.getOrgId(), parentId,
                                key.getMeasureUnitId(), key.getCurrencyId(), key.getComAssistVals(), key.getAssistValues());
                        parentRow = new BalanceRow(parentKey, copyAmount(row.getAmount()));
                        accRows.put(parentId, parentRow);
                    } else {
                        parentRow.merge(row, false);
                    }
                    parentId = getParentId(parentId);
                }
            }
        }
    }

    private static AssistBalanceAmountRow copyAmount(AssistBalanceAmountRow amount) {
        try {
            return amount.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException("failed to clone:" + e.getMessage());
        }
    }

    /**
     * Flattens the groups in insertion order, and within each group the accounts in insertion
     * order. The capacity assumes about four accounts per group.
     */
    public List<BalanceRow> collectAll() {
        List<BalanceRow> res = new ArrayList<>(groupData.size() * 4);
        groupData.values().forEach(accRows -> res.addAll(accRows.values()));
        return res;
    }

    public void clearAllKeyData() {
        groupData.clear();
    }

    /**
     * 科目所属的顶级科目
     */
    public long getTopAccountId(long accountId) {
        long top = accountId;
        Long parentId = getParentId(top);
        int depth = 0;
        // Unlike `sumUpAll`, a chain deeper than 64 levels does not throw here: the walk stops and
        // returns the account reached at that depth.
        while (parentId != null && ++depth <= 64) {
            top = parentId;
            parentId = getParentId(top);
        }
        return top;
    }
}
