/*
 * Records, in three string sets, the assist items that mismatch an account's setup, one set per
 * mismatch kind. Each set starts empty and can be replaced through its setter.
 */
package kd.fi.gl.balancecarryover;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class AssistDifferentMsgContext implements Serializable {
    /**
     * Equal to the value in BalanceCarryOverContext; changing it prevents reading instances
     * serialized with the old value.
     */
    private static final long serialVersionUID = 223322332203141752L;

    /**
     * 不匹配类型-新增且必录
     */
    private Set<String> addMustInputAssists = new HashSet<>(4);

    /**
     * 不匹配类型-删除
     */
    private Set<String> deleteAssists = new HashSet<>(4);

    /**
     * 不匹配类型-设置父级新增叶子
     */
    private Set<String> treeBaseAddLeaf = new HashSet<>(4);

    public Set<String> getAddMustInputAssists() {
        return this.addMustInputAssists;
    }

    public void setAddMustInputAssists(Set<String> addMustInputAssists) {
        this.addMustInputAssists = addMustInputAssists;
    }

    public Set<String> getDeleteAssists() {
        return this.deleteAssists;
    }

    public void setDeleteAssists(Set<String> deleteAssists) {
        this.deleteAssists = deleteAssists;
    }

    public Set<String> getTreeBaseAddLeaf() {
        return this.treeBaseAddLeaf;
    }

    public void setTreeBaseAddLeaf(Set<String> treeBaseAddLeaf) {
        this.treeBaseAddLeaf = treeBaseAddLeaf;
    }

}
