/*
 * Builds, once per report parameter, account lookups for the exporter from RptUtil. There are
 * three maps of the selected accounts, keyed by id, by masterid and by long number. A fourth map,
 * of every account node in the selected range, is built on first request and kept. Numeric keys
 * are changed to Long so callers can look up with plain long values.
 */
package kd.fi.gl.report.accbalance.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Triple;

import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.RptUtil;

/**
 * 科目余额表引出用的科目树：所选科目（有科目筛选时还原到其下全部明细科目）按 id、masterid、编码索引，
 * 另有所选科目范围内全部科目节点（含停用）按 id 索引，用于把其它组织的科目向上归到所选科目
 */
public class AccBalAccountQuery {

    private final MulOrgQPRpt qpRpt;
    private final Map<Long, TreeNode> masterIdMap;
    private final Map<Long, TreeNode> idMap;
    private final Map<String, TreeNode> accNumIdMap;
    private Map<Long, TreeNode> allAccIdMap;

    public AccBalAccountQuery(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
        // Left holds nodes keyed by masterid, middle by id, and right by account number.
        Triple<Map<Object, TreeNode>, Map<Object, TreeNode>, Map<String, TreeNode>> triple = RptUtil.initAccountTriple(qpRpt);
        this.masterIdMap = toLongKeys(triple.getLeft());
        this.idMap = toLongKeys(triple.getMiddle());
        this.accNumIdMap = triple.getRight();
    }

    private static Map<Long, TreeNode> toLongKeys(Map<Object, TreeNode> source) {
        Map<Long, TreeNode> res = new HashMap<>(source.size());
        // Each key must be a Number, or the cast throws ClassCastException; the keys 5 and 5L both
        // become 5L.
        source.forEach((k, v) -> res.put(((Number) k).longValue(), v));
        return res;
    }

    public Map<Long, TreeNode> getIdMap() {
        return idMap;
    }

    public Map<Long, TreeNode> getMasterIdMap() {
        return masterIdMap;
    }

    public Map<String, TreeNode> getAccNumIdMap() {
        return accNumIdMap;
    }

    public Map<Long, TreeNode> getAllAccIdMap() {
        if (allAccIdMap == null) {
            // Passes a copy, so whatever initAllMasterIdMap does with its argument leaves
            // masterIdMap as it was.
            Map<Object, TreeNode> masterIds = new HashMap<>(masterIdMap);
            allAccIdMap = toLongKeys(RptUtil.initAllMasterIdMap(masterIds, accNumIdMap, qpRpt.getEndPeriod(),
                    qpRpt.getAccountTable()));
        }
        return allAccIdMap;
    }
}
