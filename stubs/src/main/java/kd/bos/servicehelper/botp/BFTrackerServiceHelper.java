// Stand-in for the platform type kd.bos.servicehelper.botp.BFTrackerServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/** Bill-to-bill links (source bill -> target bill) recorded by a run, and queries over them. */
public class BFTrackerServiceHelper {
    private static final List<String[]> LINKS = Collections.synchronizedList(new ArrayList<>());

    public static void addLink(String sourceEntity, long sourceBillId, String targetEntity, long targetBillId) {
        LINKS.add(new String[] {sourceEntity, String.valueOf(sourceBillId), targetEntity, String.valueOf(targetBillId)});
        ConvertMetaServiceHelper.tableIdOf(sourceEntity);
        ConvertMetaServiceHelper.tableIdOf(targetEntity);
    }

    private static List<String[]> links() {
        synchronized (LINKS) {
            return new ArrayList<>(LINKS);
        }
    }

    /** Source entity -> ids of the bills the given bills were made from. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        HashSet<String> ids = new HashSet<>();
        for (Long id : billIds) {
            ids.add(String.valueOf(id));
        }
        for (String[] l : links()) {
            if (l[2].equals(entity) && ids.contains(l[3])) {
                result.computeIfAbsent(l[0], k -> new HashSet<>()).add(Long.parseLong(l[1]));
            }
        }
        return result;
    }

    /** Target entity -> ids of the bills made from the given bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        HashSet<String> ids = new HashSet<>();
        for (Long id : billIds) {
            ids.add(String.valueOf(id));
        }
        for (String[] l : links()) {
            if (l[0].equals(entity) && ids.contains(l[1])) {
                result.computeIfAbsent(l[2], k -> new HashSet<>()).add(Long.parseLong(l[3]));
            }
        }
        return result;
    }

    /** For each bill, its node with the chain of source bills above it. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long id : billIds) {
            nodes.add(node(entity, id, new HashSet<>()));
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(String entity, long billId, HashSet<String> seen) {
        long tableId = ConvertMetaServiceHelper.tableIdOf(entity);
        BFRowId rowId = new BFRowId(tableId, billId, 0L);
        rowId.setMainTableId(tableId);
        BFRowLinkUpNode n = new BFRowLinkUpNode(rowId);
        if (!seen.add(entity + "|" + billId)) {
            return n;
        }
        Map<String, HashSet<Long>> sources = findSourceBills(entity, new Long[] {billId});
        for (Map.Entry<String, HashSet<Long>> e : sources.entrySet()) {
            for (Long src : e.getValue()) {
                n.addSourceNode(node(e.getKey(), src, seen));
            }
        }
        return n;
    }

}
