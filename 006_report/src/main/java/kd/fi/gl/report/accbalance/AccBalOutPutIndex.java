/*
 * Works out, once at construction, where each report output column sits in the query's row meta.
 * The type suffixes come from the query options: local always, for when currency is queried, and
 * qty when quantities are shown. Some groups also get rpt when the report currency is shown. The
 * grouped lists hold only columns that exist, while the int arrays keep one slot per type in type
 * order. rptLocalIndexMap pairs each rpt column with its local counterpart.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.OutPutIndex;

/**
 * 科目余额表输出字段下标存储类
 *
 */
public class AccBalOutPutIndex implements OutPutIndex{
	private RowMeta rowMeta;
    private int fieldCount;
    //所有类型字段
    private String types;

    //功能列表字段
    private List<Integer> countIndexes;
    private List<Integer> endIndexes;
    private List<Integer> beginIndexes;
    private List<Integer> yearIndexes;
    private List<Integer> debitBalanceIndexes;
    private List<Integer> creditBalanceIndexes;

    private int[] groupIndexes;

    private int[] yearBDebitIndexes;
    private int[] yearBCreditIndexes;
    private int[] beginDebitIndexes;
    private int[] beginCreditIndexes;
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int[] endDebitIndexes;
    private int[] endCreditIndexes;
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;

    /**
     * 存储#rpt和#local的对应下标
     */
    private Map<Integer, Integer> rptLocalIndexMap;

    private int accountIndex;
    private int currencyIndex;
    private int orgIndex;
    private int assgrpIndex;
    private int measureunitIndex;
    private int countIndex;
    private int periodIndex;
    
