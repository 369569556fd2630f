/*
 * Finds, once from a RowMeta, the column positions that the account-check total computation reads
 * and writes: row type, currency, period, description, and the debit, credit and end groups. Each
 * group's column names are made by appending the suffixes "local" then "for" to a prefix, such as
 * debitlocal and debitfor. Because all groups follow the same suffix order, position i in the
 * debit, credit and end arrays refers to the same amount kind, and ACAccountTotalQuery relies on
 * this when pairing them. Group and order indexes stay null until their setters are called.
 */
package kd.fi.gl.report.acaccountcheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.common.OutPutIndex;

public class ACAccountCheckOutPutIndex implements OutPutIndex {
	private int rowTypeIndex;
	private int currencyIndex;
	private int[] debitIndexes;
	private int[] creditIndexes;
	private int[] endIndexes;
	private int periodIndex;
	private int[] grpIndexes;
	private List<String> orderIndexes;
	private String types;
	private RowMeta rowMeta;
	private int descIndex;

	/**
	 * types must be set before initIndexes, because merge splits this.types.
	 */
	public ACAccountCheckOutPutIndex(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.types = initTypes();
		initIndexes();
	}
	
	private void initIndexes() {
		this.rowTypeIndex = rowMeta.getFieldIndex("rowtype");
		// Looked up with the false flag, the same form that ACAccountTotalQuery compares with -1
		// for an absent column.
		this.currencyIndex = rowMeta.getFieldIndex("currencycolumn", false);
		this.debitIndexes = this.setIndexes("debit");
		this.creditIndexes = this.setIndexes("credit");
		this.endIndexes = this.setIndexes("end");
		this.periodIndex = rowMeta.getFieldIndex("period");
		this.descIndex = rowMeta.getFieldIndex("desc");
	}
	
	private String initTypes() {
		StringBuilder sb = new StringBuilder();
		sb.append("local");
		sb.append(",");
		sb.append("for");
		return sb.toString();
	}

	/**
	 * Keeps the order that merge produces, which is what lets the debit, credit and end arrays
	 * line up.
	 */
	private int[] setIndexes(String flag) {
		List<Integer> list = new ArrayList<>(8);
		for (String str : merge(flag)) {
			list.add(rowMeta.getFieldIndex(str));
		}
		return list.stream().mapToInt(x -> x).toArray();
	}

	/**
	 * The outer loop is over prefixes and the inner loop over suffixes. For example,
	 * "debit,credit" gives debitlocal, debitfor, creditlocal, creditfor.
	 */
	private String[] merge(String prefix) {
		List<String> list = new ArrayList<String>();
		for (String pre : prefix.split(",")) {
			for (String suf : this.types.split(",")) {
				list.add(pre + suf);
			}
		}
		return list.toArray(new String[0]);
	}


	public int getRowTypeIndex() {
		return this.rowTypeIndex;
	}

	@Override
	public int getCurrencyIndex() {
	    return this.currencyIndex;
	}
	
	@Override
    public int[] getDebitIndexes() {
        return this.debitIndexes;
    }

    @Override
    public int[] getCreditIndexes() {
        return this.creditIndexes;
    }
	
	/**
	 * Holds the positions of endlocal and endfor, in the same order as the debit and credit
	 * arrays.
	 */
	public int[] getEndIndexesArr() {
		return this.endIndexes;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}

	public String getTypes() {
		return types;
	}	

	public int[] getGrpIndexes() {
		return this.grpIndexes;
	}

	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	public void setGrpIndexes(int[] grpIndexes) {
		this.grpIndexes = grpIndexes;
	}

	public List<String> getOrderIndexes() {
		return orderIndexes;
	}

	public void setOrderIndexes(List<String> orderIndexes) {
		this.orderIndexes = orderIndexes;
	}
	
	public int getDescIndex() {
		return descIndex;
	}
 }
