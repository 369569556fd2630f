/*
 * Serializable bean for a tree node: id, parent id, name, number, long number, level and leaf
 * flag. Setters store values unchanged, so each field may be null. There is no equals or hashCode
 * override, so instances compare by identity. toString leaves out the name.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;

/**
 * 辅助核算树形分类节点：分类或明细的 id、上级、编码、名称、长编码、级次、是否叶子
 */
public class AssistTreeCategoryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long parent;
    private String name;
    private String number;
    private String longNumber;
    private Integer level;
    /**
     * Defaults to FALSE, but setIsLeaf(null) stores null.
     */
    private Boolean isLeaf = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    @Override
    public String toString() {
        return "AssistTreeCategoryVO{id=" + id + ", parent=" + parent + ", number=" + number + ", longNumber=" + longNumber
                + ", level=" + level + ", isLeaf=" + isLeaf + '}';
    }
}
