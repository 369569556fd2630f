/*
 * Shows supplementary cash flow amounts for the vouchers matched by the cached filter as a tree
 * that is flattened into the "entry" grid, and lets the user assign or clear supplementary cash
 * flow items on those vouchers. doQuery builds a single root row. The expand operations call
 * deploy, which narrows the filter to the chosen row through dealSumFilter, groups the summed rows
 * by account or by cash flow item, and inserts the groups as child rows under that row. Each row
 * keeps its level, its type, a COUNT of its direct children and the account and item numbers it
 * inherits. Fold, removal and parent lookup all walk the grid through these values. Assigning and
 * clearing go through a confirm dialog, then confirmCallBack or closedCallBack, then a locked
 * batch update, then treeLoad to rebuild the affected branch. Shared state sits in the page cache
 * (the account show level, the pending row index and the preset flags).
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MutexRequireHelper;
import kd.fi.gl.util.cashflow.CashFlowPresetFactory;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.util.cashflow.FilterContext;
import kd.fi.gl.util.cashflow.PresetCashFlowDesignateNew;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 补充资料指定
 */

public class CashFlowDesignatePluginNew extends DesignateCommonPluginNew implements HyperLinkClickListener {
	public static final String PC_ORG = "orgId";
	private static final String ENTRYKEY = "entry";
	private static final String ITEMNAME= "accountname";
	private static final String AMOUNT = "amount";
	private static final String VOUCHERIDS= "voucherid";
	/**
	 * Number of direct child rows that sit right below a row in the grid. Folding, re-expanding
	 * and the operation column all read it to find or judge a row's subtree, so it must match the
	 * rows actually present.
	 */
	private static final String COUNT= "count";
	private static final String TYPE= "type"; //1：科目 2：现金流量项目
	/**
	 * Tree depth stored as a string: the root is "1" and each expansion adds one. Parent searches
	 * compare these depths while scanning upward.
	 */
	private static final String LEVEL= "level";
	private static final String OPTIONCOLUMN = "operationcolumn";
	private static final String SUPPCALLBACK = "suppcallback";
	private static final String SUPERIOR= "superior";
	/**
	 * Account number and cash flow item number that the row's subtree is limited to. Children copy
	 * them from the row they were expanded from, and dealSumFilter and dealVoucherFilter turn them
	 * back into filters.
	 */
	private static final String ACCTNO = "accountno";
	private static final String CFNO = "cfno";
	/**
	 * True for the row that groups lines with no supplementary item, which adds the "suppcfitem =
	 * 0" condition to voucher filters.
	 */
	private static final String ISNDEAL = "isnotdeal";
	/**
	 * When true, the account filter uses the row's account number alone. When false, it uses every
	 * leaf account under that number.
	 */
	private static final String ISDETAILACT = "isdetailact";
	private static final String KEY_CURRENCY = "currency";
	private static final String FOLD = "cancel";
	private static final String EXPANDBYACCT = "bysubacct";
	private static final String CANCELAPPENDIXITEM = "cancelappendixitem";
	private static final String EXPANDBYAPPENDIXITEM = "byappendixitem";
	private static final String DESIGNITEM = "designitem";
	public static final String TYPE_ACC = "1"; // 科目
	public static final String TYPE_CF = "2"; // 现金流量
	/**
	 * Flush threshold in cancelSuppOp: a batch is written only once more than 200 vouchers are
	 * held, so 201 vouchers are flushed when the 202nd begins.
	 */
	public static final int DEFAULT_VOUCHERBATCH_SIZE = 200;
	public static final String ACC_SHOW_LEVEL= "acc_show_level"; //当前显示的科目层级，在展开科目时使用，默认为1
	/**
	 * Holds the child groups from the latest deploy call; deploy overwrites it each time.
	 */
	private Map<String, PresetCashFlowDesignateNew> map = null;
	/**
	 * Cache of loaded cash flow items keyed by id. It is shared by buildSuppRow and the designate
	 * helper, so repeated ids in one session are fetched once.
	 */
	private Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8);
	public final static Log logger = LogFactory.getLog(CashFlowDesignatePluginNew.class);

	/**
	 * Label of the group for lines with no supplementary item. It is used as the map key in
	 * buildSuppRow and compared against in hyperLinkClick, so all three uses must stay the same
	 * string.
	 */
	private static String getDefsuppname(){
		return ResManager.loadKDString("未处理现金流量","CashFlowDesignatePlugin_0","fi-gl-formplugin");
	}
	/**
	 * Label of the root row. optionColumn uses it to recognise the root and hide some operations
	 * there.
	 */
	private static String getAllacct(){
		return ResManager.loadKDString("所有科目","CashFlowDesignatePlugin_1","fi-gl-formplugin");
	}
	@Override
	public void initialize() {
		super.initialize();
		// The grid listener must be added here so it is in place before the grid first packages
		// its rows.
		optionColumn();
	}


	/**
	 * Sets which operations show in each row's operation column while the grid packages the row.
	 * The items are chosen by their position in the column's configured item list, so reordering
	 * them in the form changes which action is hidden.
	 */
	private void optionColumn() {
		EntryGrid entryGrid = this.getControl(ENTRYKEY);
		entryGrid.addPackageDataListener(pkEvent -> {
			if (pkEvent.getSource() instanceof OperationColumn) {
				if (OPTIONCOLUMN.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
					List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
					DynamicObject obj = pkEvent.getRowData();
					String type = obj.getString(TYPE);
					Boolean isdetailact = obj.getBoolean(ISDETAILACT);
					int level = obj.getInt(LEVEL);
					int count = obj.getInt(COUNT);
					String itemName = obj.getString(ITEMNAME);
					// The root row, or a row with an empty name, hides the items at positions 0
					// and 3.
					if (getAllacct().equals(itemName) || "".equals(itemName)) {
						operationColItems.get(0).setVisible(false);
						operationColItems.get(3).setVisible(false);
					}
					// Item 4 is shown only when the row currently has expanded children (COUNT
					// above 0).
					if (count == 0) {
						operationColItems.get(4).setVisible(false);
					} else {
						operationColItems.get(4).setVisible(true);
					}

					if (type != null) {
						// Detail-account rows hide item 1. Cash flow rows always hide item 2, and
						// also hide item 1 from level 3 downward.
						if (type.equals(TYPE_ACC) && isdetailact) {
							operationColItems.get(1).setVisible(false);
						} else if (type.equals(TYPE_CF)) {
							operationColItems.get(2).setVisible(false);
							if (level >= 3) {
								operationColItems.get(1).setVisible(false);
							}
						}
					}

				}
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		EntryGrid entry = this.getControl(ENTRYKEY);
		entry.addHyperClickListener(this);
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			//刷新列表
			case "refresh":
				// Refresh rebuilds only the root row from the cached filter, so any expanded
				// branches are dropped.
				FilterContext filterContext = getFilterContextFromPageCache();
				doQuery(filterContext);
				break;
			case "preset":
				//预设补充资料
				Long userId = Long.valueOf(RequestContext.get().getUserId());
				String appId = AppMetadataCache.getAppInfo("gl").getId();
				// Preset goes ahead only if the user holds the permission for every org or for at
				// least one org. The empty branch simply lets execution reach the confirm dialog.
				HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_cashflowdesignate_new", "0YH1QK63ECUV");
				if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
				} else {
					getView().showErrorNotification(ResManager.loadKDString("无[补充资料指定]的操作[应用预设]的功能权限，请联系管理员。", "CashFlowDesignatePlugin_2", "fi-gl-formplugin"));
					return;
				}
				// The answer returns through confirmCallBack with id "preset": Yes overwrites
				// items already assigned, No keeps them.
				showConfirmTipForPreset("preset",
					ResManager.loadKDString("是否覆盖已指定的现金流量项目？", "CashFlowDesignatePlugin_3", "fi-gl-formplugin"),
					ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_18", "fi-gl-formplugin"));
				break;
			default:
				break;
		}

	}


	/**
	 * Checks the period and closed-period rules before any work starts, then runs the preset in a
	 * background task so the form request returns at once.
	 */
	private void preset(boolean coverDesigned) {
		FilterContext filterContext = getFilterContextFromPageCache();
		//校验一下会计期间
		AccountBookInfo book = filterContext.getBook();
		String checkMsg = this.checkPeriod(book);
		if(checkMsg != null){
			getView().showTipNotification(checkMsg, 2000);
			return;
		}

		if(this.checkModifyHisCf()){
			getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8",
				"fi-gl-formplugin"), 2000);
			return;
		}

		// The flags are reset before the task starts, so any read during the run first sees an
		// unfinished, unsuccessful state. The task writes the final values only after preset
		// returns.
		getPageCache().put("isDesignFinish", "false");
		getPageCache().put("isDesignSuccess", "false");
		getPageCache().put("presetCount", "0");

		//进度条开始
		ProgressBar bar = this.getControl("progressbarap");
		bar.start();

		// The page cache is passed into the task and written from it. The grid is not reloaded
		// here.
		ThreadService.execute(() -> {
			boolean isDesignateSuccess = CashFlowPresetFactory.createCashflowPreset()
					.preset(filterContext, coverDesigned, getPageCache());
			getPageCache().put("isDesignFinish", "true");
			getPageCache().put("isDesignSuccess", String.valueOf(isDesignateSuccess));
		}, TaskType.GL_COMMON_ASYNC_TASK);
	}

	//查询列表
	@Override
	protected void doQuery(FilterContext filterContext) {
		QFilter qFilter = filterContext.getqFilter();
		// With no voucher filter there is nothing to sum, so the grid is left as it was.
		if(qFilter == null) {
			logger.error("filterContext.getqFilter() return null!");
			return;
		}
		// getSumAmt also sets the context's types to supplementary items, and later expansions
		// reuse that narrowing.
		BigDecimal amt = getSumAmt(filterContext);
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYKEY);
		// A null sum means no matching rows, so the grid stays empty. Otherwise one root row at
		// level "1" holds the grand total.
		if (amt != null) {
			//先加父节点
			int index = model.createNewEntryRow(ENTRYKEY);
			model.setValue(ITEMNAME, getAllacct(), index);
			model.setValue(AMOUNT, amt, index);
			model.setValue(LEVEL, "1",index);
		}

	}


	@Override
	protected void doUpdateView() {

	}


	/**
	 * 同一现金流量项目的金额合并
	 *
	 * @param amt   金额
	 * @param row   待处理行
	 * @param map   存放结果的map
	 * @param newL  当前节点的层级为父节点层级+1
	 * @param superior   上级节点的名称
	 * @param acctNo  上级节点的科目编号
	 * @param cfNo    上级节点的现金流量项目编号
	 * @param isnotdeal     是否是未处理
	 * @param isdetailact   是否明细科目
	 */
	private void buildSuppRow(final BigDecimal amt, Row row, Map<String, PresetCashFlowDesignateNew> map, String newL,
							  String superior,String acctNo, String cfNo, Boolean isnotdeal,Boolean isdetailact) {
		PresetCashFlowDesignateNew cf;
		// An item id of 0 marks lines with no supplementary item, and all of them go into the
		// single unprocessed group. Example: rows (item 5, 100), (item 5, 50) and (0, 20) give the
		// groups "number_name" = 150 and unprocessed = 20.
		Long cfitemId = row.getLong("cfitem");
		String key;
		if(cfitemId!=0) {
			DynamicObject cfItem = CashFlowItemHelperNew.getCfItem(cfItemMapCache, cfitemId);
			if(cfItem == null){
				// An id with no matching item stops the whole expansion instead of showing a row
				// without a name.
				throw new KDBizException("cfItem is null , maincfitemId: " + cfitemId);
			}
			String cfnumber = cfItem.getString("number");
			String cfname = cfItem.getString("name");
			key = cfnumber+"_"+cfname;
			// The row's own item number replaces the inherited cfNo, so the child's filter is
			// limited to that item.
			cfNo = cfnumber;
			isnotdeal=false;
		}else{
			key =getDefsuppname();
			cfNo = "";
			isnotdeal=true;
		}
		// The first row seen for a key sets every attribute of the group; later rows only add
		// their amounts to it.
		if (map.get(key) == null) {
			cf = new PresetCashFlowDesignateNew();
			map.put(key, cf);
			cf.setAmt(amt);
			cf.setName(key);
			cf.setType(TYPE_CF);
			cf.setSuperior(superior);
			cf.setLevel(newL);
			cf.setAcctNo(acctNo);
			cf.setCfNo(cfNo);
			cf.setIsNotDeal(isnotdeal);
			cf.setIsDetailAct(isdetailact);

		} else {
			cf = map.get(key);
			cf.setAmt(cf.getAmt().add(amt));
		}
	}

	/**
	 * 当前过滤条件下的所有科目
	 *
	 * @param context  过滤条件
	 * @param newL     显示层级，一级科目为1
	 * @param superior   上级节点的名称
	 * @param acctNo  上级科目的编号
	 * @param cfNo   上级现金流量的编号
	 * @param isnotdeal  是否未处理现金流量
	 * @return <科目id, 补充资料>
	 */
	private Map<String, PresetCashFlowDesignateNew> getSubAcct(FilterContext context,String newL, String superior,
												   String acctNo, String cfNo, Boolean isnotdeal){
		 // A LinkedHashMap keeps the order set by sorting on account number, so child rows appear
		 // in account-number order.
		 Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
		DataSet ds = CashFlowSumHelper.getDesignDataSet(context);
		ds = ds.orderBy(new String[]{"number"});
		for(Row row: ds){
			buildAcctRow(row.getBigDecimal(AMOUNT),row,map, newL, superior,acctNo,cfNo,isnotdeal);
		}
		return map;
	}

	/**
	 * 同一科目的金额合并到一起
	 *
	 * @param amt   金额
	 * @param row   待处理行
	 * @param map   存放结果的map
	 * @param newL  当前科目的层级为父节点层级+1
	 * @param superior   上级节点的名称
	 * @param acctNo  上级节点的科目编号
	 * @param cfNo    上级节点的现金流量项目编号
	 * @param isnotdeal     是否是未处理
	 */
	private void buildAcctRow(final BigDecimal amt, Row row, Map<String, PresetCashFlowDesignateNew> map, String newL,
							  String superior,String acctNo, String cfNo, Boolean isnotdeal) {
		PresetCashFlowDesignateNew cf;
		// Groups by account id. Only the first row's entry id is kept in voucherEntryIds, and
		// later rows for the same account only add their amounts.
		String name = row.getString("number") + '_' + row.getString("name");
		String idKey = String.valueOf(row.getLong("account"));
		if(map.get(idKey) == null){
			cf = new PresetCashFlowDesignateNew();
			map.put(idKey, cf);
			cf.setAmt(amt);
			cf.setName(name);
			cf.setType(TYPE_ACC);
			cf.setLevel(newL);
			cf.setSuperior(superior);
			List<Long> entryIds = new ArrayList<>(16);
			entryIds.add(row.getLong("id"));
			cf.setVoucherEntryIds(entryIds);
			cf.setAcctId(row.getLong("account"));
			cf.setAcctLongNumber(row.getString("longnumber"));
			cf.setItemType("3");
			cf.setAcctNo(acctNo);
			cf.setCfNo(cfNo);
			cf.setIsNotDeal(isnotdeal);
		}else {
			cf = map.get(idKey);
			cf.setAmt(cf.getAmt().add(amt));
		}
	}

	//按当前显示层级汇总到上级科目，并设置上级科目的名称和编号
	private  Map<String, PresetCashFlowDesignateNew> setSuperAccount(Map<String, PresetCashFlowDesignateNew> map){
		// Rolls each account group up to its ancestor at the current show level (default 1) and
		// merges groups that share that ancestor. Accounts missing from the account tree, or
		// sitting above the show level, are dropped.
		String str  = this.getPageCache().get(ACC_SHOW_LEVEL);
		int level = str==null? 1 : Integer.parseInt(str);
		Map<Object,TreeNode> accIdMap = getAccountMap();
		Map<String, PresetCashFlowDesignateNew> newMap = new LinkedHashMap<>();
		for(Map.Entry<String, PresetCashFlowDesignateNew>  entry : map.entrySet()){
			Long id = Long.valueOf(entry.getKey());
			TreeNode node = accIdMap.get(id);
			if(node  == null) {
				continue;
			}
			// Example at show level 2: groups for 1001.01.01 (30) and 1001.01.02 (20), both under
			// 1001.01, become one entry "1001.01_name" worth 50.
			node = getNodeByLevel(node,level);
			if(node == null) {
				continue;
			}
			PresetCashFlowDesignateNew value = entry.getValue();
			String name = node.getPropValue("number") + "_" + node.getPropValue("name");
			value.setName(name);
			value.setAcctNo((String) node.getPropValue("number"));
			value.setIsDetailAct(id == node.getId());
			String idKey = String.valueOf(node.getId());
			// The first group mapped to an ancestor becomes the merged entry and keeps its own ids
			// and entry ids. Later groups only add their amounts to it.
			newMap.compute(idKey, (k,v) ->{
				if(v == null) {
					return value;
				}
				v.setAmt(v.getAmt().add(value.getAmt()));
				return v;
			});
		}
		return newMap;
	}

	 /**
	  * Climbs parent links until it reaches the node at the requested level. Returns null when the
	  * starting node is already shallower than that level.
	  */
	 private TreeNode getNodeByLevel(TreeNode node , int level){
		 int nodeLevel = (int) node.getPropValue("level");
		 if(nodeLevel == level){
			 return node;
		 }else if(nodeLevel > level){
			 return getNodeByLevel(node.getParent(),level);
		 } else {
			 return null;
		 }
	 }


	/**
	 * 折叠前选中行的所有的子行
	 * @param model 数据模型
	 * @param curIndex 当前行
	 */
	private void foldCurrentRow(final IDataModel model, int curIndex) {
		// All descendants are removed, not just the direct children. COUNT is then reset so the
		// row reads as collapsed and hides operation item 4.
		List<Integer> rmvIndexes = getRvmRows(model, curIndex);
		int[] ints = rmvIndexes.stream().mapToInt(Integer::intValue).toArray();
		model.deleteEntryRows(ENTRYKEY, ints);
		//重新设置count
		model.setValue(COUNT,0,curIndex);
	}

	private List<Integer> getRvmRows(IDataModel model, int curIndex) {
		// The row's COUNT gives how many direct children to collect, and the recursion adds their
		// descendants as well.
		int count = (int) model.getValue(COUNT, curIndex);
		List<Integer> rmvIndexes = new ArrayList<>();
		setRvmIndexes(curIndex, count, rmvIndexes, model);
		return rmvIndexes;
	}

	/**
	 * Walks the flat grid as a tree: each visited row's COUNT says how many direct child rows
	 * follow it, and each child's own descendants are skipped by advancing past the last row
	 * collected for that child's subtree.
	 * Example: row 0 count 2, row 1 count 1, row 2 count 0, row 3 count 0 gives removals 1, 2, 3.
	 */
	private void setRvmIndexes(int curIndex, int count, List<Integer> rmvIndexes,IDataModel model) {
		for(int i=0;i<count;i++){
			curIndex++;
			rmvIndexes.add(curIndex);
			int cnt = (int) model.getValue(COUNT, curIndex);
			setRvmIndexes(curIndex,cnt,rmvIndexes,model);
			curIndex=rmvIndexes.get(rmvIndexes.size()-1);
		}
	}



	//获取上级节点科目编号
	private String getSupAccountNumber(){
		// Index 0 means the row has no account ancestor below the root, so null is returned.
		// Otherwise the number is the text before the first "_" of the "number_name" label, e.g.
		// "1001_Cash" gives "1001".
		int index = getSupAccountIndex();
		if(index!= 0) {
			String name = ((String) this.getModel().getValue(ITEMNAME, index)).trim();
			return name.split("_")[0];
		}
		return null;
	}

	private int getSupAccountIndex(){
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
		return getSupAccountIndex(curIndex);
	}

	//找到指定行的父级节点科目下标
	private int getSupAccountIndex(int curIndex){
		IDataModel model = this.getModel();
		int curLevel = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		String curType = (String) model.getValue(TYPE, curIndex);
		if(TYPE_ACC.equals(curType)){
			return curIndex;
		}
		// Example: row 1 is an account at level 2 and row 2 a cash flow row at level 3. For row 2
		// the scan skips row 2, meets row 1 with level 2 < 3, and returns 1. Row 0 is never
		// examined.
		for(int i=curIndex;i>0;i--){
			int level =  Integer.parseInt((String) model.getValue(LEVEL, i));
			if(level < curLevel){
				String type = (String) model.getValue(TYPE, i);
				if(type.equals(TYPE_ACC)){
					return i;
				}else if(level==2){ //未处理现金流量层级为2
					return 0;
				}else{
					curLevel--;
				}
			}
		}
		return 0;
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String id = evt.getCallBackId();
		switch (id) {
			// Only Yes opens the item list. Choosing an item then continues in closedCallBack.
			case "designate":
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					openSuppItemF7Page();
				}
				break;
			case "preset":
				// Yes overwrites items already assigned and No keeps them. Any other answer does
				// nothing.
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					preset(true);
				}else if (evt.getResult().equals(MessageBoxResult.No)) {
					preset(false);
				}
				break;
			case "cancelcf":
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// The row index was saved in afterDoOperation before the dialog opened,
					// because the current grid row may differ by the time the answer arrives.
					String curIndex = this.getPageCache().get("curindex");
					if(StringUtils.isNotEmpty(curIndex)){
						boolean hasCancel = cancelSuppOp(getModel(), Integer.parseInt(curIndex));
						if(hasCancel) {
							// After a cancel, the row's item number is reset using 0 as the item
							// id, and the branch is rebuilt so the amounts reflect the change.
							setCfNo(Integer.parseInt(curIndex), 0);
							treeLoad();
							getView().showSuccessNotification(ResManager.loadKDString("“取消”成功。", "CashFlowDesignatePlugin_21", GLApp.instance.formpluginModule()));
						}
					}
				}
				break;
		}
	}


	/**
	 * 指定操作为：用选择的现金流量项目替换已选行的现金流量项目
	 *
	 * @param itemId 用于指定的补充资料项id；
	 * @return true: 成功指定至少一条凭证
	 */
	private boolean designItemOp(long itemId) {
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY); // 当前行
		FilterContext filterContext = getFilterContextFromPageCache();

		// The filter context is narrowed to the row before voucher ids are read, so only that
		// row's vouchers are collected.
		dealSumFilter(filterContext,curIndex);
		Set<Long>  voucherIds= CashFlowSumHelper.getVocherIds(filterContext);
		QFilter fid = new QFilter("id", "in", voucherIds);
		QFilter qfilter = filterContext.getqFilter();
		// The same row limits are added to the voucher query filter at entry level, so only the
		// entries under this account and item are changed.
		dealVoucherFilter(qfilter,curIndex);
		boolean hasDesignate = designateV1Single(fid.and(qfilter),itemId,voucherIds);
		if(hasDesignate) {
			setCfNo(curIndex, itemId);
			this.treeLoad();
		}
		return hasDesignate;
	}


	/**
	 * 按每批999个凭证分批指定
	 */
	private boolean designateV1Single(QFilter qfilter, long itemId,Set<Long>  vids){
		boolean result = false;
		Set<Long> subVids = new HashSet<Long>(999);
		for (Long vid : vids) {
			subVids.add(vid);
			if (subVids.size()>= 999){
				QFilter fidQF = new QFilter("id", "in", subVids);
				fidQF.and(qfilter);
				boolean hasDesignate = designate(fidQF, itemId, subVids, null);
				if(!result) result = hasDesignate;
				subVids.clear();
			}
		}
		// Sends the last partial batch, which is left over whenever the id count is not a multiple
		// of 999.
		if (subVids.size()> 0){
			QFilter fidQF = new QFilter("id", "in", subVids);
			fidQF.and(qfilter);
			boolean hasDesignate = designate(fidQF, itemId, subVids, null);
			if(!result) result = hasDesignate;
		}
		return result;
	}


	/**
	 * 指定
	 *
	 * @param qfilter        凭证过滤条件
	 * @param itemId         现金流量项目id
	 * @return false 表示部分凭证被锁定
	 */
	private boolean designate(QFilter qfilter, Long itemId, Set<Long> voucherIds, Map<Long, Long> entryidItemIdMap) {
		// The helper returns a pair: left false means some vouchers were locked, and right true
		// means audited or posted vouchers were skipped because the related parameter is off. Each
		// case shows its own tip.
		Pair<Boolean, Boolean> designateResult =  CashFlowDesignateHelper.designate(qfilter, itemId,
				voucherIds,entryidItemIdMap, getFilterContextFromPageCache(), cfItemMapCache);
		logger.info("[T_preset]designateV1_resut: left:{} right:{}",designateResult.getLeft(),designateResult.getRight());
		//部分凭证被锁定提示
		if (!(boolean)designateResult.getLeft()) {
			this.getView().showTipNotification(ResManager.loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31", "fi-gl-formplugin"));
		}
		//提示关闭补充资料配置
		if ((boolean)designateResult.getRight()) {
			this.getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_19",
					"fi-gl-formplugin"));
		}
		return (boolean)designateResult.getLeft();
	}

	/**
	 * 刷新树
	 */
	private void treeLoad() {
		IDataModel model = this.getModel();
		int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY); // 当前行
		//添加头节点
		if(curIndex == 0){
			firstLineDeploy(curIndex);
		}else{
			String type = (String)model.getValue(TYPE, curIndex);
			switch (type) {
				//获取当前行的上一科目展开
				case TYPE_ACC:
					//如果当前节点的上级包含补充资料，则对该补充资料的父级科目进行展开
					int cfIndex = getSuperCashFlowExcludeSelf(curIndex,model);
					if(cfIndex != -1){
						int supAccountIndex = getSupAccountIndex(cfIndex);
						if(supAccountIndex ==0){//头节点
							firstLineDeploy(0);
						}else {
							callDeploy(model, supAccountIndex, true);
						}
					}else{
						callDeploy(model, curIndex, true);
					}
					break;
				//获取当前行的上一科目展开
				case TYPE_CF:
					// A cash flow row re-expands its nearest account ancestor, or the root when
					// the ancestor index is 0.
					int supAccountIndex = getSupAccountIndex();
					if(supAccountIndex ==0){//头节点
						firstLineDeploy(0);
					}else {
						callDeploy(model, supAccountIndex, true);
					}
					break;
				default:
					callDeploy(model, curIndex, true);
					break;
			}
		}
	}

	/**
	 * 获取上级的现金流量（不包含当前行）
	 * @param curIndex 当前行下标
	 * @param model 数据模型
	 * @return 上级现金流量行下标，没有则为-1
	 */
	private  int getSuperCashFlowExcludeSelf(int curIndex ,IDataModel model){
		// Scans upward from the row above. Each shallower row counts as an ancestor; the last cash
		// flow row found is kept, and the scan stops after a level-2 row. Example: current row 3
		// at level 4, row 2 an account at level 3, row 1 a cash flow row at level 2 gives 1.
		int level = Integer.parseInt((String) model.getValue(LEVEL, curIndex));
		boolean isSupContainCashFlow=false;
		for(int i=curIndex-1;i>0;i--){
			int lv =  Integer.parseInt((String) model.getValue(LEVEL, i));
			if(lv < level) {
				String t = (String) model.getValue(TYPE, i);
				if (t.equals(TYPE_CF)) {
					curIndex = i;
					isSupContainCashFlow=true;
				}
				if(lv==2){
					break;
				}
			}
		}
		return isSupContainCashFlow?curIndex :-1;
	}

	/**
	 * 生成根节点
	 * @param curIndex 所在行下标
	 */
	private void firstLineDeploy(int curIndex) {
		FilterContext filterContext = getFilterContextFromPageCache();
		dealSumFilter(filterContext, curIndex);
		// Expands the root by cash flow item with firstLine set, which replaces every row below
		// the root.
		deploy(filterContext, true, 2,curIndex,"");
	}

	/**
	 * 生成子节点
	 * @param model 缓存
	 * @param curIndex 所在行下标
	 * @param isByAccount 是否为科目透视
	 */
	private void callDeploy(final IDataModel model, int curIndex, boolean isByAccount) {
		FilterContext filterContext = getFilterContextFromPageCache();
		dealSumFilter(filterContext, curIndex);
		// Every caller passes true, which leads to type 2: grouping by cash flow item. Type 1
		// (grouping by account) is reached only from the account expand operation.
		if(isByAccount) {
			deploy(filterContext, false, 2,curIndex,"");
		}else{
			deploy(filterContext, false, 1,curIndex,"");
		}
	}


	private Set<String> getSubAccNumber(String acctNum){
		// Returns the leaf account numbers under the given number, read from the "fnumber" column.
		// dealSumFilter and dealVoucherFilter use them for non-detail account rows.
		Set<String> result = new HashSet<>();
		DataSet dyn = getDataSetByNumber(acctNum);
		getLeafAccount(dyn,result,"fnumber");
		return result;
	}

	/**
	 * Clears the supplementary items on the row's vouchers. It takes a lock on every voucher
	 * first, updates them in batches of voucher and entry ids, and then recalculates the balances
	 * of the books it changed.
	 */
	private boolean cancelSuppOp(IDataModel model, int curIndex) {
		//查找当前科目与补充资料下所有凭证
		FilterContext filterContext = getFilterContextFromPageCache();
		dealSumFilter(filterContext,curIndex);
		Set<Long>  voucherIds = CashFlowSumHelper.getVocherIds(filterContext);
		QFilter fid = new QFilter("id", "in", voucherIds);
		QFilter qfilter = filterContext.getqFilter();
		dealVoucherFilter(qfilter, curIndex);
		// Limits the voucher query to the row's accounts and item, and to the ids already
		// collected.
		qfilter.and(fid);
		Set<String> bookIds = new HashSet<>(10);
		Set<Long> vouIds = new HashSet<>(16);
		List<Object[]> paramList = new ArrayList<>(16);
		List<Object[]> vchParams = new ArrayList<>(16);
		List<Object[]> entryParams = new ArrayList<>(16);

		Map<Long, List<Long>> dataMap = new HashMap<>(16);

		checkParam(qfilter);

		boolean hasAuditVchs=false;
		boolean hasCancel = false;
		// The org and book type feed the per-voucher check of whether its cash flow may still be
		// changed.
		long orgId = getFilterValue("org.id");
		long bookTypeId = getFilterValue("booktype.id");

		String opertion = "cancelSuppOp";
		Set<Long> lockIds = MutexRequireHelper.batchRequire("gl_voucher", voucherIds, opertion);
		// Locking is all or nothing: if any voucher is already locked, the locks just taken are
		// released and nothing is changed.
		if(voucherIds.size() != lockIds.size()){
			MutexRequireHelper.batchRelease("gl_voucher",lockIds,opertion);
			this.getView().showTipNotification(ResManager.loadKDString("部分凭证被锁定，请稍后再试。", "MainDesignateEdit_31",
					"fi-gl-formplugin"));
			return false;
		}
		try (DataSet ds = VoucherQueryUtils.queryDataSet("id, period,billstatus, entries.id", qfilter.toArray(), null, -1)) {
			List<Long> entryIds = new ArrayList<>(10);
			long voucherId = 0L;
			for (Row r : ds) {
				// Vouchers whose period or status forbids changes are skipped and trigger the
				// audited-voucher tip afterwards.
				if(!GLUtil.isCurrentVoucherAllowModifyCF(orgId,bookTypeId,r.getLong("period"),r.getString("billstatus"))){
					hasAuditVchs = true;
					continue;
				}
				// Entry ids are collected into the list of the current voucher id, and a new list
				// starts whenever the id changes. The flush check runs only at this boundary, so
				// one voucher's entries are never split across batches.
				if(voucherId != 0L && r.getLong("id") != voucherId){
					entryIds = new ArrayList<>(10);
					if(dataMap.size() > DEFAULT_VOUCHERBATCH_SIZE){
						CashFlowItemHelperNew.batchCalVoucherStatus(dataMap,"2",bookIds,paramList,vchParams,entryParams,vouIds);
						dataMap.clear();
						hasCancel=true;
					}
				}
				voucherId=r.getLong("id");
				dataMap.put(voucherId,entryIds);
				// A row with entry id 0 adds no entry, but its voucher stays in the map.
				if(r.getLong("entries.id")!=0){
					entryIds.add(r.getLong("entries.id"));
				}

			}
			if(dataMap.size()>0){
				CashFlowItemHelperNew.batchCalVoucherStatus(dataMap,"2",bookIds,paramList,vchParams,entryParams,vouIds);
				hasCancel=true;
			}
			// The collected parameters are saved once, after every batch has been processed.
			CashFlowItemHelperNew.saveData(paramList, vchParams, entryParams, vouIds);
		}finally {
			// Locks are released and balances recalculated even if the query or the save throws.
			// Balances are recalculated only for books that a batch touched.
			MutexRequireHelper.batchRelease("gl_voucher",lockIds,opertion);
			if(!bookIds.isEmpty()){
				CashFlowItemHelperNew.calBal(bookIds);
			}
		}

		if(hasAuditVchs) {
			this.getView().showTipNotification(ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_19",
					"fi-gl-formplugin"));
		}

		return hasCancel;
	}

	/**
	 *  展示子节点
	 * @param context 过滤条件
	 * @param firstLine 是否在首行下展开
	 * @param type 1：展开科目  2：展开补充条目
	 * @param curIndex 当前行下标
	 * @param superior 上级节点名称
	 */
	private void deploy(final FilterContext  context, boolean firstLine,int type,int curIndex,String superior){
		// The current row's level, numbers and flags are passed to the children, so every child's
		// subtree stays inside its parent's limits. Children sit one level deeper.
		String level = (String) this.getModel().getValue(LEVEL, curIndex);
		String acctNo = (String) this.getModel().getValue(ACCTNO, curIndex);
		String cfNo = (String) this.getModel().getValue(CFNO, curIndex);
		Boolean isnotdeal = (Boolean) this.getModel().getValue(ISNDEAL, curIndex);
		Boolean isdetailact = (Boolean) this.getModel().getValue(ISDETAILACT, curIndex);
		int newLevel = Integer.parseInt(level)+1;
		String newL = String.valueOf(newLevel);
		if(type == 1){
			// Type 1 groups by leaf account and then rolls the groups up to the cached show level.
			// Type 2 groups by supplementary item.
			this.map =  getSubAcct(context,newL,superior,acctNo,cfNo,isnotdeal);
			map = setSuperAccount(map);
		}else if(type == 2) {
			this.map = getAppendixItem(context,newL,superior,acctNo,cfNo,isnotdeal,isdetailact);
		}
		// An empty result leaves the grid and the row's COUNT unchanged, so the existing children
		// stay on screen.
		if(map!=null && map.size() > 0) {
			IDataModel model = this.getModel();
			model.getDataEntity(true);
			DynamicObjectCollection col = model.getEntryEntity(ENTRYKEY);
			// One new global id per child is stored in the voucherid column of that child.
			long[] infoKey = batchGenGlobalIds(map.size());
			int keyIndex= 0;
			if(firstLine){
				int size =col.size();
				// Under the root, every row except row 0 is removed from the bottom up, and the
				// new children are added at the end.
				for(int i= size-1 ; i>0; i-- ){
					col.remove(i);
				}
				for(PresetCashFlowDesignateNew cf: map.values()){
					DynamicObject obj = col.addNew();
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME,tabs+cf.getName());
					obj.set(AMOUNT,cf.getAmt());
					obj.set(TYPE,cf.getType());
					obj.set(LEVEL,cf.getLevel());
					obj.set(VOUCHERIDS,Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR,cf.getSuperior());
					obj.set(ACCTNO,cf.getAcctNo());
					obj.set(CFNO,cf.getCfNo());
					obj.set(ISNDEAL,cf.getIsNotDeal());
					obj.set(ISDETAILACT,cf.getIsDetailAct());
					keyIndex++;
				}
			}else{
				// The old subtree is removed, and the new children are inserted right after the
				// current row in map order.
				List<Integer> rvmRows = getRvmRows(model, curIndex);
				rvmRows.sort(Comparator.reverseOrder()); //降序，后面的先移除，防止影响集合
				for(int rvmRow : rvmRows){
					 col.remove(rvmRow);
				}
				int index = curIndex;
				for(PresetCashFlowDesignateNew cf: map.values()){
					DynamicObject obj = new DynamicObject((DynamicObjectType)model.getDataEntityType().getAllEntities().get("entry"));  //定义一个新行
					index++;
					col.add(index,obj);
					String tabs = getTabs(cf.getLevel());
					obj.set(ITEMNAME,tabs+cf.getName());
					obj.set(AMOUNT,cf.getAmt());
					obj.set(TYPE,cf.getType());
					obj.set(LEVEL,cf.getLevel());
					obj.set(VOUCHERIDS,Long.toString(infoKey[keyIndex]));
					obj.set(SUPERIOR,cf.getSuperior());
					obj.set(ACCTNO,cf.getAcctNo());
					obj.set(CFNO,cf.getCfNo());
					obj.set(ISNDEAL,cf.getIsNotDeal());
					obj.set(ISDETAILACT,cf.getIsDetailAct());
					keyIndex++;
				}
			}
			// COUNT records the new number of direct children, which folding and later
			// re-expansion rely on.
			model.setValue(COUNT,map.size(),curIndex);
			this.getView().updateView(ENTRYKEY);
		}

	}

	private String getTabs(String level) {
		// No prefix is added to names, so the level column is the only record of depth.
		return "";
	}

	//按现金流量项目透视当前行
	private Map<String, PresetCashFlowDesignateNew> getAppendixItem(FilterContext context, String newL, String superior,
																	String acctNo, String cfNo, Boolean isnotdeal,Boolean isdetailact){
		Map<String, PresetCashFlowDesignateNew> map = new LinkedHashMap<>();
		DataSet ds = CashFlowSumHelper.getDesignDataSet(context);
		try {
			// The dataset is closed in the finally block whether or not it has rows.
			if(ds.hasNext()) {
				for (Row row : ds) {
					BigDecimal amt = row.getBigDecimal(AMOUNT);
					buildSuppRow(amt, row, map, newL, superior, acctNo, cfNo, isnotdeal, isdetailact);
				}
			}
		}finally {
			if(ds!= null) {
				ds.close();
			}
		}
		return map;
	}

	private BigDecimal getSumAmt(FilterContext filterContext){
		// Forces the type filter to supplementary items and totals the amount column. Returns null
		// rather than zero when there are no rows, e.g. amounts 100 and -40 give 60.
		filterContext.setTypes(new String[]{CashStatusType.SUPPITEM.getValue()});
		DataSet dataset = CashFlowSumHelper.getDesignDataSet(filterContext);
		try {
			if (dataset.hasNext()) {
				BigDecimal sumAmt = new BigDecimal("0");
				long time = System.currentTimeMillis();
				for (Row row : dataset) {
					sumAmt = sumAmt.add(row.getBigDecimal(AMOUNT));
				}
				logger.info("for each cost : " + (System.currentTimeMillis() - time) + " ms");
				return sumAmt;
			}
			return null;
		}finally {
			if(dataset!=null) {
				dataset.close();
			}
		}

	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String id = evt.getActionId();
		switch (id) {
			case SUPPCALLBACK:
				ListSelectedRowCollection col = (ListSelectedRowCollection) evt.getReturnData();
				// The chosen item is the primary key of the first returned row. An empty or null
				// selection does nothing.
				if (col != null && col.size() > 0) {
					long itemId = Long.parseLong(col.get(0).getPrimaryKeyValue().toString());
					boolean result = designItemOp(itemId);
					if(result) {
						this.getView().showSuccessNotification(ResManager.loadKDString("“指定”成功。", "CashFlowDesignatePlugin_20", GLApp.instance.formpluginModule()));
					}

				}
				break;

		}
	}

	//打开补充资料项目选择列表
	private void openSuppItemF7Page() {
		ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
		CloseCallBack callBack = new CloseCallBack(this, SUPPCALLBACK);
		bsp.setCloseCallBack(callBack);
		FilterContext filterContext = getFilterContextFromPageCache();
		// Limits the list to base data visible to the filter's org, items whose type equals "3",
		// leaves not flagged isprefit, and enabled items.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
		QFilter ftype = new QFilter("type", "=", "3");
		QFilter fisleaf = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE));
		QFilter enableFilter = new QFilter("enable", "=", "1");
		List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
		qFilters.add(ftype);
		qFilters.add(fisleaf);
		qFilters.add(enableFilter);
		qFilters.add(orgFilter);
		getView().showForm(bsp);
	}

	//------------
	//以下为查找相关凭证逻辑
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName= evt.getFieldName();
		// Clicking an item name opens the vouchers behind that row. The root row has no type, so
		// nothing opens for it.
		if(fieldName.equals(ITEMNAME)){
			int  index = evt.getRowIndex(); // 当前行
			FilterContext filterContext = getFilterContextFromPageCache();
			dealSumFilter(filterContext,index);
			Set<Long>  voucherIds= CashFlowSumHelper.getVocherIds(filterContext);
			String type = (String) this.getModel().getValue(TYPE, index);
			if(TYPE_ACC.equals(type)){
				QFilter fid = new QFilter("id", "in", voucherIds);
				hyperVoucher(fid);
			}else if(TYPE_CF.equals(type)){
				String itemName = (String) this.getModel().getValue(ITEMNAME, index);
				// The item number is the text before the first "_" of the label. The unprocessed
				// row is opened with an empty number.
				String num = itemName.split("_")[0];
				if(getDefsuppname().equals(itemName)){
					hyperCashFlowList("",voucherIds,"supp");
				}else {
					hyperCashFlowList(num, voucherIds, "supp");
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate eo = (FormOperate) args.getSource();
		String key = eo.getOperateKey();
		IDataModel model = this.getModel();
		int curIndex = this.getModel().getEntryCurrentRowIndex(ENTRYKEY); // 当前行

		switch (key) {
			// Expanding the root by account shows level-1 accounts. Any other row shows accounts
			// one level below its own account, or below the nearest account ancestor for a level-2
			// cash flow row.
			case EXPANDBYACCT:
				boolean firstLine = true;
				if (curIndex == 0) {
					this.getPageCache().put(ACC_SHOW_LEVEL, "1");
				} else {
					String itemName = ((String) model.getValue(ITEMNAME, curIndex)).trim();
					String acctNum = itemName.split("_")[0];
					String itemType = ((String) model.getValue(TYPE, curIndex)).trim();
					String supAcctNum;
					if(TYPE_ACC.equals(itemType)){
						supAcctNum = acctNum;
					}else{
						int level = Integer.parseInt((String)model.getValue(LEVEL,curIndex));
						// Cash flow rows deeper than level 2 cannot be expanded by account.
						if(level > 2){
							return;
						}
						supAcctNum = this.getSupAccountNumber();
					}
					DataSet ds = this.getDataSetByNumber(supAcctNum);
					int level = 1;
					// Show level is the account's flevel plus 1. Example: an account at flevel 1
					// gives show level 2. If no account row comes back, the level stays 1.
					for (Row d : ds) {
						level = d.getInteger("flevel") + 1;
					}
					this.getPageCache().put(ACC_SHOW_LEVEL,String.valueOf(level));
					firstLine=false;
				}
				FilterContext filterContext = getFilterContextFromPageCache();
				dealSumFilter(filterContext, curIndex);
				deploy(filterContext, firstLine, 1, curIndex, "");
				break;
			case CANCELAPPENDIXITEM:
				AccountBookInfo book = getFilterContextFromPageCache().getBook();
				// A disabled book blocks cancel, and a closed period in range blocks it as well.
				if ("0".equals(book.getEnable())) {
					this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
					return;
				}
				FilterContext context2 = getFilterContextFromPageCache();
				dealSumFilter(context2, curIndex);
				if (checkModifyHisCf()) {
					getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8",
							"fi-gl-formplugin"), 2000);
					return;
				}
				// The row index is saved because the cancel itself runs later, in confirmCallBack.
				this.getPageCache().put("curindex", curIndex + "");
				this.showConfirmTip("cancelcf",
						ResManager.loadKDString("此操作将会取消已选行的补充资料项目，是否继续？", "CashFlowDesignatePlugin_22", "fi-gl-formplugin"),
						ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_18", "fi-gl-formplugin"));
				break;
			case EXPANDBYAPPENDIXITEM:
				int cfIndex = getSuperCashFlowExcludeSelf(curIndex,model);
				// 如果当前行的上一层级是现金流量了，就不再展开子条目了
				if(cfIndex !=-1){
					return;
				}
				if (curIndex == 0) {
					this.firstLineDeploy(curIndex);
				} else {
					this.callDeploy(model, curIndex, true);
				}
				break;
			case DESIGNITEM:
				AccountBookInfo book3 = getFilterContextFromPageCache().getBook();
				// Designation needs an enabled book, a valid period and no closed period in range.
				// It then goes through the confirm dialog, the item list and closedCallBack.
				if ("0".equals(book3.getEnable())) {
					this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作。", "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
					return;
				}
				FilterContext context = getFilterContextFromPageCache();
				dealSumFilter(context, curIndex);
				// 校验下会计期间
				String checkMsg = this.checkPeriod(book3);
				if (checkMsg != null) {
					this.getView().showTipNotification(checkMsg, 2000);
					return;
				}
				if (this.checkModifyHisCf()) {
					getView().showTipNotification(ResManager.loadKDString("所选期间包含已结账期间凭证，如需修改现金流量，请打开“修改结账期间现金流量”参数。", "MainDesignateEdit_8",
							"fi-gl-formplugin"), 2000);
					return;
				}
				this.showConfirmTip("designate",
						ResManager.loadKDString("此操作将会用选择的补充资料项目替换已选行的补充资料项目，是否继续？", "CashFlowDesignatePlugin_13", "fi-gl-formplugin"),
						ResManager.loadKDString("已关闭“修改已审核凭证现金流量”参数。不可修改已审核和已过账凭证的补充资料。", "CashFlowDesignatePlugin_18", "fi-gl-formplugin"));
				break;
			case FOLD:
				if (curIndex == 0) {
					int count = model.getEntryRowCount(ENTRYKEY);
					// Rows are deleted from the bottom so that indexes still to be deleted do not
					// shift. The root's COUNT is then reset.
					for (int i = count - 1; i > 0; i--) {
						model.deleteEntryRow(ENTRYKEY, i);
					}
					model.setValue(COUNT, 0, 0);
				}else {
					foldCurrentRow(model, curIndex);
				}
				break;
			case "exportexcel":
				// Only the name and amount columns are exported.
				List<String> columnNames = new ArrayList<>(2);
				columnNames.add("accountname");
				columnNames.add("amount");
				this.exportEntry(columnNames);
				break;
			default:
				break;
		}
	}

	/**
	 * Writes the grid rows for the given columns to a file and starts a download. Values follow
	 * the field order of the entry type, the same order that prepareCaptions uses, so values line
	 * up with headers. Always returns null.
	 */
	public OperationResult  exportEntry(List<String> columnNames) {
		IDataModel model = this.getModel();
		int entryRowCount = this.getModel().getEntryRowCount(ENTRYKEY);
		if (entryRowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有需要导出的数据。", "CashFlowDesignatePlugin_15", "fi-gl-formplugin"), 2000);
			return null;
		}
		DynamicObjectCollection dynColl = model.getEntryEntity(ENTRYKEY);
		EntityType entryType = (EntityType) dynColl.getDynamicObjectType();
		List<KeyValue> captions = this.prepareCaptions(entryType, columnNames);
		ListExporter exporter = new ListExporter(ENTRYKEY, captions);

		int i = 1;
		List<Object> rowdata = new ArrayList<>();
		for (DynamicObject row : dynColl) {
			for (IDataEntityProperty prop : entryType.getFields().values()) {
				if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
					continue;
				}

				Object val = row.get(prop);

				if (!kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
					if (prop instanceof FlexProp) {
						List<Map<String, Object>> flexValues = (List<Map<String, Object>>) FlexValueFormatUtils.getListDisplayValue(row, (FlexProp) prop, ((FlexProp) prop).getBasePropertyKey());
						List<String> displayValues = new ArrayList<>();
						for (Map<String, Object> item : flexValues) {
							String alias = (String) item.get("alias");
							if (kd.bos.dataentity.utils.StringUtils.isNotBlank(alias)) {
								displayValues.add(alias);
							}
						}
						val = String.join("; ", displayValues);
					} else if (prop instanceof DecimalProp) {
						NumberPrecision number;
						if (prop instanceof AmountProp) {
							// An amount value can arrive as an array, in which case its first
							// element is the number that gets formatted.
							if (val.getClass().isArray() && ((Object[]) val).length >= 2) {
								val = ((Object[]) val)[0];
							}
							// Amounts use the precision and sign of the form's currency field.
							// Other decimals use their own scale.
							DynamicObject currency = (DynamicObject) model.getValue(KEY_CURRENCY);
							number = new NumberPrecision(currency.getInt("amtprecision"), currency.getString("sign"), false,
									new BigDecimal(val.toString()));
							val = number;
						} else {
							number = new NumberPrecision(((DecimalProp) prop).getScale(), null, false,
									new BigDecimal(val.toString()));
							val = number.toString();
						}
						// Commas are removed before parsing because formatted values may contain
						// group separators. A zero becomes blank when the field hides zeros.
						if (!((DecimalProp) prop).isZeroShow() && BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0) {
							val = null;
						}
					}
				}
				rowdata.add(val);
			}
			exporter.writeLine(rowdata,i++);
			rowdata.clear();
		}
		//导出文件名拼接当前的月、日
		LocalDate now = LocalDate.now();
		// The file name ends with the current month and day.
		String url = exporter.flush(model.getDataEntityType(), ResManager.loadKDString("导出补充资料指定分录数据_%1$s%2$s","CashFlowDesignatePlugin_16",
			"fi-gl-formplugin",now.getMonthValue(),now.getDayOfMonth()));
		this.getView().download(UrlService.getAttachmentFullUrl(url));
		return null;
	}

	private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {
		List<KeyValue> captions = new ArrayList<>(columnNames.size());
		for (IDataEntityProperty prop : entryType.getFields().values()) {
			if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
				continue;
			}
			// Amount columns get a caption with extra display settings and right alignment. Other
			// columns get a plain caption.
			if (prop instanceof AmountProp) {
				captions.add(new KeyValue(prop.getName(), prop.getDisplayName().toString(), new Object[]{1, 100, "right"}));
			} else {
				captions.add(new KeyValue(prop.getName(), new KeyValue(prop.getDisplayName().toString(), new ArrayList())));
			}
		}
		return captions;
	}

	private void setCfNo(int curIndex, long cfId) {
		IDataModel model = this.getModel();
		String itemType = ((String) model.getValue(TYPE, curIndex)).trim();
		// An account row with no cash flow ancestor keeps an empty item number, because its
		// subtree is not limited to any item.
		if(TYPE_ACC.equals(itemType) && getSuperCashFlowExcludeSelf(curIndex,model) == -1){
			return;
		}
		DynamicObject cfItem = BusinessDataServiceHelper.loadSingleFromCache(cfId, "gl_cashflowitem");
		String cfNo ="";
		boolean isNotDeal = true;
		// When an item is found, the row takes its number and loses the unprocessed flag. When
		// none is found, the number is empty and the row is marked unprocessed.
		if(cfItem!=null) {
			cfNo = cfItem.getString("number");
			isNotDeal = false;
		}
		model.setValue(CFNO, cfNo, curIndex);
		model.setValue(ISNDEAL, isNotDeal, curIndex);
	}

	//处理需要凭证的过滤条件
	private void dealSumFilter(final FilterContext filterContext, int curIndex){
		String acctNo = (String) this.getModel().getValue(ACCTNO, curIndex);
		String cfNo = (String) this.getModel().getValue(CFNO, curIndex);
		Boolean isnotdeal = (Boolean) this.getModel().getValue(ISNDEAL, curIndex);
		Boolean isdetailact = (Boolean) this.getModel().getValue(ISDETAILACT, curIndex);
		filterContext.setTypes(new String[]{CashStatusType.SUPPITEM.getValue()});
		if(StringUtils.isNotEmpty(acctNo)) {
			Set<String>actNumbers = new HashSet<>();
			// A detail account filters on itself. Otherwise the filter uses every leaf account
			// under the number.
			if (isdetailact) {
				actNumbers.add(acctNo);
			} else {
				actNumbers.addAll(getSubAccNumber(acctNo));
			}
			filterContext.setActNumbers(actNumbers);
		}
		if(StringUtils.isNotEmpty(cfNo)) {
			Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(cfNo);
			// An item number that maps to no ids stops the operation rather than dropping the item
			// condition and widening the result.
			if(cfItemIdSet.size()==0){
				throw new KDBizException("cfItemIds is empty, maincfnumber: " + cfNo);
			}
			filterContext.setCfItemIds(cfItemIdSet);
		}
		filterContext.setIsnotdeal(isnotdeal);
	}

	/**
	 * Adds the same row limits to a voucher query at entry level. An unprocessed row also requires
	 * entries whose supplementary item is 0.
	 */
	private void dealVoucherFilter(final QFilter qFilter, int curIndex){
		String acctNo = (String) this.getModel().getValue(ACCTNO, curIndex);
		String cfNo = (String) this.getModel().getValue(CFNO, curIndex);
		Boolean isnotdeal = (Boolean) this.getModel().getValue(ISNDEAL, curIndex);
		Boolean isdetailact = (Boolean) this.getModel().getValue(ISDETAILACT, curIndex);
		if(StringUtils.isNotEmpty(acctNo)) {
			if (isdetailact) {
				qFilter.and(new QFilter("entries.account.number", "=", acctNo));
			} else {
				qFilter.and(new QFilter("entries.account.number", "in", getSubAccNumber(acctNo)));
			}
		}
		if(StringUtils.isNotEmpty(cfNo)) {
			qFilter.and(new QFilter("entries.suppcfitem.number", "=", cfNo));
		}
		if(isnotdeal){
			qFilter.and(new QFilter("entries.suppcfitem", "=", 0L));
		}
	}
}
