/*
 * Delegates the checked-voucher lookup to the IVoucherStatusService that GLServiceFactory
 * supplies.
 */
package kd.fi.gl.service.voucher;

import java.util.Collection;
import java.util.Set;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherStatusService;

public class VoucherStatusMServiceImpl implements VoucherStatusMService {
	
	private IVoucherStatusService getStatusService(){
		// The service is fetched from the factory on each call instead of being held in a field.
		return GLServiceFactory.getService(IVoucherStatusService.class);	
	}

	@Override
	public Set<Long> getCheckedVoucherIds(Collection<Long> voucherIds) {
		return getStatusService().getCheckedVoucherIds(voucherIds);
	}

}
