package kd.fi.gl.report;

/**
 * Node ids of the sub-ledger's left tree: an account node's id is the account id; the root ("0")
 * and the grouping nodes (org, account type …) carry a non-numeric prefix.
 */
public class SLTreeNode {

    public static final String ROOT_ID = "0";

    private SLTreeNode() {
    }

    /**
     * Only an all-digit id is an account id. For example, "1001" is an account, "0" is the root
     * and "org1" is a grouping node.
     */
    public static boolean isAccountNode(String nodeId) {
        if (nodeId == null || nodeId.isEmpty() || ROOT_ID.equals(nodeId)) {
            return false;
        }
        for (int i = 0; i < nodeId.length(); i++) {
            if (!Character.isDigit(nodeId.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
