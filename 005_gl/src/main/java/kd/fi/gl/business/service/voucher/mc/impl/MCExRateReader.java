/*
 * Looks up exchange rate data for one entry under one multi-local config by asking
 * RateServiceHelper with the entry's original currency, the voucher's local currency and the
 * entry's rate date. The rate lookup and the precision lookup also pass the voucher's rate table
 * id.
 */
package kd.fi.gl.business.service.voucher.mc.impl;

import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;

class MCExRateReader {
	
	ExchangeRate read(MulLocalConfig config, IMCVoucherEntry entry) {
		ExchangeRate exchangeRate =
				RateServiceHelper.getExchangeRate(
						entry.getMCOriCurId(config),
						entry.getVoucher().getMCLocalCurId(config),
						entry.getVoucher().getMCExRateTableId(config),
						entry.getMCExRateDate(config));
		return exchangeRate;
	}

	/**
	 * Unlike read and readPrecision, this lookup passes no rate table id.
	 */
	RateType readType(MulLocalConfig config, IMCVoucherEntry entry) {
		RateType rateType = 
				RateServiceHelper.getRateType(
						entry.getMCOriCurId(config),
						entry.getVoucher().getMCLocalCurId(config),
						entry.getMCExRateDate(config));
		return rateType;
	}

	Integer readPrecision(MulLocalConfig config, IMCVoucherEntry entry) {
		Integer precision =
				RateServiceHelper.getRatePrecision(
						entry.getMCOriCurId(config),
						entry.getVoucher().getMCLocalCurId(config),
						entry.getVoucher().getMCExRateTableId(config),
						entry.getMCExRateDate(config));
		return precision;
	}

}
