/*
 * Collapses voucher entries that share a group key into the first entry of each group, adding
 * their amounts into it. Behavior is fixed at construction: each builder reads EntryMergeOption
 * and installs either a getter that feeds the group key or a merger that adjusts the kept row. The
 * description, price and direction flags therefore decide both which rows group together and how
 * the kept row is recomputed. mergeSingleEntryRow sums amounts before direction netting and price
 * recalculation, because both of those steps read the summed values.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.finalprocess.merge.EntryMergeOption;

/**
 * 对凭证分录进行合并操作
 *
 */
@Deprecated
public class VoucherEntryMergeHelper {
	private IGetExplanation getExplanation;
	private IGetLocalRate getLocalExchangeRate;
	private IGetPrice getPrice;

	private IMergeExplanation mergeExplanation;
	private IMergeLocalRate mergeLocalRate;
	private IMergePrice mergePrice;
	private IMergeDc mergeDc;

	private EntryMergeOption entryMergeOption;

	/**
	 * A null option is replaced by a default EntryMergeOption before the builders run, since every
	 * builder reads this.entryMergeOption.
	 */
	public VoucherEntryMergeHelper(EntryMergeOption entryMergeOption) {
		super();
		this.entryMergeOption = entryMergeOption;
		if (entryMergeOption == null) {
			this.entryMergeOption = new EntryMergeOption();
		}
		this.buildGetExplanation();
		this.buildGetLocalExchangeRate();
		this.buildGetPrice();

		this.buildMergeExplanation();
		this.buildMergeLocalRate();
		this.buildMergePrice();
		this.buildMergeDc();
	}

	/**
	 * 合并凭证分录
	 * 合并行中保留第一条分录,金额等字段累加到该分录上.
	 */
	public void mergeEntries(DynamicObject voucher) {
		DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
		// The first entry seen for a key is kept, and later entries with an equal key are folded
		// into it.
		Map<GLVoucherEntryGroupKey, DynamicObject> newEntries = new HashMap<>();
		for (DynamicObject entry : entries) {
			GLVoucherEntryGroupKey key = this.createEntryGroupKey(entry);
			if (newEntries.containsKey(key)) {
				DynamicObject oldEntry = newEntries.get(key);
				this.mergeSingleEntryRow(oldEntry, entry);
			} else {
				newEntries.put(key, entry);
			}
		}
		// The collection is rebuilt from HashMap values, which have no defined order, so the
		// original row order is not preserved.
		entries.clear();
		entries.addAll(newEntries.values());
	}

	/**
	 * Explanation, local rate and price come from the configured getters. With description or
	 * price merging enabled, those getters give every row the same value, so that field no longer
	 * splits groups.
	 */
	private GLVoucherEntryGroupKey createEntryGroupKey(DynamicObject entry) {

		GLVoucherEntryGroupKey groupKey = new GLVoucherEntryGroupKey(this.getExplanation(entry), entry.getLong("account.id"),
				entry.getLong("assgrp.id"), entry.getLong("currency.id"), this.getLocalExchangeRate(entry), entry.getInt("entrydc"),
				entry.getLong("measureunit.id"), this.getPrice(entry), entry.getLong("maincfitem.id"), entryMergeOption);
		return groupKey;
	}

