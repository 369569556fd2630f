/*
 * Loads account views from bd_accountview for a report query and indexes them as TreeNode objects
 * in maps that callers read through the getters. The constructor stores the query parameters and,
 * when initAcct is true, runs initAccount. That method picks the account rows and passes them to
 * setAccountMap, which fills the id, master id and number maps and links parents. For a query over
 * several orgs it then calls setSubAcctMap to fill allMasterIdMap. When initAcct is false, every
 * map except allMasterIdMap stays null.
 */
package kd.fi.gl.report.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

public abstract class AbstractAccReportQuery implements IReportQuery {

	//masterid -> bd_accountview数据
	private Map<Object, TreeNode> accMasterIdMap;
	//所有的科目视图
	private Map<Object, TreeNode> allMasterIdMap = new HashMap<>(16);
	// id -> bd_accountview数据
	private Map<Object, TreeNode> accIdMap;
	// 科目number -> bd_accountview
	private Map<String, TreeNode> accNumIdMap;
	protected QueryParamRpt qpRpt;

	public AbstractAccReportQuery(QueryParamRpt qpRpt, boolean initAcct) {
		this.qpRpt = qpRpt;
		if (initAcct){
		initAccount();
		}
	}

	protected boolean isQueryAccount() {
		return true;
	}



	/**
	 * With a master id filter, the selected numbers are widened to the rows
	 * AccountUtils.getAllLeafAcct returns for them before indexing; without one, the base filter's
	 * rows are indexed directly. Each DataSet opened here is closed on both paths.
	 */
	private void initAccount() {
		//有科目筛选
		if (hasAccIdFilter()) {
			DataSet accDS = getAccountSet(AccountUtils.getBaseAcctFilter(qpRpt.getEndPeriod(), qpRpt.getPorg(), qpRpt.getAccountTable(), qpRpt.getMasterIdSet(), qpRpt.getAccountList()));
			try {
				// 筛选出来的科目（用于求和）
				Set<String> selAcctSet = new HashSet<>(10);
				for (Row row : accDS.copy()) {
					selAcctSet.add(row.getString("number"));
				}
				try (DataSet childrenDS = AccountUtils.getAllLeafAcct(selAcctSet, qpRpt.getEndPeriod(), qpRpt.getPorg(), qpRpt.getAccountTable());) {
					// 筛选出的科目全部还原出来（组织展示用）
					setAccountMap(childrenDS);
				}
			} finally {
				if (accDS != null) {
					accDS.close();
				}
			}
		} else {
			//没有科目筛选时，直接查询符合条件的科目
			QFilter atFilter = AccountUtils.getBaseAcctFilter(qpRpt.getEndPeriod(), qpRpt.getPorg(), qpRpt.getAccountTable(), qpRpt.getMasterIdSet(), qpRpt.getAccountList());

			try (DataSet accDS = getAccountSet(atFilter);) {
				setAccountMap(accDS);
			}
		}
		// setSubAcctMap is skipped only when the child org set has exactly one entry and that
		// entry is the parent org.
		if (qpRpt.getChildOrg().size() != 1 || qpRpt.getPorg() != qpRpt.getChildOrg().iterator().next()) {
			setSubAcctMap();
		}
	}

	/**
	 * Must run after setAccountMap, because it reads accMasterIdMap and accNumIdMap. Nodes it
	 * builds go into allMasterIdMap keyed by id, which equals the master id for every row kept.
	 */
	private void setSubAcctMap() {
		//选中科目中互不为前缀的编码
		Set<String> nums = new HashSet<>(10);
		Set<Object> ids = accMasterIdMap.keySet();
		QFilter fmasterid = new QFilter("masterid","in",ids);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id","=",qpRpt.getEndPeriod()).toArray());
		QFilter dateRangeF = new QFilter("startdate","<=",period.getDate("enddate"));
		dateRangeF.and(new QFilter("enddate",">=",period.getDate("enddate")));
		DataSet ds = QueryServiceHelper.queryDataSet("allnumber", "bd_accountview", "number",new QFilter [] {fmasterid,dateRangeF},"number");
		try {
			// Rows come sorted by number, so a number is kept only when it does not start with the
			// last kept one. For example, 1001, 100101, 100102, 1002 keeps 1001 and 1002.
			String str = "";
			for (Row row : ds) {
				String number = row.getString("number");
				if (StringUtils.isEmpty(str)) {
					nums.add(number);
					str = number;
				} else if (!number.equalsIgnoreCase(str) && !number.startsWith(str)) {
					nums.add(number);
					str = number;
				}
			}
		}finally{
			if (ds != null) {
				ds.close();
			}
		}

		// 科目number -> bd_accountview
		Map<String, TreeNode> numTreeNode = new HashMap<>(100);
		QFilter facctable = new QFilter("accounttable", "=", qpRpt.getAccountTable());
		// Reads every account view of the account table, with no period date filter. It keeps rows
		// whose id equals their master id and whose number starts with a kept number.
		DataSet ds1 = getAccountSet(facctable);
		try {
			for (Row row : ds1) {
				long id = row.getLong("id");
				long masterId = row.getLong("masterid");
				if (id == masterId) {
					String number = row.getString("number");
					for (String num : nums) {
						if (number.startsWith(num)) {
							TreeNode node = buildNode(row);
							allMasterIdMap.put(id, node);
							numTreeNode.put(number, node);
						}
					}
				}
			}
		}finally{
			if (ds1 != null) {
				ds1.close();
			}
		}

		//当前科目视图的父节点可能不在指定的科目
		for (Map.Entry<Object, TreeNode> entry : allMasterIdMap.entrySet()) {
			if (entry.getValue().getParentId() == 0) {
				continue;
			}
			TreeNode node = null;
			String pnum =(String) entry.getValue().getPropValue("pnum");
			if (accNumIdMap.get(pnum) != null) {
				node = accNumIdMap.get(pnum);
			} else {
				node = numTreeNode.get(pnum);
			}
			entry.getValue().setParent(node);
		}
	}

