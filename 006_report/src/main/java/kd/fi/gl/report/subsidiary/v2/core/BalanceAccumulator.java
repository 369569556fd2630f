/*
 * Carries a running end balance through the rows of a subsidiary ledger and writes it back onto
 * each row. A BEGIN row resets the local, foreign and quantity balances from its own values and
 * fixes the account direction. Each following LEAF row adds its debit or credit amount, and TOTAL
 * rows are left untouched. State is kept between calls, so each BEGIN must arrive before its LEAF
 * rows.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.gl.report.subsidiary.v2.core.model.IRptRow;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;

/**
 * 明细账余额累计计算工具
 */
public class BalanceAccumulator {

	private int accountDC;
	/**
	 * True when the organisation parameter is off or missing. Negative balances are then shown as
	 * positive with the direction flipped.
	 */
	private final boolean notShowByAccountDC;
	private BigDecimal endLocal = BigDecimal.ZERO;
	private BigDecimal endFor = BigDecimal.ZERO;
	private BigDecimal endQty = BigDecimal.ZERO;

	private final Function<IRptRow, Integer> dcExtractor;

	public BalanceAccumulator(long orgId, Function<IRptRow, Integer> dcExtractor) {
		this.dcExtractor = dcExtractor;
		notShowByAccountDC = !getShowByActDCSysParam(orgId);
		
	}

	public void sumAndSetBalanceFields(IRptRow row) {
		RowType rowType = row.getRowType();
		switch (rowType) {
			case BEGIN:
				this.endLocal = BigDecimal.ZERO;
				this.endFor = BigDecimal.ZERO;
				this.endQty = BigDecimal.ZERO;
				this.accountDC = dcExtractor.apply(row);
				// Balances are held multiplied by the account direction. The zeroing above keeps
				// the foreign and quantity totals at zero when those are not queried.
				this.endLocal = row.getEndLocal().multiply(new BigDecimal(accountDC));
				if (row.isQueryCurrency())
					this.endFor = row.getEndFor().multiply(new BigDecimal(accountDC));
				if (row.isQueryMeasureUnit())
					this.endQty = row.getEndQty().multiply(new BigDecimal(accountDC));
			break;
			case LEAF:
				String entryDC = row.getEndDC().toString();
				if (row.isQueryCurrency()) {
					BigDecimal amountFor = "1".equals(entryDC) ? row.getDebitFor() : row.getCreditFor();
					// Debit entries (entryDC "1") take the debit amount, and the others take the
					// credit amount; either is multiplied by accountDC times entryDC. With
					// accountDC 1 and a credit of 50 with entryDC -1, the balance moves by -50.
					this.endFor = this.endFor.add(amountFor.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
				}
				BigDecimal amountLocal = "1".equals(entryDC) ? row.getDebitLocal() : row.getCreditLocal();
				this.endLocal = this.endLocal.add(amountLocal.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
				if (row.isQueryMeasureUnit()) {
					BigDecimal qty = "1".equals(entryDC) ? row.getDebitQty() : row.getCreditQty();
					this.endQty = this.endQty.add(qty.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
				}
			break;
			case TOTAL:
				return;
			default:
				break;
		}
		setCurrentBalance(row);
	}
	
	private void setCurrentBalance(IRptRow row) {
		boolean queryCurr = row.isQueryCurrency();
		// The direction is 0 for a zero local balance, otherwise it is the account direction.
		int balanceDC = BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC;
		BigDecimal endLocal = this.endLocal;
		BigDecimal endFor = this.endFor;
		BigDecimal endQty = this.endQty;
		if (this.notShowByAccountDC) {
			// The sign test uses the foreign balance when currency is queried, else the local one.
			// For example, accountDC 1 with endLocal -30 becomes direction -1 with endLocal 30.
			boolean needAdjust = (queryCurr ? endFor : endLocal).signum() < 0;
			if (needAdjust) {
				balanceDC = -balanceDC;
				endLocal = endLocal.negate();
				endFor = endFor.negate();
				endQty = endQty.negate();
			} else if (balanceDC == 0 && endFor.signum() != 0) {
				// 本位币余额为0但原币余额非0时，原币余额按账户方向调整
				endFor = endFor.multiply(BigDecimal.valueOf(accountDC));
			}
		}
		row.setEndDC(balanceDC);
		row.setEndLocal(endLocal);
		if (queryCurr) {
			row.setEndFor(endFor);
		}
		if (row.isQueryMeasureUnit()) {
			row.setEndQty(endQty);
		}
	}

	private static Boolean getShowByActDCSysParam(Long curOrgId) {
		final String keyShowByActDC = "showbyaccountdc";
		AppParam param = new AppParam("83bfebc8000017ac", "10", curOrgId, 0L);
		Boolean bIsShowByAccountDC = (Boolean)SystemParamServiceHelper.loadAppParameterFromCache(param, keyShowByActDC);
		bIsShowByAccountDC = bIsShowByAccountDC == null ? Boolean.FALSE : bIsShowByAccountDC;
		return bIsShowByAccountDC;
	}
}