	/**
	 * Original, local and cash-flow amounts are added without checking direction; only the
	 * quantity step depends on whether the two rows share entrydc.
	 */
	private void mergeSingleEntryRow(DynamicObject oldEntryRow, DynamicObject newEntryRow) {

		this.mergeExplanation(oldEntryRow, newEntryRow);

		BigDecimal oldOriDebit = oldEntryRow.getBigDecimal("debitori");
		BigDecimal oldOriCredit = oldEntryRow.getBigDecimal("creditori");

		BigDecimal oldLocalDebit = oldEntryRow.getBigDecimal("debitlocal");
		BigDecimal oldLocalCredit = oldEntryRow.getBigDecimal("creditlocal");

		BigDecimal oldMainCf = oldEntryRow.getBigDecimal("maincfamount");
		BigDecimal oldSuppCf = oldEntryRow.getBigDecimal("suppcfamount");

		BigDecimal newOriDebit = oldOriDebit.add(newEntryRow.getBigDecimal("debitori"));
		BigDecimal newOriCredit = oldOriCredit.add(newEntryRow.getBigDecimal("creditori"));

		BigDecimal newLocalDebit = oldLocalDebit.add(newEntryRow.getBigDecimal("debitlocal"));
		BigDecimal newLocalCredit = oldLocalCredit.add(newEntryRow.getBigDecimal("creditlocal"));

		BigDecimal newMainCf = oldMainCf.add(newEntryRow.getBigDecimal("maincfamount"));
		BigDecimal newSuppCf = oldSuppCf.add(newEntryRow.getBigDecimal("suppcfamount"));

		oldEntryRow.set("debitori", newOriDebit);
		oldEntryRow.set("creditori", newOriCredit);

		oldEntryRow.set("debitlocal", newLocalDebit);
		oldEntryRow.set("creditlocal", newLocalCredit);

		oldEntryRow.set("maincfamount", newMainCf);
		oldEntryRow.set("suppcfamount", newSuppCf);

		// 两个方向不一致,则不合并
		if (oldEntryRow.getInt("entrydc") == newEntryRow.getInt("entrydc")) {
			BigDecimal oldQty = oldEntryRow.getBigDecimal("quantity");
			BigDecimal newQty = oldQty.add(newEntryRow.getBigDecimal("quantity"));
			oldEntryRow.set("quantity", newQty);
		}

		// Runs after the sums so that netting sees the combined debit and credit. When directions
		// differ, quantity was not summed above, and this step sets it instead.
		this.mergeDc.merge(oldEntryRow, newEntryRow);

		// The installed local-rate merger changes nothing, so the kept row's rate stays as it was.
		this.mergeLocalRate(oldEntryRow, newEntryRow);

		// Price is recomputed last, from the final summed amounts and the netted quantity.
		this.mergePrice(oldEntryRow, newEntryRow);
	}
	
	private String getExplanation(DynamicObject entryRow) {
		String explanation = this.getExplanation.getValue(entryRow);
		return explanation;
	}

	private BigDecimal getLocalExchangeRate(DynamicObject entryRow) {
		BigDecimal rate = this.getLocalExchangeRate.getValue(entryRow);
		return rate;
	}
	
	private BigDecimal getPrice(DynamicObject entryRow) {
		BigDecimal price = this.getPrice.getValue(entryRow);
		return price;
	}
	
	private boolean mergeExplanation(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
		boolean mergeSuccess = this.mergeExplanation.merge(oldEntryRow, newEntryRow);
		return mergeSuccess;
	}
	
	private boolean mergeLocalRate(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
		boolean mergeSuccess = this.mergeLocalRate.merge(oldEntryRow, newEntryRow);
		return mergeSuccess;
	}
	
	private boolean mergePrice(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
		boolean mergeSuccess = this.mergePrice.merge(oldEntryRow, newEntryRow);
		return mergeSuccess;
	}
	
	/**
	 * With description merging on, every row yields an empty explanation for the key, so
	 * descriptions never separate rows.
	 */
	private void buildGetExplanation() {
		if (this.entryMergeOption.isDescriptionMerge()) {
			this.getExplanation = new IGetExplanation() {
				@Override
				public String getValue(DynamicObject entryRow) {
					return "";
				}
			};
		} else {
			this.getExplanation = new IGetExplanation() {
				@Override
				public String getValue(DynamicObject entryRow) {
					return entryRow.getString("edescription");
				}
			};
		}
	}
	
	private void buildGetLocalExchangeRate() {
		this.getLocalExchangeRate = new IGetLocalRate() {
			@Override
			public BigDecimal getValue(DynamicObject entryRow) {
				return entryRow.getBigDecimal("localrate");
			}
		};
	}
	
	/**
	 * With price merging on, the key receives the same constant price for every row, so prices
	 * never separate rows and mergePrice recomputes the price instead.
	 */
	private void buildGetPrice() {
		if (this.entryMergeOption.isPriceMerge()) {
			this.getPrice = new IGetPrice() {
				@Override
				public BigDecimal getValue(DynamicObject entryRow) {
					return new BigDecimal(Integer.toString(9999));
				}
			};
		} else {
			this.getPrice = new IGetPrice() {
				@Override
				public BigDecimal getValue(DynamicObject entryRow){
					return entryRow.getBigDecimal("price");
				}
			};
		}
	}
	
