package kd.fi.gl.acctv2.service;

import kd.bos.algo.DataSet;
import kd.fi.gl.acctv2.service.impl.BalanceQueryParam;

/**
 * Balance queries; the three period ids bound the year start and the queried range.
 */
public interface IBalanceService {

    /**
     * 科目余额表
     * @param currencyId 币别
     * @param orgIds 组织
     * @param startPeriodId 年期间
     * @param queryStartPeriodId 当前期间
     * @param queryEndPeriodId 当前期间
     * @param kemuTableId 科目表
     * @param context 扩展参数
     * @return
     */
    DataSet queryBalance(String currencyId, Long[] orgIds, long startPeriodId, long queryStartPeriodId, long queryEndPeriodId, long kemuTableId, BalanceQueryParam context);

}
