/*
 * Static facade that passes FIFO simulation requests to an IFifoSimulateService and returns the
 * DataSet it produces, either as summaries grouped by age ranges or as detail rows.
 */
package kd.fi.gl.business.service.helper;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.gl.business.service.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;

public class FiFoSimulateServiceHelper {

    /**
     * Looked up once when the class is initialized and shared by every call.
     */
    private static IFifoSimulateService simulateService = GLServiceFactory.getService(IFifoSimulateService.class);

    public static DataSet executeSimulateSumResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps, List<AgeRangeVO> rangeVOs){

        return simulateService.executeSimulateSumResult(fifoParam, flexProps,rangeVOs);
    }

    public static DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, List<AccountFlexVO> flexProps){

        return simulateService.executeSimulateDetailResult(fifoParam, flexProps);
    }

    /**
     * Detail overload that narrows the rows by the assgrpIds set instead of by flex property
     * definitions.
     */
    public static DataSet executeSimulateDetailResult(FiFoSimulateParam fifoParam, Set<Long> assgrpIds){

        return simulateService.executeSimulateDetailResult(fifoParam, assgrpIds);
    }
}
