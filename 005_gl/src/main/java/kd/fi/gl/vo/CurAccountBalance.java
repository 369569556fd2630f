/*
 * Mutable holder for a current-account balance: organisation, account number, assist group,
 * currency and amount, plus a set of type strings, an ExtendedDataEntity and a list of integer
 * positions. Every accessor is marked SdkDeprecated and only reads or writes its own field. No
 * field is initialised, so each one, the collections included, is null until its setter runs.
 */
package kd.fi.gl.vo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.sdk.annotation.SdkDeprecated;

public class CurAccountBalance {
    private Long org;
    private String accNumber;
    private Long assgrp;
    private Long currency;
    /**
     * BigDecimal with no default, so arithmetic on getAmount must allow for null.
     */
    private BigDecimal amount;
    private Set<String> type;

    /**
     * Getter and setter keep the same object reference, so changes made through the returned
     * entity are seen by every holder of it.
     */
    private ExtendedDataEntity entity;
    /**
     * The setter stores the caller's list itself, so the caller's later changes show through
     * getIndexs.
     */
    private List<Integer> indexs;

    @SdkDeprecated
    public Long getOrg() {
        return org;
    }

    @SdkDeprecated
    public void setOrg(Long org) {
        this.org = org;
    }

    @SdkDeprecated
    public String getAccNumber() {
        return accNumber;
    }

    @SdkDeprecated
    public void setAccNumber(String accNumber) {
        this.accNumber = accNumber;
    }

    @SdkDeprecated
    public Long getAssgrp() {
        return assgrp;
    }

    @SdkDeprecated
    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    @SdkDeprecated
    public Long getCurrency() {
        return currency;
    }

    @SdkDeprecated
    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    @SdkDeprecated
    public BigDecimal getAmount() {
        return amount;
    }

    @SdkDeprecated
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @SdkDeprecated
    public Set<String> getType() {
        return type;
    }

    @SdkDeprecated
    public void setType(Set<String> type) {
        this.type = type;
    }

    @SdkDeprecated
    public ExtendedDataEntity getEntity() {
        return entity;
    }

    @SdkDeprecated
    public void setEntity(ExtendedDataEntity entity) {
        this.entity = entity;
    }

    @SdkDeprecated
    public List<Integer> getIndexs() {
        return indexs;
    }

    @SdkDeprecated
    public void setIndexs(List<Integer> indexs) {
        this.indexs = indexs;
    }
}
