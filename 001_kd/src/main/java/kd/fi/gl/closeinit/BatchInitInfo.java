/*
 * Gathers one batch of initial balance rows for the end of initialization. add builds an
 * InitBalInfo per row through an overridable hook, records its account, assgrp, currency, measure
 * unit and common-dimension values in the lookup sets, and merges it into the entry for the same
 * InitBalKey. clear empties all of these so the object can take the next batch.
 */
package kd.fi.gl.closeinit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 结束初始化时一批初始余额：按余额维度（InitBalKey）合并的初始余额，以及本批涉及的科目、核算维度、
 * 币别、计量单位、公共维度取值（供查询已有余额用）
 */
public class BatchInitInfo {

    /**
     * Number of common dimensions read from each row's comassist list.
     */
    protected final int comsize;

    protected final Collection<LocalCurrencyConfigVO> localCurList;

    protected final Set<Long> accounts = new HashSet<>();
    protected final Set<Long> assgrps = new HashSet<>();
    protected final Set<Long> currencys = new HashSet<>();
    protected final Set<Long> measureunits = new HashSet<>();
    /** 公共维度序号（从1开始） ~ 取值集合 */
    protected final Map<Integer, Set<Long>> comassist = new HashMap<>(2);

    /**
     * The LinkedHashMap keeps merged balances in the order their keys first appeared.
     */
    private final Map<InitBalKey, InitBalInfo> initBal = new LinkedHashMap<>();

    public BatchInitInfo(int comsize, Collection<LocalCurrencyConfigVO> localCurList) {
        this.comsize = comsize;
        this.localCurList = localCurList;
    }

    /**
     * 加入一行初始余额，同一维度的多行合并
     */
    public void add(Row row, long startPeriodId) {
        InitBalInfo info = newInitBalInfo(row, startPeriodId);
        accounts.add(info.getAccount());
        assgrps.add(info.getAssgrp());
        currencys.add(info.getCurrency());
        measureunits.add(info.getMeasureunit());
        for (int i = 1; i <= comsize; i++) {
            // The map key starts at 1 and list index i - 1 starts at 0. Each info's comassist list
            // must hold at least comsize values.
            comassist.computeIfAbsent(i, x -> new HashSet<>()).add(info.getComassist().get(i - 1));
        }
        InitBalKey key = new InitBalKey(info.getOrg(), info.getBookType(), info.getAccounttable(), info.getAccount(),
                info.getAssgrp(), info.getCurrency(), info.getMeasureunit(), info.getComassist());
        InitBalInfo exist = initBal.get(key);
        if (exist == null) {
            initBal.put(key, info);
        } else {
            // The first InitBalInfo for a key stays in the map and absorbs later rows through
            // addInitBal.
            exist.addInitBal(info);
        }
    }

    protected InitBalInfo newInitBalInfo(Row row, long startPeriodId) {
        return new InitBalInfo(row, startPeriodId, comsize, localCurList);
    }

    public Map<InitBalKey, InitBalInfo> getInitBal() {
        return initBal;
    }

    public int getComsize() {
        return comsize;
    }

    public Collection<LocalCurrencyConfigVO> getLocalCurList() {
        return localCurList;
    }

    public Set<Long> getAccounts() {
        return accounts;
    }

    public Set<Long> getAssgrps() {
        return assgrps;
    }

    public Set<Long> getCurrencys() {
        return currencys;
    }

    public Set<Long> getMeasureunits() {
        return measureunits;
    }

    public Map<Integer, Set<Long>> getComassist() {
        return comassist;
    }

    /**
     * comsize and localCurList are kept, so the same object serves the next batch.
     */
    public void clear() {
        initBal.clear();
        accounts.clear();
        assgrps.clear();
        currencys.clear();
        measureunits.clear();
        comassist.clear();
    }
}
