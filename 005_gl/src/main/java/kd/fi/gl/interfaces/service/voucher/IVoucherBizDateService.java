/*
 * Declares the voucher business-date service. It reads the VoucherBizDateOption globally, per
 * organization or for a set of organizations, and reports whether entry business dates are
 * enabled. It also compares dates, strips the time from a date-time, initializes a voucher entry
 * from an option and creates an entry writer.
 */
package kd.fi.gl.interfaces.service.voucher;

import java.util.Date;
import java.util.Set;

import kd.fi.gl.business.dao.voucher.IEntryWriter;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;

public interface IVoucherBizDateService {

	public VoucherBizDateOption getOption();

	public boolean isEntryBizDateEnabled();

	/**
	 * @param org 企业id
	 * */
	public VoucherBizDateOption getOption(long org);

	/**
	 * @param org 多个企业，调用次方法，需外部保证多个企业使用的会计政策以及参数一致，否则会导致获取的结果不准确。
	 * */
	@Deprecated
	public VoucherBizDateOption getOption(Set<Long> org);

	/**
	 * @return 0: date1 < date2
	 *         1: date1 = date2
	 *         2: date1 > date2
	 */
	public int compareDate(Date date1, Date date2);

	public Date transDateTimeToDate(Date dateTime);


	public void init(VoucherBizDateOption option, IVoucher voucher, IVoucherEntry voucherEntry);

	/**
	 * 初始化分录实体业务日期
	 * */
	public IEntryWriter<IVoucherEntry> createEntryWriter();


}
