/*
 * Gathers balance rows during a summing pass. It keeps separate lists of rows to insert, update
 * and delete, existing rows grouped by a string key, keys of future balances and the ids of future
 * periods involved. The constructor creates each container empty, and the getters return those
 * same containers, so callers fill them in place. Setters replace a whole container.
 * futurePeriodIds is a TreeSet, so ids iterate in ascending order and duplicates are dropped.
 */
package kd.fi.gl.accountref.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AcctSumBalContext {
    /**
     * Presizes the lists, map and set to 1024 entries to avoid repeated growth. TreeSet takes no
     * capacity.
     */
    private static final int INIT_CAPACITY = 1024;
    private List<AbstractBalData> insertBalDatas;
    private List<AbstractBalData> updateBalDatas;
    private List<AbstractBalData> deleteBalDatas;
    private Map<String, List<AbstractBalData>> existNewAcctBalDatas;
    private Set<String> existsFutureBalKeys;
    private Set<Long> futurePeriodIds;

    /**
     * For a new key, computeIfAbsent creates a list sized 8; the row is then appended. Duplicates
     * are kept, e.g. adding a then b under "k" gives "k" → [a, b].
     */
    public void addExistNewAcctBalDatas(String balKey, AbstractBalData balData) {
        List<AbstractBalData> balDatas = this.existNewAcctBalDatas.computeIfAbsent(balKey, k->{
            return new ArrayList<>(8);
        });
        balDatas.add(balData);
    }

    public AcctSumBalContext() {
        insertBalDatas = new ArrayList<>(INIT_CAPACITY);
        updateBalDatas = new ArrayList<>(INIT_CAPACITY);
        deleteBalDatas = new ArrayList<>(INIT_CAPACITY);
        existNewAcctBalDatas = new HashMap<>(INIT_CAPACITY);
        existsFutureBalKeys = new HashSet<>(INIT_CAPACITY);
        futurePeriodIds = new TreeSet<>();
    }

    public List<AbstractBalData> getInsertBalDatas() {
        return insertBalDatas;
    }

    public void setInsertBalDatas(List<AbstractBalData> insertBalDatas) {
        this.insertBalDatas = insertBalDatas;
    }

    public List<AbstractBalData> getUpdateBalDatas() {
        return updateBalDatas;
    }

    public void setUpdateBalDatas(List<AbstractBalData> updateBalDatas) {
        this.updateBalDatas = updateBalDatas;
    }

    public List<AbstractBalData> getDeleteBalDatas() {
        return deleteBalDatas;
    }

    public void setDeleteBalDatas(List<AbstractBalData> deleteBalDatas) {
        this.deleteBalDatas = deleteBalDatas;
    }

    public Map<String, List<AbstractBalData>> getExistNewAcctBalDatas() {
        return existNewAcctBalDatas;
    }

    /**
     * Later addExistNewAcctBalDatas calls write into the new map. Passing null would make those
     * calls throw NullPointerException.
     */
    public void setExistNewAcctBalDatas(Map<String, List<AbstractBalData>> existNewAcctBalDatas) {
        this.existNewAcctBalDatas = existNewAcctBalDatas;
    }

    public Set<String> getExistsFutureBalKeys() {return existsFutureBalKeys; }

    public void setExistsFutureBalKeys(Set<String> existsFutureBalKeys) {
        this.existsFutureBalKeys = existsFutureBalKeys;
    }

    public Set<Long> getFuturePeriodIds() {
        return futurePeriodIds;
    }

    /**
     * Replacing the set with a non-sorted Set loses the ascending order the constructor's TreeSet
     * gives.
     */
    public void setFuturePeriodIds(Set<Long> futurePeriodIds) {
        this.futurePeriodIds = futurePeriodIds;
    }
}
