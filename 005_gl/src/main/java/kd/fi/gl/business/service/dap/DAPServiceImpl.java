/*
 * Forwards bill-to-voucher relation queries to the DapQueryDataService business service of the
 * fi/ai application through DispatchServiceHelper, passing the arguments in order inside an Object
 * array. All three methods catch any exception, log it and throw a KDBizException with the same
 * localized message key, so callers get a business error instead of the remote failure.
 */
package kd.fi.gl.business.service.dap;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.interfaces.service.dap.IDAPService;

/**
 * 调用事件会计服务查询单据与凭证的关联关系
 */
public class DAPServiceImpl implements IDAPService {

    private static final Log logger = LogFactory.getLog(DAPServiceImpl.class);

    @Override
    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Set<Long> voucherIds) {
    	try {
            return DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchRelationDtoByVchIDSet", new Object[]{voucherIds});
    	}catch (Exception e) {
    		// The thrown KDBizException does not wrap e, so this log entry is the only place the
    		// underlying cause is kept.
    		logger.error(e);
            throw new KDBizException(ResManager.loadKDString("调用“事件会计服务”异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common"));
		}
    }
    
    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Set<Long> billIds) {
    	 try {
             // The array order, bill type and then bill ids, must match the remote method's
             // parameter list.
             return DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchReDtoByBillTypeAndIds", new Object[]{billType,billIds});
    	 }catch (Exception e) {
     		logger.error(e);
             throw new KDBizException(ResManager.loadKDString("调用“事件会计服务”异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common"));
 		}
	}

	@Override
	public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Set<Long> voucherIdSet) {
		try {
            return DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService", "getBillToVchReDtoByBillTypeVchIDSet", new Object[]{billType,voucherIdSet});
		}catch (Exception e) {
			logger.error(e);
            throw new KDBizException(ResManager.loadKDString("调用“事件会计服务”异常，请联系管理员排查。", "DAPServiceImpl_0", "fi-gl-common"));
		}
	}
}