	private void buildMergeExplanation() {
		if (!this.entryMergeOption.isDescriptionMerge()) {
			this.mergeExplanation = new IMergeExplanation() {
				@Override
				public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
					return true;
				}
			};
			return;
		}
		// Copies the later row's description onto the kept row, so the description of the last
		// merged row remains.
		this.mergeExplanation = new IMergeExplanation() {
			@Override
			public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
				String explanation = newEntryRow.getString("edescription");
				oldEntryRow.set("edescription", explanation);
				return true;
			}
		};
	}
	
	private void buildMergeLocalRate() {
		this.mergeLocalRate = new IMergeLocalRate() {
			@Override
			public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
				return true;
			}
		};
	}
	
	private void buildMergePrice() {
		if (!this.entryMergeOption.isPriceMerge()) {
			this.mergePrice = new IMergePrice() {
				@Override
				public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
					return true;
				}
			};
			
		} else {
			// Currency rows are loaded once per currency id and kept for the life of this helper.
			Map<Object, DynamicObject> currencyMap = new HashMap<Object, DynamicObject>();
			this.mergePrice = new IMergePrice() {
				@Override
				public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {

					// Price = (debitori + creditori) / quantity, rounded HALF_UP to the currency's
					// price precision, or to 4 places if the currency is not found. For example,
					// amount 70, quantity 3 and precision 2 give 23.33. A zero quantity sets the
					// price to 0 instead of dividing.
					BigDecimal oriAmount = oldEntryRow.getBigDecimal("debitori").add(oldEntryRow.getBigDecimal("creditori"));

					BigDecimal qty = oldEntryRow.getBigDecimal("quantity");
					if (qty.compareTo(BigDecimal.ZERO) == 0) {
						oldEntryRow.set("price", BigDecimal.ZERO);
					} else {
						DynamicObject curr = currencyMap.get(oldEntryRow.getLong("currency.id"));
						if (curr == null) {
							curr = BusinessDataServiceHelper.loadSingleFromCache(oldEntryRow.getLong("currency.id"), 
									"bd_currency", "amtprecision,priceprecision");
							currencyMap.put(oldEntryRow.getLong("currency.id"), curr);
						}
						BigDecimal price = oriAmount.divide(qty, (curr == null) ? 4 :curr.getInt("priceprecision"), RoundingMode.HALF_UP);
						oldEntryRow.set("price", price);
					}
					return true;
				}
			};
		}
	}
	
	private void buildMergeDc() {
		if(!this.entryMergeOption.isDcMerge()) {
			this.mergeDc = new IMergeDc() {
				@Override
				public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
					return true;
				}
			};
		} else {
			this.mergeDc = new IMergeDc() {
				@Override
				public boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow) {
					// Nets rows of opposite direction into one side. Example: the kept row has
					// debit 100, direction 1, quantity 5, and the merged row has credit 30,
					// direction -1, quantity 2. After summing, debitori is 100 and creditori is
					// 30, so the row becomes direction 1, debit 70, credit 0, quantity 5*1 +
					// 2*(-1) = 3.
					if (oldEntryRow.getInt("entrydc") != newEntryRow.getInt("entrydc")) {
						BigDecimal oldQty = oldEntryRow.getBigDecimal("quantity");
						BigDecimal newQty = newEntryRow.getBigDecimal("quantity");
						BigDecimal qtyBalance = oldQty.multiply(new BigDecimal(oldEntryRow.getInt("entrydc")))
								.add(newQty.multiply(new BigDecimal(newEntryRow.getInt("entrydc"))));

						// The larger side wins; on a tie the else branch makes it a debit row with
						// zero amounts.
						if (oldEntryRow.getBigDecimal("creditori").compareTo(oldEntryRow.getBigDecimal("debitori")) > 0) {
							oldEntryRow.set("entrydc", -1);

							oldEntryRow.set("creditori", oldEntryRow.getBigDecimal("creditori").subtract(oldEntryRow.getBigDecimal("debitori")));
							oldEntryRow.set("debitori", BigDecimal.ZERO);

							oldEntryRow.set("creditlocal", oldEntryRow.getBigDecimal("creditlocal")
									.subtract(oldEntryRow.getBigDecimal("debitlocal")));
							oldEntryRow.set("debitlocal", BigDecimal.ZERO);

							// The signed balance is negated for a credit row: for example, 1*1 +
							// 4*(-1) = -3 is stored as 3.
							oldEntryRow.set("quantity", qtyBalance.negate());

						} else {
							oldEntryRow.set("entrydc", 1);

							oldEntryRow.set("debitori", oldEntryRow.getBigDecimal("debitori").subtract(oldEntryRow.getBigDecimal("creditori")));
							oldEntryRow.set("creditori", BigDecimal.ZERO);

							oldEntryRow.set("debitlocal", oldEntryRow.getBigDecimal("debitlocal")
									.subtract(oldEntryRow.getBigDecimal("creditlocal")));
							oldEntryRow.set("creditlocal", BigDecimal.ZERO);

							oldEntryRow.set("quantity", qtyBalance);
						}
					}
					return true;
				}
			};
		}
	}
}
