/*
 * Fills in missing multi-local exchange rates and local amounts on voucher entries. One path reads
 * stored entries by id and writes the results back inside a transaction; the other converts
 * entries passed in memory and returns them. Both paths stop early when no config is enabled at
 * all, and then keep only vouchers whose org and book type have enabled configs. The private
 * builder is bound to one voucher through setVoucher and then wraps each entry of that voucher, so
 * setVoucher must come before build.
 */
package kd.fi.gl.business.service.voucher.mc.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.dao.voucher.BufferedEntryReader;
import kd.fi.gl.business.dao.voucher.BufferedEntryWriter;
import kd.fi.gl.business.dao.voucher.IEntryReader;
import kd.fi.gl.business.dao.voucher.IEntryWriter;
import kd.fi.gl.business.dao.voucher.VoucherEntryStoreReader;
import kd.fi.gl.business.dao.voucher.mc.MCEntryWriter;
import kd.fi.gl.business.service.voucher.mc.IMCEntryBuilder;
import kd.fi.gl.business.service.voucher.mc.IMulLocalEntryService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntryIds;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucher;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;
import kd.fi.gl.business.vo.voucher.mc.MCVoucher;
import kd.fi.gl.business.vo.voucher.mc.MCVoucherEntry;

public class MulLocalEntryServiceImpl implements IMulLocalEntryService {
	
	private static final int BUFFER_SIZE = 1000;
	