	/**
	 * The row must carry id, masterid, parent, pnum, number, level, isleaf, dc, isassist and
	 * isqty.
	 */
	private TreeNode buildNode(Row row) {
		Long id = row.getLong("id");
		TreeNode node = new TreeNode(id);
		node.setMasterId(row.getLong("masterid"));
		node.setParentId(row.getLong("parent"));
		node.setPropValue("pnum", row.getString("pnum"));
		node.setPropValue("number", row.getString("number"));
		node.setPropValue("level", row.getInteger("level"));
		node.setPropValue("isleaf", row.getBoolean("isleaf"));
		node.setPropValue("dc", row.getString("dc"));
		node.setPropValue("isassist", row.getBoolean("isassist"));
		node.setPropValue("isqty", row.getBoolean("isqty"));
		return node;
	}

	/**
	 * Replaces accIdMap, accMasterIdMap and accNumIdMap with maps built from accDS. When two rows
	 * share a master id or a number, the later row wins in that map. Parents are linked only
	 * within this set, so a node whose parent row is absent gets a null parent.
	 */
	private void setAccountMap(DataSet accDS) {
		accIdMap = new HashMap<>(10);
		accMasterIdMap = new HashMap<>(10);
		Map<String, TreeNode> numMap = new HashMap<>(10);

		// id1 -> node1
		for (Row row : accDS) {
			Long id = row.getLong("id");
			TreeNode node = buildNode(row);
			accIdMap.put(id, node);
		}
		Map<Object, Boolean> hasAssistMap = new HashMap<>(10);
		Map<Object, Boolean> hasQtyMap = new HashMap<>(10);
		for (TreeNode node : accIdMap.values()) {
			hasAssistMap.put(node.getId(), (Boolean) node.getPropValue("isassist"));
			hasQtyMap.put(node.getId(), (Boolean) node.getPropValue("isqty"));
			numMap.put((String) node.getPropValue("number"), node);
			accMasterIdMap.put(node.getMasterId(), node);
		}
		accNumIdMap = numMap;
		for (TreeNode node : accIdMap.values()) {
			TreeNode parentNode = numMap.get(node.getPropValue("pnum"));
			node.setParent(parentNode);
		}
		// isLeafHasAssist and isLeafHasQty copy each node's own isassist and isqty flags.
		for (Map.Entry<Object, TreeNode> entry : accIdMap.entrySet()) {
			entry.getValue().setPropValue("isLeafHasAssist", hasAssistMap.get(entry.getKey()));
			entry.getValue().setPropValue("isLeafHasQty", hasQtyMap.get(entry.getKey()));
		}
	}

	private DataSet getAccountSet(QFilter filter) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview",
				"id,masterid,parent.id parent,parent.number pnum,number,longnumber,level,isleaf,dc,isassist,isqty",
				filter.toArray(), null);
	}

	/**
	 * An empty master id set still counts as a filter; only null takes the unfiltered branch.
	 */
	private boolean hasAccIdFilter() {
		return qpRpt.getMasterIdSet() != null;
	}

	/**
	 * The getters return the live maps, not copies.
	 */
	@Override
	public Map<Object, TreeNode> getMasterIdMap() {
		return accMasterIdMap;
	}

	@Override
	public Map<Object, TreeNode> getAllMasterIdMap() {
		return allMasterIdMap;
	}



	@Override
	public Map<String, TreeNode> getAccNumIdMap() {
		return accNumIdMap;
	}

	@Override
	public Map<Object, TreeNode> getIdMap() {
		return accIdMap;
	}

	@Override
	public QueryParamRpt getQueryParam() {
		return qpRpt;
	}


}
