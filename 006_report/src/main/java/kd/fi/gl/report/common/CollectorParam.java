/*
 * Carries what a collector's fetch functions need: the output row meta, a sum schema, the query
 * param and account lookups. The two constructors differ only in how accounts are supplied, either
 * as id maps or as an account tree, and the unused form is left null.
 */
package kd.fi.gl.report.common;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.report.MulOrgQPRpt;

public class CollectorParam {

	private SumSchema sumSchema;
	private RowMeta rowMeta;
	private Map<Object, TreeNode> accIdMap;
	private Map<Object, TreeNode> accMasterIdMap;
	/**
	 * allMasterIdMap and accNumIdMap are set only through their setters and stay null until then.
	 */
	private Map<Object, TreeNode> allMasterIdMap;
	private Map<String, TreeNode> accNumIdMap;
	private AccountTreeNode accountTreeNode;
	private MulOrgQPRpt param;
 
	/**
	 * This form leaves accountTreeNode null, so getAccountTreeNode returns null.
	 */
	public CollectorParam(RowMeta rowMeta, 
			Map<Object, TreeNode> accIdMap, 
			Map<Object, TreeNode> accMasterIdMap,
			SumSchema sumSchema,
			MulOrgQPRpt param) {
		super();
		this.rowMeta = rowMeta;
		this.sumSchema = sumSchema;
		this.accIdMap = accIdMap;
		this.accMasterIdMap = accMasterIdMap;
		this.param = param;
	}
	
	/**
	 * This form leaves accIdMap and accMasterIdMap null; the balance fetch functions read only the
	 * account tree, so they need this constructor.
	 */
	public CollectorParam(RowMeta rowMeta,
			AccountTreeNode accountTreeNode,
			SumSchema sumSchema,
			MulOrgQPRpt param) {
		super();
		this.rowMeta = rowMeta;
		this.sumSchema = sumSchema;
		this.accountTreeNode = accountTreeNode;
		this.param = param;
	}
	
	public SumSchema getSumSchema() {
		return sumSchema;
	}

	public void setSumSchema(SumSchema sumSchema) {
		this.sumSchema = sumSchema;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public Map<Object, TreeNode> getAccMasterIdMap() {
		return accMasterIdMap;
	}

	public Map<Object, TreeNode> getAccIdMap() {
		return accIdMap;
	}

	public MulOrgQPRpt getParam() {
		return param;
	}

	/**
	 * Accepts only a DailyRptQueryParam, which the fetch functions rely on when they cast getParam
	 * back to that type.
	 */
	public void setParam(DailyRptQueryParam param) {
		this.param = param;
	}

	public Map<Object, TreeNode> getAllMasterIdMap() {
		return allMasterIdMap;
	}

	public void setAllMasterIdMap(Map<Object, TreeNode> allMasterIdMap) {
		this.allMasterIdMap = allMasterIdMap;
	}

	public Map<String, TreeNode> getAccNumIdMap() {
		return accNumIdMap;
	}

	public void setAccNumIdMap(Map<String, TreeNode> accNumIdMap) {
		this.accNumIdMap = accNumIdMap;
	}

	public AccountTreeNode getAccountTreeNode() {
		return accountTreeNode;
	}
}