	@Override
	public void updateByEntryIds(List<VoucherEntryIds> vouchers) {
		if (CollectionUtils.isEmpty(vouchers)) {
			return;
		}
		
		MulLocalConfig[] enabledConfigs = MulLocalConfig.enabledConfigs();
		if (ArrayUtils.isEmpty(enabledConfigs)) {
			return;
		}

		List<VoucherEntryIds> enabledVouchers = new ArrayList<>(vouchers.size());
		Set<MulLocalConfig> allEnabledConfigs = new LinkedHashSet<>(2);
		
		// A voucher without an enabled config for its org and book type is dropped. The configs of
		// the kept vouchers are merged without duplicates and in first-seen order, so the writer
		// gets every config that any kept voucher uses.
		for (VoucherEntryIds v : vouchers) {
			MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(v.getVoucher().getOrgId(), v.getVoucher().getBookTypeId());
			if (ArrayUtils.isEmpty(configs)) {
				continue;
			}
			
			enabledVouchers.add(v);
			allEnabledConfigs.addAll(Arrays.asList(configs));
		}
		
		if (CollectionUtils.isEmpty(enabledVouchers)) {
			return;
		}
		
		// The entry ids of all kept vouchers go into one list, which is handed to the buffered
		// reader together with BUFFER_SIZE.
		List<Long> allEntryIds = enabledVouchers.stream()
				.flatMap(x -> x.getEntryIds().stream())
				.collect(Collectors.toList());
		
		 IMCEntryBuilder builder = new MCEntryBuilder();
		 HintCondition idCondition = new HintCondition(
				 "fid",
				 "in",
				 enabledVouchers.stream().map(x -> x.getVoucher().getId()).collect(Collectors.toSet()));
		 // Java closes these resources in reverse order: the writer first, then the reader, then
		 // the sharding hint context, and last the transaction.
		 try (
				 TXHandle tx = TX.required();
				 ShardingHintContext ignore = 
					 ShardingHintContext.createAndSet("t_gl_voucher", idCondition).prepareShardingIndex();
				 IEntryReader<IVoucherEntry> reader = 
						 new BufferedEntryReader<>(
								 new VoucherEntryStoreReader(), 
								 allEntryIds, 
								 BUFFER_SIZE);
				 IEntryWriter<IMCVoucherEntry> writer = 
						 new BufferedEntryWriter<>(
								 new MCEntryWriter<>(allEnabledConfigs.toArray(new MulLocalConfig[0])),
								 BUFFER_SIZE)) {
			try {
				for (VoucherEntryIds voucher : enabledVouchers) {
					 builder.setVoucher(voucher.getVoucher());
					// The builder is rebound for each voucher, because build uses the voucher and
					// configs that setVoucher stored.
					for (Long entryId : voucher.getEntryIds()) {
						writer.write(builder.build(reader.read(entryId)));
					}
				}
			} catch (Exception ex) {
				// A failure while reading, building or writing marks the transaction for rollback
				// before it is rethrown. The outer catch wraps that failure, and any failure from
				// opening or closing the resources, in a RuntimeException.
				tx.markRollback();
				throw ex;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Returns an empty list for empty input or when no config is enabled. Otherwise it returns one
	 * new VoucherEntries for each kept voucher, with the entries in input order, and leaves out
	 * vouchers that have no enabled config.
	 */
	@Override
	public List<VoucherEntries<IMCVoucherEntry>> updateByEntries(List<VoucherEntries<IVoucherEntry>> vouchers) {
		if (CollectionUtils.isEmpty(vouchers)) {
			return new ArrayList<>(1);
		}
		
		MulLocalConfig[] configs = MulLocalConfig.enabledConfigs();
		if (ArrayUtils.isEmpty(configs)) {
			return new ArrayList<>(1);
		}
		
		IMCEntryBuilder builder = new MCEntryBuilder();
		List<VoucherEntries<IMCVoucherEntry>> results = new ArrayList<>(vouchers.size());
		
		for (VoucherEntries<IVoucherEntry> voucher : vouchers) {
			MulLocalConfig[] enabledConfigs = MulLocalConfig.enabledConfigs(
					voucher.getVoucher().getOrgId(), 
					voucher.getVoucher().getBookTypeId());
			if (ArrayUtils.isEmpty(enabledConfigs)) {
				continue;
			}
			
			VoucherEntries<IMCVoucherEntry> result = new VoucherEntries<>();
			result.setVoucher(voucher.getVoucher());
			result.setEntries(new ArrayList<>(voucher.getEntries().size()));
			builder.setVoucher(voucher.getVoucher());
			for (IVoucherEntry entry : voucher.getEntries()) {
				result.getEntries().add(builder.build(entry));
			}
			results.add(result);
		}
		return results;
	}
	
	/**
	 * Per-voucher state: setVoucher loads the enabled configs for the org and book type and wraps
	 * the voucher once, and each call to build reuses both.
	 */
	private static class MCEntryBuilder implements IMCEntryBuilder {
		
		private MulLocalConfig[] configs;
		
		private IMCVoucher voucher;
		
		private final MCExRateReader exRateReader = new MCExRateReader();
		
		@Override
		public void setVoucher(IVoucher voucher) {
			this.configs =MulLocalConfig.enabledConfigs(
					voucher.getOrgId(), 
					voucher.getBookTypeId());
			this.voucher = new MCVoucher(voucher);
		}
		
		@Override
		public IMCVoucherEntry build(IVoucherEntry entry) {
			IMCVoucherEntry entryWrap = new MCVoucherEntry(voucher, entry);
			for (MulLocalConfig config : configs) {
				BigDecimal localAmount = entryWrap.getMCLocalAmount(config);
				BigDecimal exRate = entryWrap.getMCExRate(config);
				// A config is left untouched when both its local amount and its rate are nonzero.
				// Otherwise the missing value is derived from the values that are present and from
				// rate service data.
				if (localAmount.signum() == 0 || exRate.signum() == 0) {
					// When both are zero, the rate comes from the rate table. If no rate is found,
					// this config stays unchanged. Otherwise the local amount is computed from
					// that rate and the original amount, at the voucher's local amount precision.
					if (localAmount.signum() == 0 && exRate.signum() == 0) {
						ExchangeRate exchangeRate = exRateReader.read(config, entryWrap);
						if (exchangeRate != null) {
							exRate = exchangeRate.getValue();
							IRateCalculator rateCalculator = exchangeRate.getRateType().getRateCalculator();
							localAmount = rateCalculator.calLocAmount(
									exRate,
									entryWrap.getMCOriAmt(config),
									voucher.getMCLocalCurAmtPrecision(config));
							entryWrap.setMCExRateType(config, exchangeRate.getRateType());
							entryWrap.setMCExRate(config, exRate);
							entryWrap.setMCLocalAmount(config, localAmount);
						}
					} else if (exRate.signum() == 0) {
						RateType rateType = exRateReader.readType(config, entryWrap);
						Integer precision = exRateReader.readPrecision(config, entryWrap);
						exRate = rateType.getRateCalculator().calRate(
								entryWrap.getMCOriAmt(config),
								localAmount,
								precision);
						entryWrap.setMCExRateType(config, rateType);
						entryWrap.setMCExRate(config, exRate);
					} else {
						RateType rateType = exRateReader.readType(config, entryWrap);
						localAmount = rateType.getRateCalculator().calLocAmount(
								exRate,
								entryWrap.getMCOriAmt(config),
								voucher.getMCLocalCurAmtPrecision(config));
						entryWrap.setMCExRateType(config, rateType);
						entryWrap.setMCLocalAmount(config, localAmount);
					}
				}
			}
			return entryWrap;
		}
		
	}

}
