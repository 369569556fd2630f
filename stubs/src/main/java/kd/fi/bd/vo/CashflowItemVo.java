// Stand-in for the platform type kd.fi.bd.vo.CashflowItemVo: not the real platform, only what the general ledger calls.
package kd.fi.bd.vo;

import java.io.Serializable;

public class CashflowItemVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long masterId;
    private String number;
    private String name;
    private String parentNumber;
    private boolean leaf;

    public CashflowItemVo() {
    }

    public CashflowItemVo(long id, long masterId, String number, String name, String parentNumber, boolean leaf) {
        this.id = id;
        this.masterId = masterId;
        this.number = number;
        this.name = name;
        this.parentNumber = parentNumber;
        this.leaf = leaf;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(long masterId) {
        this.masterId = masterId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    @Override
    public String toString() {
        return number;
    }
}
