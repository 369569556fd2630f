/*
 * Gathers initial balances for the account summary with every assgrp forced to 0. Rows that differ
 * only by assgrp therefore build the same InitBalKey and are merged by BatchInitInfo.add.
 */
package kd.fi.gl.closeinit;

import java.util.Collection;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/**
 * 科目余额表（不含核算维度）的初始余额汇总：核算维度一律按 0 合并
 */
public class AcctSumBatchInitInfo extends BatchInitInfo {

    public AcctSumBatchInitInfo(int comsize, Collection<LocalCurrencyConfigVO> localCurList) {
        super(comsize, localCurList);
    }

    @Override
    protected InitBalInfo newInitBalInfo(Row row, long startPeriodId) {
        // add calls this hook before it records dimensions, so the 0 reaches both the assgrp set
        // and the key.
        InitBalInfo info = super.newInitBalInfo(row, startPeriodId);
        info.setAssgrp(0L);
        return info;
    }
}
