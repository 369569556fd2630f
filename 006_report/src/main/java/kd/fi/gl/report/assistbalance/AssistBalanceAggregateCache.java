/*
 * Merges raw rows that compare equal into the first instance of that row held in a hash map. The
 * map's size limit is read from a bill parameter and defaults to 262144 entries. Once the limit is
 * reached, rows with new keys are refused and counted, and the caller handles them itself. Callers
 * push rows, then drain the held rows with listRowsAndClear, which empties the map so it can be
 * filled again.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.report.assistbalance.model.RawBalanceRow;

/**
 * 原始余额行的聚合缓存：同维度（组织、科目、币别、计量单位、核算维度、辅助核算、期间）的行先合并，
 * 缓存满后不再接收新维度的行
 */
public class AssistBalanceAggregateCache {

    private final int limit = BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.report.assistbalance.aggegatecache.limit", 1024 * 256);

    private final Map<RawBalanceRow, RawBalanceRow> rows = new HashMap<>(1024);
    private long mergeTimes;
    private long outLimitTimes;

    /**
     * @return 是否被缓存接收；未接收的行由调用方直接处理
     */
    public boolean push(RawBalanceRow rawRow) {
        RawBalanceRow exist = rows.get(rawRow);
        if (exist != null) {
            exist.merge(rawRow);
            mergeTimes++;
            return true;
        }
        // Rows whose key is already held still merge after the limit is reached; only rows with
        // new keys are refused.
        if (rows.size() >= limit) {
            outLimitTimes++;
            return false;
        }
        rows.put(rawRow, rawRow);
        return true;
    }

    public Collection<RawBalanceRow> listRowsAndClear() {
        // Copies the values before clearing, so the returned list survives the clear and later
        // pushes.
        Collection<RawBalanceRow> res = new ArrayList<>(rows.values());
        rows.clear();
        return res;
    }

    public long getMergeTimes() {
        return mergeTimes;
    }

    public long getOutLimitTimes() {
        return outLimitTimes;
    }
}
