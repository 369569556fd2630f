/*
 * Serializable holder of OLAP balance query filters: currency ids, special account numbers, leaf
 * account ids, and two maps from an assist item key to its allowed values. Every collection starts
 * empty rather than null. Getters return the live collections, so callers can add to them
 * directly, and setters swap the whole collection. getAcctMIdFilterVal turns the leaf account ids
 * into account master ids.
 */
package kd.fi.gl.interfaces.service.olap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * olap余额查询条件
 */
public class OlapBalQueryParam implements Serializable {
    private static final long serialVersionUID = -3124745811546660513L;

    /** 币种id */
    private Set<Long> currencyIds = new HashSet<>();
    /** 特征科目编码 */
    private Set<String> specialAccountNum = new HashSet<>();
    /** 叶子科目id */
    private Set<Long> leafAccountIds = new HashSet<>();

    /** 核算项目id + 有编码则编码，无编码则是id + 核算维度值 */
    private Map<String, Set<Object>> assistflexToValsMap = new HashMap<>(8);
    /** 核算项目主档id + 核算维度值 */
    private Map<String, Set<Long>> comassitToValsMap = new HashMap<>(8);

    public Set<Long> getLeafAccountIds() {
        return leafAccountIds;
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging this object shows none of its filter values.
        return "";
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Set<String> getSpecialAccountNum() {
        return specialAccountNum;
    }

    public void setSpecialAccountNum(Set<String> specialAccountNum) {
        this.specialAccountNum = specialAccountNum;
    }


    public void setLeafAccountIds(Set<Long> leafAccountIds) {
        this.leafAccountIds = leafAccountIds;
    }

    public Map<String, Set<Object>> getAssistflexToValsMap() {
        return assistflexToValsMap;
    }

    public void setAssistflexToValsMap(Map<String, Set<Object>> assistflexToValsMap) {
        this.assistflexToValsMap = assistflexToValsMap;
    }

    public Map<String, Set<Long>> getComassitToValsMap() {
        return comassitToValsMap;
    }

    public void setComassitToValsMap(Map<String, Set<Long>> comassitToValsMap) {
        this.comassitToValsMap = comassitToValsMap;
    }
    
    /** 将叶子科目id转换为科目主档id */
    public Set<Long> getAcctMIdFilterVal(){
        final Set<Long> leafAccountIds = getLeafAccountIds();
        // The set is sized to the leaf count, which is the largest number of results possible.
        Set<Long> acctMids = new HashSet<>(leafAccountIds.size());
        // Queries masterid from bd_accountview for rows whose id is in the leaf set, and adds
        // column 0 of each row to a set. Leaf ids {11, 12} that share master 5 yield {5}; an empty
        // leaf set yields an empty result.
        QueryServiceHelper.queryDataSet("id2mid", "bd_accountview", "masterid",
        new QFilter("id", "in", leafAccountIds).toArray(), null)
                .forEach(row -> acctMids.add(row.getLong(0)));
        return acctMids;
    }

}
