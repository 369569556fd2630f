/*
 * Mutable holder of account attributes under a fixed id. Equality and hash use only the id.
 * Setters take boxed values and map null to a default: 0 for master id and level, 1 for direction,
 * false for the flags. convertTo builds an AccountDistinctKey from number and longNumber, so
 * accounts of different orgs that share a number give equal keys.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 辅助核算余额表使用的科目信息
 */
public class AccountVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private long masterId;
    private String number;
    private String longNumber;
    private String name;
    private boolean isQty;
    /**
     * Starts as 1, so an account whose direction is never set is treated as debit.
     */
    private int dc = 1;
    private boolean isAssist;
    private boolean isLeaf;
    private int level;

    public AccountVO(long id) {
        this.id = id;
    }

    public AccountDistinctKey convertTo() {
        return new AccountDistinctKey(number, longNumber);
    }

    public long getId() {
        return id;
    }

    public long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId == null ? 0L : masterId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isQty() {
        return isQty;
    }

    public void setIsQty(Boolean isQty) {
        this.isQty = isQty != null && isQty;
    }

    /**
     * 科目方向：1 借，-1 贷
     */
    public int getDc() {
        return dc;
    }

    public void setDc(Integer dc) {
        // Any non-null value is kept as given, including values other than 1 and -1.
        // BalanceUnitVO.splitByDc treats every value except -1 as debit.
        this.dc = dc == null ? 1 : dc;
    }

    public boolean isAssist() {
        return isAssist;
    }

    public void setIsAssist(Boolean isAssist) {
        this.isAssist = isAssist != null && isAssist;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf != null && isLeaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level == null ? 0 : level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id == ((AccountVO) o).id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * 作为键因子时以科目编码出现
     */
    @Override
    public String toString() {
        return number;
    }
}
