/*
 * Drives the cash flow item (gl_cashflowitem) tree list and its version-list form
 * (gl_cashflowitem_vslist): it picks a working organization, limits the tree and list to it, and
 * guards toolbar actions. Shared state lives in the page cache. filterContainerInit writes "org",
 * and getContainer, search clicks, node refreshes and operations read it back, while
 * "firstsetting", "isInitOrg", "customfilter" and "resetfilter" control what happens on later
 * passes. The "versionlist" action opens the version list with the org and the selected numbers as
 * custom params, and filterContainerInit and setFilter on that page read them to preset filters. A
 * custom list data provider fills an extra help column from each item's assist entries.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.util.CashflowItemUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 现金流量项目列表界面
 */
public class CashFlowTreeList extends AbstractTreeListPlugin {
	
	/**
	 * Key of the bill list control. The click listener, refreshes, row selection and isVslist all
	 * look it up by this key.
	 */
	private static final String BILLLISTAP = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		// Tree nodes are queried ordered by item number.
		getTreeListView().getTreeModel().getQueryParas().put("order", "number");// 设置树形显示排序
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]  {BILLLISTAP});
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		// With no common filter columns, the method returns here, so no org is chosen and the
		// number fast filter gets no default either.
		List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns();
		if (list == null || list.isEmpty()) {
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The org comes first from the "imicdimension_bos_org" param. Only when that is blank and
		// "firstsetting" is not yet cached does the "versionlistorg" param from the versionlist
		// action apply, so it is used on the first init only.
		String imicOrgId = (String) customParams.get("imicdimension_bos_org");
		if(StringUtils.isBlank(imicOrgId)){
			if(customParams.get("versionlistorg") != null && getPageCache().get("firstsetting")==null){
				imicOrgId = (String) customParams.get("versionlistorg");
			}
		}
		if (StringUtils.isNotBlank(imicOrgId)) {
			long orgId = Long.parseLong(imicOrgId);
			CommonFilterColumn orgFiltColumn = (CommonFilterColumn) e.getFilterColumn("useorg.id");
			orgFiltColumn.setDefaultValue(imicOrgId);
			BDUtil.loadMissId(orgFiltColumn.getComboItems(), imicOrgId);
			
			// Apart from this method, nothing in this class sets "isInitOrg". After it becomes
			// "false", the cached custom filter is synced at most once per page cache.
			String isInitOrg = getPageCache().get("isInitOrg");
			//第一次进入或者上次进入的是最常用的核算组织，则需要将该组织赋值给自定义的组织过滤值
			//否则若切换组织跳转过来，需要以跳转过来的组织作为全局过滤的组织，而不能以页面缓存的自定义组织过滤来处理
			if(StringUtils.isEmpty(isInitOrg) || isInitOrg.equals("true")) {
				this.dealCacheOrgCustomFilter(orgFiltColumn, orgId);
				this.getPageCache().put("isInitOrg", "false");
			}
			
			getPageCache().put("org", String.valueOf(orgId));
			// The tree model's filter list is edited in place. It is cleared first so the previous
			// org's createorg condition is dropped, and then only items created by this org are
			// shown.
			List<QFilter> tfilter = this.getTreeModel().getTreeFilter();
			tfilter.clear();
			tfilter.add(new QFilter("createorg", "=", orgId));
			this.getTreeListView().refreshTreeView();
			// Marks that the initial org was applied, so a later init ignores "versionlistorg".
			getPageCache().put("firstsetting", "1");
		} else if (getPageCache().get("org") == null) {
			if(list.get(0).getDefaultValues().isEmpty()) {
				return;
			}
			String orgId = (String)list.get(0).getDefaultValues().get(0);
			
			CommonFilterColumn filterColumn = (CommonFilterColumn) e.getFilterColumn("useorg.id");
			long defaultOrgId = AccSysUtil.getDefaultOrgId(((ListView) this.getView()).getBillFormId(), true, PermissonType.VIEW);
			if(AccSysUtil.getAllOrgIdByComboItems(filterColumn.getComboItems()).contains(defaultOrgId)) {
				orgId = String.valueOf(defaultOrgId);
			}
		
			if(!StringUtils.isEmpty(orgId)) {
				filterColumn.setDefaultValue(orgId);
				this.dealCacheOrgCustomFilter(filterColumn, Long.parseLong(orgId));
				getPageCache().put("org", orgId);
				List<QFilter> tfilter = this.getTreeModel().getTreeFilter();
				tfilter.clear();
				tfilter.add(new QFilter("createorg", "=", Long.parseLong(orgId)));
				this.getTreeListView().refreshTreeView();
			}
		}
		// Presets the number fast filter from the comma-separated "versionlistfilters" param.
		// Example: "1001,1002" gives defaults "1001" and "1002".
		List<FilterColumn> fastFilterColumns = e.getFilterContainerInitEvent().getFastFilterColumns();
		Optional<FilterColumn> numberFastFilter = fastFilterColumns.stream().filter(x -> "number".equals(x.getFieldName())).findFirst();
		String numberFilterValues = (String) getView().getFormShowParameter().getCustomParams().getOrDefault("versionlistfilters", "");
		if (numberFastFilter.isPresent() && StringUtils.isNotEmpty(numberFilterValues)) {
			String[] rawnumbers = numberFilterValues.split(",");

			numberFastFilter.get().setDefaultValues((Object[]) rawnumbers);
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Caches the clicked row's parent id under the row id. A parent of "0" marks a top-level
		// item and is not cached.
		if (evt.getCurrentListSelectedRow() != null) {
			String selectL = String.valueOf(evt.getCurrentListSelectedRow());
			QFilter[] qf = { new QFilter("id", "=", Long.valueOf(selectL)) };
			DynamicObjectCollection doc = QueryServiceHelper.query("kd.fi.gl.formplugin.CashFlowTreeList.listRowClick", "gl_cashflowitem", "parent",
					qf, null);
			if (!doc.isEmpty() && !doc.get(0).getString("parent").equals("0")) {
				this.getPageCache().put(selectL, doc.get(0).getString("parent"));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The versioned button is shown only while cash flow item versioning is enabled.
		getView().setVisible(CashflowItemVersionUtil.isEnableVersion(), "versioned");
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection rows = listView.getSelectedRows();
		switch (key) {
		case "tblrefresh":
			// 解决刷新后树被还原成第一层级问题及刷新列表
			Object curNode = this.getTreeModel().getCurrentNodeId();
			this.getTreeListView().focusRootNode();
			this.getTreeModel().setCurrentNodeId(curNode);
			listView.refresh();
			break;
	
		case "versioned":
			// getContainer falls back to the cached org when the filter has no selection.
			Map<String, Object> listFilterMap = getContainer();
			if (listFilterMap.get("useorg") == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CashFlowTreeList_0", "fi-gl-formplugin", new Object[0]));
				return;
			}
			// A result of 0 means the user lacks the versioning permission for this item entity in
			// the chosen org.
			int hasPermit = PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), Long.valueOf(Long.parseLong(String.valueOf(listFilterMap.get("useorg")))), "10", "gl", "gl_cashflowitem", "2COU0QWT4BJ3");
			if (hasPermit == 0) {
			      getView().showErrorNotification(ResManager.loadKDString("无“现金流量项目”的“版本化”权限，请联系管理员。", "CashFlowTreeList_5", "fi-bd-formplugin", new Object[0]));
			      return;
			} 
			// The checks run in order: org, permission, then exactly one selected row.
			if (rows.isEmpty()) {// 判断是否未选中
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CashFlowTreeList_2", "fi-bd-formplugin", new Object[0]));
				return;
		    }
			
		    if (rows.size() > 1) {// 判断是否选中多行
		        getView().showTipNotification(ResManager.loadKDString("暂不支持同时对多个“现金流量项目”执行“版本化”操作。", "CashFlowTreeList_3", "fi-bd-formplugin", new Object[0]));
		    	return;
		    }	
		    if (rows.size() == 1) {
				// Reloads the row by primary key to confirm it still exists and to read its type.
				// Only items whose type is "1" may be versioned.
				DynamicObject[] dyos = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
						EntityMetadataCache.getDataEntityType("gl_cashflowitem"));

				if (dyos.length == 0) {
					getView().showErrorNotification(
							ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "CashFlowTreeList_4", "fi-bd-formplugin", new Object[0]));
					return;
				}
				if (!"1".equalsIgnoreCase(dyos[0].getString("type"))) {
					getView().showErrorNotification(
							ResManager.loadKDString("非“主表项目”不支持“版本化”操作。", "CashFlowTreeList_6",
                                    "fi-bd-formplugin", new Object[0]));
					return;
				}

		        // Opens the item modally in edit mode. The "isPersonalizeData" callback id is
		        // handled in closedCallBack, which refreshes the list and clears the selection.
		        BaseShowParameter par = new BaseShowParameter();
		        par.setFormId("gl_cashflowitem");
		        par.setPkId(rows.getPrimaryKeyValues()[0]);
		        par.setStatus(OperationStatus.EDIT);
		        par.getOpenStyle().setShowType(ShowType.Modal);
		        par.setCustomParam("isPersonalizeData", Boolean.valueOf(true));
		        CloseCallBack callBack = new CloseCallBack(this, "isPersonalizeData");
		        par.setCloseCallBack(callBack);
		        this.getView().showForm(par);   
		    } 
		    break;
		case "versionlist":
			if (rows.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "AccountTreeList_1", "fi-bd-formplugin", new Object[0]));
				return;
			} 
			// Numbers of all selected rows are joined by commas. Example: rows 1001 and 1002 give
			// "1001,1002". The new tab receives this string with the org as "versionlistfilters"
			// and "versionlistorg".
			if (rows.size() >= 1) {
				Map<String, Object> listFilterMap0 = this.getContainer();
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setBillFormId("gl_cashflowitem_vslist");
				List<Object> numbers = new ArrayList<>();
				for (ListSelectedRow row : rows) {
					numbers.add(row.getNumber());
				}
				String numStr = StringUtils.join(numbers.toArray(), ",");
				showParameter.setCustomParam("versionlistorg", listFilterMap0.get("useorg"));
				showParameter.setCustomParam("versionlistfilters", numStr);
				this.getView().showForm(showParameter);
			}
			break;
		default:
			break;
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
        Map<String, Object> container = this.getContainer();
        Object useorgId = container.get("useorg");
		// A new item needs an org, because beforeDoOperation passes it to operations as useorg and
		// createOrg.
		if("tblnew".equalsIgnoreCase(itemKey)) {
			if(useorgId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CashFlowTreeList_0", "fi-gl-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
		}
		else if ("tbl_clearcache".equals(itemKey)) {
			// Clear cache is blocked only when all three hold: some item with control strategy "6"
			// has a start date other than the version begin date, the entity uses the new model,
			// and the force-clear parameter is off.
			boolean existsCuShareVersionedItem = QueryServiceHelper.exists("gl_cashflowitem",
					QFilterBuilder.create("ctrlstrategy", "=", "6")
							.add("startdate", "!=", CashflowItemVersionUtil.getBeginDate()).toArray(new QFilter[0]));

			boolean newModel = CashflowItemVersionUtil.isNewModel("gl_cashflowitem");

			boolean enableForceClearCache = GLBillParamEnum.CASHFLOW_ITEM_FORCE_CLEAR_CACHE_ENABLE.getBooleanValue();

			if (existsCuShareVersionedItem && newModel && !enableForceClearCache) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("暂不支持“清除缓存”操作。", "CashFlowTreeList_1",
						"fi-gl-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Returns a map with the single key "useorg". The filter's current "useorg.id" selection wins,
	 * else the cached "org" string is used. The value is null when neither is set.
	 */
	private Map<String, Object> getContainer() {
		Map<String, Object> map = new HashMap<>();
		FilterContainer fgv = this.getControl("filtercontainerap");
		Map<String, Object> selectedValues = fgv.getSelectedValues();
		Object useorgId = selectedValues.get("useorg.id");
		if(useorgId == null) {
			useorgId = getPageCache().get("org");
		}
		map.put("useorg", useorgId);
		return map;
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		this.getTreeListView().focusRootNode();
		// On the version list, any search sets "resetfilter", so setFilter stops forcing the
		// number list from the params.
		if (isVslist()) {
			setResetFilterCache();
		}
		Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
		// With no common filter values, the org and tree stay as they are.
		if (currentCommonFilters == null || currentCommonFilters.isEmpty()) {
			return;
		}
		Object org = currentCommonFilters.get("Value").get(0);
		// The first "Value" entry is taken as the org. When it differs from the cached one, it is
		// cached, the tree is restricted to it, and the fast filter values of this search are
		// cleared before the tree reloads.
		if (org != null && !org.equals(this.getPageCache().get("org"))) {
			this.getPageCache().put("org", String.valueOf(org));
			List<QFilter> tfilter = this.getTreeModel().getTreeFilter();
			tfilter.clear();
			tfilter.add(new QFilter("createorg", "=", org));
			fastlist.clear();
			this.getTreeListView().refreshTreeView();
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// This is the same tree filter list that filterContainerInit and search fill with
		// createorg. Clearing it replaces that condition for child loading.
		List<QFilter> filters = this.getTreeModel().getTreeFilter();
		filters.clear();
		// With an org cached, the base-data visibility filter for that org is used, read from the
		// filter container when it has selections, else from the cache. Otherwise the show
		// parameter's list filters are copied, except those on isleaf and direction.
		if (this.getPageCache().get("org") != null) {
			FilterContainer fgv = this.getControl("filtercontainerap");
			Map<String, Object> selectedValues = fgv.getSelectedValues();
			Long org = null;
			if (selectedValues.isEmpty()) {
				org = Long.parseLong(this.getPageCache().get("org"));
			} else {
				org = Long.parseLong(String.valueOf(selectedValues.get("useorg.id")));
			}
			filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org));
		} else {
			List<QFilter> qs = ((ListShowParameter) this.getView().getFormShowParameter()).getListFilterParameter()
					.getQFilters();
			qs.stream().forEach(q -> {
				if (!q.getProperty().equals("isleaf") && !q.getProperty().equals("direction")) {
					filters.add(q);
				}
			});
		}
		TreeListModel treeListModel = (TreeListModel) e.getSource();
		TreeNode root = treeListModel.getRoot();
		TreeNode curNode = root.getTreeNode(String.valueOf(e.getNodeId()), 20);

		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// A normal list always limits children to the current version's end date. In lookup mode
		// an end date condition is added only if none exists yet.
		if (!formShowParameter.isLookUp()) {
			filters.add(new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate()));
		} else {
			addEndDateFilter(filters);
		}
		// Children are looked up under the current node's long number and id, using the assembled
		// filters.
		List<TreeNode> childNodes = CashflowItemUtil.getChildNodes(filters, curNode.getLongNumber(), curNode.getId());
		e.setChildNodes(childNodes);
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter parameter = e.getParameter();
		Object iscopy = parameter.getCustomParams().get("iscopy");
		List<Object> selectedRows = this.getSelectedRow();
		// Applies only to a copy with exactly one distinct selected primary key.
		if ("true".equals(iscopy + "") && selectedRows.size() == 1) {
			long id = (Long) selectedRows.get(0);
			DynamicObject cashflowItem = QueryServiceHelper.queryOne("gl_cashflowitem", "parent",
					(new QFilter("id", "=", id)).toArray());
			Map<String, Object> map = parameter.getCustomParams();
			long pid = cashflowItem.getLong("parent");
			ITreeModel treemodel = this.getTreeModel();
			// 设置左侧树选中
			if (pid == 0) {
				treemodel.setCurrentNodeId(treemodel.getRoot().getId());
			} else {
				treemodel.setCurrentNodeId(pid);
			}
			// tree_parent_id carries the tree's group property name and the chosen node id, so the
			// copy is created under the source item's parent. The "save" callback then refreshes
			// the tree.
			Map<String, Object> parentInfo = new HashMap<>();
			parentInfo.put("key", treemodel.getGroupProp().getName());
			parentInfo.put("value", treemodel.getCurrentNodeId());
			map.put("tree_parent_id", parentInfo);
			parameter.setCustomParams(map);
			parameter.setCloseCallBack(new CloseCallBack(this, "save"));
			parameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		FormOperate operate = (FormOperate) args.getSource();
		Map<String, Object> container = this.getContainer();
		Object useorgId = container.get("useorg");
		// Every operation gets the current org as both useorg and createOrg. When no org is set,
		// String.valueOf yields "null".
		operate.getOption().setVariableValue("useorg", String.valueOf(useorgId));
		operate.getOption().setVariableValue("createOrg", String.valueOf(useorgId));
		// A delete started from the version list is flagged with versiondelete "1".
		if ("gl_cashflowitem_vslist".equalsIgnoreCase(parameter.getBillFormId()) && operate.getOperateKey().equals("delete")) {
			operate.getOption().setVariableValue("versiondelete", "1");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Only the bulk enable and disable operations refresh the bill list here.
		if (args.getOperateKey().equals("enable_all") || args.getOperateKey().equals("disable_all")) {
			BillList billList = this.getControl(BILLLISTAP);
			billList.refresh();
		}
	}

    private boolean isVslist() {
        // The version list is recognized by the bill list's form id, not by the page's form id.
        BillList billList = this.getControl(BILLLISTAP);
        return "gl_cashflowitem_vslist".equalsIgnoreCase(billList.getBillFormId());
      }

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		// Any tree node click also stops the version list's number restriction.
		setResetFilterCache();
	}

	private void setResetFilterCache() {
		// Nothing in this class removes this key, so once set, setFilter skips the number list for
		// the rest of the page cache's life.
		getPageCache().put("resetfilter", "1");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		BillList billList = (BillList) e.getSource();
		ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
		boolean isVersionList = isVslist();
		// The normal list shows only the current version, through an end date equal to the version
		// end date.
		if (!parameter.isLookUp() && !isVersionList) {
            List<QFilter> filters = e.getCustomQFilters();
            filters.add(new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate()));
		}
		List<QFilter> qFilters = e.getQFilters();
		// Until "resetfilter" is set, the version list shows only the numbers passed in. Example:
		// "1001,1002" gives number in (1001, 1002).
		if (isVersionList && getPageCache().get("resetfilter") == null) {
			String numStr = (String) parameter.getCustomParam("versionlistfilters");
			String[] pks = numStr.split(",");
			qFilters.add(new QFilter("number", "in", pks));
		}
		if (parameter.isLookUp()) {
			addEndDateFilter(qFilters);
		}
	}

	private void addEndDateFilter(List<QFilter> qFilters) {
		// An existing enddate condition is kept, so the filter is never added twice.
		Optional<QFilter> endDateFilter = qFilters.stream().filter(x -> x.getProperty().equals("enddate")).findAny();
		if (!endDateFilter.isPresent()) {
			qFilters.add(new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate()));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String callBackId = closedCallBackEvent.getActionId();
		// The callback ids match those set in the versioned action and in beforeShowBill.
		switch (callBackId) {
		case "isPersonalizeData":
			// 个性化弹窗数据返回
	        ((IListView) this.getView()).refresh();
	        BillList billList = this.getControl(BILLLISTAP);
	        billList.clearSelection();
	        billList.refresh();
			break;
		case "save":
			this.getView().getReturnData();
			// Reloads the tree so a saved copy appears under its parent node.
			this.getTreeListView().refreshTreeView();
			break;
		default:
			break;
		}
	}

	/**
	 * Collects the selected primary keys in selection order, without duplicates. Example: pks 5,
	 * 5, 7 give [5, 7].
	 */
	private List<Object> getSelectedRow() {
		BillList list = this.getControl(BILLLISTAP);
		ListSelectedRowCollection cols = list.getSelectedRows();
		List<Object> colList = new ArrayList<Object>();
		int size = cols.size();
		for (int i = 0; i < size; i++) {
			Object pkValue = cols.get(i).getPrimaryKeyValue();
			if (!colList.contains(pkValue)) {
				colList.add(pkValue);
			}
		}

		return colList;
	}

	/**
	 * 为列表数据追加核算项目帮助信息列
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dyos = super.getData(start, limit);

				// The checkitemhelp property is added through the first row's type before any row
				// is set. An empty page adds no column.
				if (!dyos.isEmpty()) {
					DynamicObject dyo = dyos.get(0);
					// 加一个列
					DataEntityPropertyCollection properties = dyo.getDynamicObjectType().getProperties();
					// 核算项目帮助信息
					properties.add(new DynamicSimpleProperty("checkitemhelp", String.class, null));
				}

				// id和dyo的映射关系
				Map<Long, DynamicObject> cashflowitemMap = new HashMap<>();
				// key为id, value为核算项目帮助信息(核算项目名称字段拼接而成)
				Map<Long, StringBuilder> checkitemhelpMap = new HashMap<>();
				// Items are indexed by id, and these ids bound the assist entry query.
				for (DynamicObject dyo : dyos) {
					cashflowitemMap.put(dyo.getLong("id"), dyo);
				}

				// 需要查询核算项目
				try (DataSet dataset = QueryServiceHelper.queryDataSet("fi.gl_CashFlowTreeList", "gl_cashflowitem",
						"id,assistentry.asstypeid.name asstypename",
						new QFilter("id", "in", cashflowitemMap.keySet()).toArray(), null)) {
					// The query yields one row per assist entry. Names for the same id are joined
					// with a backslash. Example: item 10 with entries named A and B gets "A\B".
					// Rows with a null name are skipped.
					while (dataset.hasNext()) {
						Row row = dataset.next();
						long id = row.getLong("id");
						Object asstypename = row.get("asstypename");
						StringBuilder sb = checkitemhelpMap.get(id);
						if (asstypename != null) {
							if (sb == null) {
								sb = new StringBuilder();
								sb.append(asstypename);
								checkitemhelpMap.put(id, sb);
							} else {
								sb.append("\\").append(asstypename);
							}
						}
					}
				}

				// 初步得到核算项目的帮助信息
				for (DynamicObject dyo : dyos) {
					long id = dyo.getLong("id");
					StringBuilder sb = checkitemhelpMap.get(id);
					// Items without any named assist entry keep checkitemhelp unset.
					if (sb != null) {
						dyo.set("checkitemhelp", sb.toString());
					}
				}

				return dyos;
			}
		});
		super.beforeCreateListDataProvider(args);
	}

	/**
	 * 处理返回页面时，自定义过滤和组织过滤值不一致的情况
	 * @param orgFilterColumn
	 * @param orgId
	 */
	private void dealCacheOrgCustomFilter(FilterColumn orgFilterColumn, long orgId) {
		// Without a cached custom filter, nothing is updated, and createOrg is not cached either.
		String customfilterSer = getPageCache().get("customfilter");
		if(!StringUtils.isEmpty(customfilterSer)) {
			List<Map<String, List<Object>>> customfilters = (List<Map<String, List<Object>>>)SerializationUtils.fromJsonString(customfilterSer, List.class);
			// Each saved filter whose "FieldName" list contains "useorg.id" gets its "Value"
			// replaced by the org column's defaults, so the restored filter matches the org just
			// chosen.
			for(Map<String, List<Object>> filter : customfilters) {
				List<Object> nameFieds = filter.get("FieldName");
				if(nameFieds != null) {
					for(Object name : nameFieds) {
						if("useorg.id".equals(String.valueOf(name))) {
							filter.put("Value", orgFilterColumn.getDefaultValues());
							break;
						}
					}
				}
			}
			getPageCache().put("createOrg", String.valueOf(orgId));
			// The edited list is written back as JSON, where the next restore reads it.
			getPageCache().put("customfilter", SerializationUtils.toJsonString(customfilters));
		}
	}
}
