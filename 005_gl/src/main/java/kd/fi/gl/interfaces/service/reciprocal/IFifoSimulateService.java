/*
 * Declares three ways to get a FIFO simulation result as a DataSet, each driven by a
 * FiFoSimulateParam. One gives a summary grouped by the given age ranges; the others give detail
 * rows built from supplied pre-write-off details or from organization ids.
 */
package kd.fi.gl.interfaces.service.reciprocal;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;

/**
 * FIFO-模拟抵消结果。
 */
public interface IFifoSimulateService {
    DataSet executeSimulateSumResult(FiFoSimulateParam fiFoSimulateParam, List<AccountFlexVO> beForeUnWriteOffDetails, List<AgeRangeVO> ageRanges);

    DataSet executeSimulateDetailResult(FiFoSimulateParam fiFoSimulateParam, List<AccountFlexVO> beForeUnWriteOffDetails);
    
    DataSet executeSimulateDetailResult(FiFoSimulateParam fiFoSimulateParam, Set<Long> orgIds);
}
