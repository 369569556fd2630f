/*
 * Value key that identifies one group of initial cash-flow data by organization, book type,
 * cash-flow item, assgrp, currency and an ordered list of common-dimension values. It is built
 * once and only read afterwards. Equality and hashing cover all six parts, so two keys built from
 * the same values match in a HashMap or HashSet.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 现金流量初始数据的维度键：组织、账簿类型、现金流量项目（主数据id）、核算维度、币别、公共维度取值
 */
public class InitCashFlowKey {

    private final long org;
    private final long bookType;
    private final long cfItemMasterId;
    private final long assgrp;
    private final long currency;
    private final List<Long> comassist;

    public InitCashFlowKey(long org, long bookType, long cfItemMasterId, long assgrp, long currency, List<Long> comassist) {
        this.org = org;
        this.bookType = bookType;
        this.cfItemMasterId = cfItemMasterId;
        this.assgrp = assgrp;
        this.currency = currency;
        // A null list becomes an empty list, so equals and hashCode never see null. Other lists
        // are copied, so later changes to the caller's list do not change the key.
        this.comassist = comassist == null ? new ArrayList<>(0) : new ArrayList<>(comassist);
    }

    public long getOrg() {
        return org;
    }

    public long getBookType() {
        return bookType;
    }

    public long getCfItemMasterId() {
        return cfItemMasterId;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public long getCurrency() {
        return currency;
    }

    /**
     * Returns the key's own list. Changing it after the key is stored in a hash map changes equals
     * and hashCode and strands the entry.
     */
    public List<Long> getComassist() {
        return comassist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InitCashFlowKey)) {
            return false;
        }
        InitCashFlowKey that = (InitCashFlowKey) o;
        // The comassist lists are compared element by element in order, so [1, 2] and [2, 1] give
        // different keys.
        return org == that.org && bookType == that.bookType && cfItemMasterId == that.cfItemMasterId
                && assgrp == that.assgrp && currency == that.currency && comassist.equals(that.comassist);
    }

    @Override
    public int hashCode() {
        return Objects.hash(org, bookType, cfItemMasterId, assgrp, currency, comassist);
    }
}
