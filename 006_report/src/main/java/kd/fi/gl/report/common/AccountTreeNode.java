/*
 * Holds the account TreeNode maps under the same four keyings AbstractAccReportQuery builds:
 * master id, id, number, and a separate all-master-id map.
 */
package kd.fi.gl.report.common;

import java.util.HashMap;
import java.util.Map;

import kd.fi.gl.dataset.TreeNode;

public class AccountTreeNode {

    //masterid -> bd_accountview数据
    private Map<Object, TreeNode> accMasterIdMap;
    //所有的科目视图
    private Map<Object, TreeNode> allMasterIdMap = new HashMap<>(16);
    // id -> bd_accountview数据
    private Map<Object, TreeNode> accIdMap;
    // 科目number -> bd_accountview
    private Map<String, TreeNode> accNumIdMap;

    /**
     * The constructor and of store three maps by reference. allMasterIdMap starts as an empty
     * HashMap and changes only through its setter.
     */
    public AccountTreeNode(Map<Object, TreeNode> accMasterIdMap,
                           Map<String, TreeNode> accNumIdMap, Map<Object, TreeNode> accIdMap) {
        this.accMasterIdMap = accMasterIdMap;
        this.accNumIdMap = accNumIdMap;
        this.accIdMap = accIdMap;
    }

    public static AccountTreeNode of(Map<Object, TreeNode> accMasterIdMap,
                                     Map<String, TreeNode> accNumIdMap, Map<Object, TreeNode> accIdMap) {
        return new AccountTreeNode(accMasterIdMap, accNumIdMap, accIdMap);
    }

    /**
     * The getters return the stored maps themselves, so changes made through one reference are
     * seen by every other holder.
     */
    public Map<Object, TreeNode> getAccMasterIdMap() {
        return accMasterIdMap;
    }

    public void setAccMasterIdMap(Map<Object, TreeNode> accMasterIdMap) {
        this.accMasterIdMap = accMasterIdMap;
    }

    public Map<Object, TreeNode> getAllMasterIdMap() {
        return allMasterIdMap;
    }

    public void setAllMasterIdMap(Map<Object, TreeNode> allMasterIdMap) {
        this.allMasterIdMap = allMasterIdMap;
    }

    public Map<String, TreeNode> getAccNumIdMap() {
        return accNumIdMap;
    }

    public void setAccNumIdMap(Map<String, TreeNode> accNumIdMap) {
        this.accNumIdMap = accNumIdMap;
    }

    public Map<Object, TreeNode> getAccIdMap() {
        return accIdMap;
    }

    public void setAccIdMap(Map<Object, TreeNode> accIdMap) {
        this.accIdMap = accIdMap;
    }
}