    public AccBalOutPutIndex(final AccBalReportQuery accBalQuery) {
    	super();
        this.rowMeta = accBalQuery.getRowMeta();
        this.fieldCount = this.rowMeta.getFieldCount();
        final MulOrgQPRpt qpRpt = accBalQuery.getQueryParam();
        this.countIndexes = new ArrayList<Integer>();
        this.beginIndexes = new ArrayList<Integer>();
        this.endIndexes = new ArrayList<Integer>();
        this.yearIndexes = new ArrayList<Integer>();
        this.debitBalanceIndexes = new ArrayList<Integer>();
        this.creditBalanceIndexes = new ArrayList<Integer>();
        // The count position is added without the -1 check that putIt applies to the other lists.
        this.countIndexes.add(this.rowMeta.getFieldIndex("count"));
        
        // For each suffix, beginIndexes and endIndexes get the debit position and then the credit
        // position, and missing columns are skipped. With local,for,rpt, beginIndexes lists
        // begindebitlocal, begincreditlocal, begindebitfor, begincreditfor, begindebitrpt,
        // begincreditrpt.
        String prefix = "begin,end";
        this.types = this.initTypes(qpRpt);
        // rpt is added only to these grouped lists, not to types, so the arrays below never
        // include rpt columns.
        final String rptTypes = (qpRpt.isShowRpt() ? (this.types + ",rpt") : this.types);
        for (final String pre : prefix.split(",")) {
            if (Objects.equals(pre, "begin")) {
                for (final String suf : rptTypes.split(",")) {
                    this.putIt(this.beginIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "debit", suf)));
                    this.putIt(this.beginIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "credit", suf)));
                }
            }
            else if (Objects.equals(pre, "end")) {
                for (final String suf : rptTypes.split(",")) {
                    this.putIt(this.endIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "debit", suf)));
                    this.putIt(this.endIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "credit", suf)));
                }
            }
        }
        
        // Year-begin, begin and end balances are split into a debit list and a credit list, prefix
        // by prefix, across every suffix including rpt.
        prefix = "yearb,begin,end";
        for (final String pre : prefix.split(",")) {
            for (final String suf : rptTypes.split(",")) {
                this.putIt(this.debitBalanceIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "debit", suf)));
                this.putIt(this.creditBalanceIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "credit", suf)));
            }
        }
        
        prefix = "year";
        for (final String pre : prefix.split(",")) {
            for (final String suf : rptTypes.split(",")) {
                // Debit and credit positions are interleaved per suffix, as in beginIndexes.
                this.putIt(this.yearIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "debit", suf)));
                this.putIt(this.yearIndexes, this.rowMeta.getFieldIndex(String.join("", pre, "credit", suf)));
            }
        }
        
        // Holds the row-meta position of each group-by field, in the query's group-by order.
        final List<Integer> list = new ArrayList<Integer>(5);
        for (final String groupByField : accBalQuery.getGroupByFields()) {
            list.add(this.rowMeta.getFieldIndex(groupByField));
        }
        this.groupIndexes = list.stream().mapToInt(x -> x).toArray();
        // Each array keeps one slot per entry of types, in types order, so slot k means the same
        // type in all ten arrays.
        this.yearBDebitIndexes = this.setIndexes("yearbdebit");
        this.yearBCreditIndexes = this.setIndexes("yearbcredit");
        this.beginDebitIndexes = this.setIndexes("begindebit");
        this.beginCreditIndexes = this.setIndexes("begincredit");
        this.debitIndexes = this.setIndexes("debit");
        this.creditIndexes = this.setIndexes("credit");
        this.yearDebitIndexes = this.setIndexes("yeardebit");
        this.yearCreditIndexes = this.setIndexes("yearcredit");
        this.endDebitIndexes = this.setIndexes("enddebit");
        this.endCreditIndexes = this.setIndexes("endcredit");
        this.accountIndex = this.rowMeta.getFieldIndex("account", false);
        this.currencyIndex = this.rowMeta.getFieldIndex("currency", false);
        this.orgIndex = this.rowMeta.getFieldIndex("org", false);
        this.assgrpIndex = this.rowMeta.getFieldIndex("assgrp", false);
        this.measureunitIndex = this.rowMeta.getFieldIndex("measureunit", false);
        this.countIndex = this.rowMeta.getFieldIndex("count", false);
        this.periodIndex = this.rowMeta.getFieldIndex("period", false);
        this.rptLocalIndexMap = new HashMap<Integer, Integer>();
        // Filled only when rpt is shown. For each of the ten amount kinds, the rpt column maps to
        // its local column: begindebit# keys begindebitrpt to begindebitlocal.
        if (qpRpt.isShowRpt()) {
            final String[] split = "yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,yeardebit#,yearcredit#,enddebit#,endcredit#".split(",");
            for (final String s : split) {
                final int rptIndex = this.rowMeta.getFieldIndex(s.replace("#", "rpt"));
                final int localIndex = this.rowMeta.getFieldIndex(s.replace("#", "local"));
                this.rptLocalIndexMap.put(rptIndex, localIndex);
            }
        }
    }
    public int getFieldIndex(String field) {
        return rowMeta.getFieldIndex(field);
    }
    /**
     * No -1 filter here, so each array stays aligned one to one with what merge returns.
     */
    private int[] setIndexes(final String flag) {
        final List<Integer> list = new ArrayList<Integer>(16);
        final String[] fields = this.merge(flag);
        for (final String field : fields) {
            list.add(this.rowMeta.getFieldIndex(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }
    
    /**
     * Appends each type to the prefix. begindebit with types local,for gives begindebitlocal and
     * begindebitfor.
     */
    private String[] merge(final String prefix) {
        final List<String> list = new ArrayList<String>();
        for (final String pre : prefix.split(",")) {
            for (final String suf : this.types.split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }
    
    /**
     * Always starts with local, followed by for and then qty, giving at most "local,for,qty".
     */
    private String initTypes(final MulOrgQPRpt qpRpt) {
        final StringBuilder sb = new StringBuilder();
        sb.append("local");
        if (qpRpt.isQueryCurrency()) {
            sb.append(",for");
        }
        if (qpRpt.isShowQty()) {
            sb.append(",qty");
        }
        return sb.toString();
    }
    /**
     * Drops -1 positions so that the lists name only columns present in the row meta.
     */
    private void putIt(final List<Integer> list, final int idx) {
        if (idx != -1) {
            list.add(idx);
        }
    }
	@Override
	public int getAccountIndex() {
		return this.accountIndex;
	}
	@Override
	public int getCurrencyIndex() {
		return this.currencyIndex;
	}
	@Override
	public int getOrgIndex() {
		return this.orgIndex;
	}
	@Override
	public int getAssgrpIndex() {
		return this.assgrpIndex;
	}
	@Override
	public int getMeasureunitIndex() {
		return this.measureunitIndex;
	}
	@Override
	public List<Integer> getCountIndexes() {
		return this.countIndexes;
	}
	@Override
	public List<Integer> getEndIndexes() {
		return this.endIndexes;
	}
	@Override
	public List<Integer> getBeginIndexes() {
		return this.beginIndexes;
	}
	@Override
	public List<Integer> getYearIndexes() {
		return this.yearIndexes;
	}
	@Override
	public List<Integer> getDebitBalanceIndexes() {
		return this.debitBalanceIndexes;
	}
	@Override
	public List<Integer> getCreditBalanceIndexes() {
		return this.creditBalanceIndexes;
	}

	public int[] getGroupIndexes() {
		return this.groupIndexes;
	}

	public int[] getYearBDebitIndexes() {
		return this.yearBDebitIndexes;
	}

	public int[] getYearBCreditIndexes() {
		return this.yearBCreditIndexes;
	}

	public int[] getBeginDebitIndexes() {
		return this.beginDebitIndexes;
	}

	public int[] getBeginCreditIndexes() {
		return this.beginCreditIndexes;
	}

	@Override
	public int[] getDebitIndexes() {
		return this.debitIndexes;
	}

	@Override
	public int[] getCreditIndexes() {
		return this.creditIndexes;
	}

	public int[] getEndDebitIndexes() {
		return this.endDebitIndexes;
	}

	public int[] getEndCreditIndexes() {
		return this.endCreditIndexes;
	}

	public int[] getYearDebitIndexes() {
		return this.yearDebitIndexes;
	}

	public int[] getYearCreditIndexes() {
		return this.yearCreditIndexes;
	}

	public int getCountIndex() {
		return this.countIndex;
	}

	public int getFieldCount() {
		return this.fieldCount;
	}
	
	public int getPeriodIndex() {
        return this.periodIndex;
    }

	/**
	 * A comma-separated suffix list that never contains rpt.
	 */
	public String getTypes() {
		return this.types;
	}

	/**
	 * Empty unless the report currency is shown.
	 */
	public Map<Integer, Integer> getRptLocalIndexMap() {
		return this.rptLocalIndexMap;
	}
}
