// Stand-in for the platform type kd.bos.entity.botp.runtime.BFRowLinkUpNode: not the real platform, only what the general ledger calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BFRowLinkUpNode implements java.io.Serializable {
    private BFRowId rowId;
    private Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() { return rowId; }
    public void setRowId(BFRowId rowId) { this.rowId = rowId; }
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() { return sNodes; }
    public void setSNodes(Map<BFRowId, BFRowLinkUpNode> sNodes) { this.sNodes = sNodes; }

    public BFRowLinkUpNode() {
    }

    public void addSourceNode(BFRowLinkUpNode node) {
        sNodes.put(node.getRowId(), node);
    }

    /** All source nodes, direct and indirect. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> list = new ArrayList<>();
        for (BFRowLinkUpNode n : sNodes.values()) {
            list.add(n);
            list.addAll(n.findAllSourceNodes());
        }
        return list;
    }
}
