/*
 * Bill plugin behind the cash flow item edit form. When an item is created under a tree node, it
 * copies values and assist rows from the parent. After load and bind, it locks or hides fields
 * according to status, parent, item type and version mode. Version mode is detected through
 * isPersonalizeData. During import it resolves the parent by number and computes levels, using
 * levelMap to share levels between imported rows. On a successful save of a level-1 item whose
 * isdealactivity changed, it pushes the new value to every descendant. The original value for that
 * check is carried in the page cache from afterLoadData.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量编辑界面
 *
 */

public class CashFlowEdit extends AbstractBillPlugIn {
	

	/**
	 * Page-cache key holding the item's number as loaded in afterLoadData.
	 */
	private static final String OLDNUMBER = "oldnumber";
	/**
	 * Maps an imported item's id to its level, filled by setRealLevel. A later row that only knows
	 * its parent through parent_id gets that parent's level plus one, for example parent level 2
	 * gives 3. It lives as long as this plugin instance.
	 */
	private Map<Long, Integer> levelMap = new HashMap<Long, Integer>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit asstype = (BasedataEdit) this.getView().getControl("asstypeid");
		// The assist-type F7 in assistentry excludes types already chosen on other rows. It also
		// limits the list to the types that GLUtil returns for the use org.
		asstype.addBeforeF7SelectListener(select -> {

			DynamicObjectCollection entry = this.getModel().getEntryEntity("assistentry");
			Set<Long> ids = new HashSet<>();
			for (DynamicObject dyo : entry) {
				if (dyo.get("asstypeid")!=null) {
					long assisitemid = ((DynamicObject) dyo.get("asstypeid")).getLong("id");
					ids.add(assisitemid);
				}

			}
			ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
			List<QFilter> list = new ArrayList<>();
			// ids is empty when no row has a type yet.
			list.add(new QFilter("id", "not in", ids));
			Long useOrgId = (Long) this.getModel().getValue("useorg_id");
			list.add(new QFilter("id", "in", GLUtil.getAssistPKByOrg(useOrgId)));
			showParam.getListFilterParameter().getQFilters().addAll(list);
			showParam.setCustomParam("isCustom", true);

		});

	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> data = e.getSourceData();
		long level = 1;
		Map<String, String> parent = (Map<String, String>) data.get("parent");
		// The import source names the parent by number. The parent is looked up among cash flow
		// items visible to the create org, its id replaces the number, and level becomes the
		// parent's level plus one, for example parent level 2 gives 3. Without a parent the source
		// data is left unchanged.
		if (parent != null) {
			String parentNumber = parent.get("number");
			Map<String, String> createorg = (Map<String, String>) data.get("createorg");
			String orgNumber = createorg.get("number");
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
					new QFilter("number", "=", orgNumber).toArray());
			// An unknown create-org number stops the row import with a business error, as does an
			// unknown parent number below.
			if (org == null)
				throw new KDBizException(String.format(
						ResManager.loadKDString("未找到编码为%s的组织数据。", "CashFlowImportOp_0", "fi-gl-formplugin"), orgNumber));
			QFilter qorg = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org.getLong("id"));
			QFilter qnumber = new QFilter("number", "=", parentNumber);
			DynamicObject parentCashFlowItem = QueryServiceHelper.queryOne("gl_cashflowitem", "id,level",
					new QFilter[] { qnumber, qorg });
			if (parentCashFlowItem == null)
				throw new KDBizException(String.format(
						ResManager.loadKDString("未找到编码为%s的上级现金流量项目。", "CashFlowImportOp_1", "fi-gl-formplugin"),
						parentNumber));
			parent.remove("number");
			parent.put("id", parentCashFlowItem.getString("id"));
			level = parentCashFlowItem.getLong("level") + 1;
			data.put("level", level);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only for Save: fills createtime when it is empty. In version mode it also flags the
		// operation option as a version save and passes the use org along.
		if (args.getSource() instanceof Save) {
			IDataModel model = this.getModel();
			Object value = model.getValue("createtime");

			if (value == null) {
				model.setValue("createtime", new Date());
			}

			DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
			if (isVersionOp()) {
				CashflowItemOptionVarManager.setIsVersion(operate.getOption(), true);
				setUserOrg(operate.getOption());
			}

		}

	}

	/**
	 * Takes the use org id from the form's useorgId custom param and writes it into useorg. If
	 * that param is absent, it reads the model's current use org instead. The resulting id, which
	 * may still be null, goes into the useOrgID option variable for the save.
	 */
	private void setUserOrg(OperateOption option) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String useOrgID = (String) view.getFormShowParameter().getCustomParam("useorgId");
		if (useOrgID != null) {
			model.setValue("useorg", useOrgID);
		}
		if (null == useOrgID) {
			if (null != model.getValue("useOrg")) {
				useOrgID = ((DynamicObject) model.getValue("useOrg")).getPkValue().toString();
			}
		}
		option.setVariableValue("useOrgID", useOrgID);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		IFormView view = this.getView();
		IDataModel model = view.getModel();
		// type is locked after every load; setConsist also locks it for new child items.
		view.setEnable(false, new String[] { "type" });
		// 设置现金流量方向
		DynamicObject parent = (DynamicObject) model.getValue("parent");
		// A child may change its direction only when its parent's direction is "b". Otherwise the
		// inherited direction stays locked.
		if (parent != null) {
			String parentDirection = parent.getString("direction");
			if (!"b".equals(parentDirection)) {
				view.setEnable(false, new String[] { "direction" });
			}
		}
		// <-----当子节点存在业务时现金流量项目的处理行为不能修改
		boolean isleaf = (boolean) model.getValue("isleaf");
		if (!isleaf) {// 叶子节点不需要判断业务
			if (parent == null) {// 顶级节点需判断下级是否已发生业务
				// Looks at every descendant item, including assigned ones, across the create org
				// and all its subordinate orgs.
				if (subBizHappened((Long) model.getValue("id"), (String) model.getValue("longnumber"),
						(Long) model.getValue("createorg_id"))) {
					view.setEnable(false, new String[] { "isdealactivity" });
				}
			} else {// 非顶级节点的处理行为不可修改
				view.setEnable(false, new String[] { "isdealactivity" });
			}
		}
		// 记录一级现金流量项目处理行为的原始值
		int level = (Integer) model.getValue("level");
		if (level == 1) {
			this.getPageCache().put("oldDealactivity", String.valueOf(model.getValue("isdealactivity")));
		}
		// 调整页面的生效日期自动赋值当日
		if (isVersionOp()) {
			this.getModel().setValue("startdate", new Date());
		}

		this.getPageCache().put(OLDNUMBER, this.getModel().getValue("number").toString());

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// In edit status, number and isprefit are locked. In version mode, direction is also
		// locked.
		setEnable(model, view);
		Object value = model.getValue("type");
		if (value != null && "3".equals(value))// 调整类项目
		{
			// 隐藏现金流量方向和说明字段
			view.setVisible(false, new String[] { "direction", "notice" });
		}
		DynamicObject parent = (DynamicObject) model.getValue("parent");
		long orgId = model.getValue("useorg") == null ? 0
				: ((DynamicObject) model.getValue("useorg")).getLong("id");
		boolean isAddFistSubAndExistBiz = false;
		// 父节点是末级并且在使用组织上已有业务时，需显示生效日期字段
		if (orgId != 0 && parent != null) {
			// Example: adding a child under a leaf parent whose masterid already has business on
			// the use org gives true, and startdate then stays visible.
			isAddFistSubAndExistBiz = (parent.getBoolean("isleaf")
					&& CashflowItemCheckUtil.existsBizOnOrg(parent.getLong("masterid"), orgId, null) ? true : false);
		}
		// 未启用版本化，或既非调整页面也非上述情况时，隐藏生效日期字段
		boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
		if (!enableVersion || (!isVersionOp() && !isAddFistSubAndExistBiz)) {
			view.setVisible(false, new String[] { "startdate" });
		}

	}

	private void setEnable(IDataModel model, IFormView view) {
		if (OperationStatus.EDIT.equals(view.getFormShowParameter().getStatus())) {
			view.setEnable(false, new String[] { "number", "isprefit" });
		}
		if (isVersionOp()) {
			view.setEnable(false, new String[] { "direction" });
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		Map<String, Object> map = view.getFormShowParameter().getCustomParams();
		IDataModel m = this.getModel();
		// tree_parent_id is present when the item is created under a selected tree node. Its value
		// entry holds that node's id.
		Object pmap = map.get("tree_parent_id");
		if(pmap!=null) {
			setConsist((AbstractFormDataModel) m, view, ((Map<String, Object>) pmap).get("value"));
		}
		Object value = m.getValue("type");
		// 当项目类型为调整类项目时
		if (value != null && "3".equals(value)) {
			// 设置默认现金流量方向
			m.setValue("direction", "b");
		}
		// 调整页面或新增末级节点的首个下级时，生效日期赋值当前日期
		DynamicObject parent = (DynamicObject) m.getValue("parent");
		// A leaf parent means this is its first child. In that case, as in version mode, startdate
		// gets the current date from CashflowItemVersionUtil.
		boolean isAddFistSub = parent != null && parent.getBoolean("isleaf") ? true : false;
		if (isVersionOp() || (isAddFistSub)) {
			this.getModel().setValue("startdate", CashflowItemVersionUtil.getCurDate());
		}

	}

	/**
	 * Version mode depends only on whether the isPersonalizeData custom param is present, not on
	 * its value. It drives the startdate defaults, direction locking and the version flag on save.
	 */
	private boolean isVersionOp() {

		return this.getView().getFormShowParameter().getCustomParam("isPersonalizeData") != null;
	}

	/**
	 * Copies the parent's direction, isdealactivity, type, exchange-rate flag, startdate and
	 * notice to the new item, and locks isdealactivity and type. It also sets level to the
	 * parent's level plus one and copies the parent's assist rows that have a type.
	 */
	private void setConsist(AbstractFormDataModel model, IFormView view, Object pid) {
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(pid,
				EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
		model.setValue("parent", parent.getPkValue());
		model.setValue("direction", parent.get("direction"));
		model.setValue("isdealactivity", parent.get("isdealactivity"));
		model.setValue("type", parent.get("type"));
		model.setValue("isexchangerate", parent.get("isexchangerate"));
		model.setValue("startdate", parent.get("startdate"));
		model.setValue("notice", parent.get("notice"));
		view.setEnable(false, new String[] { "isdealactivity", "type" });
		if (!"b".equals(parent.getString("direction"))) {
			view.setEnable(false, new String[] { "direction" });
		}
		model.setValue("level", parent.getInt("level") + 1);
		// 继承上级的辅助核算分录
		DynamicObjectCollection parentEntry = parent.getDynamicObjectCollection("assistentry");
		// Rows are created in one batch between beginInit and endInit, and the assistentry grid is
		// then refreshed so the copied rows show.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("asstypeid");
		vs.addField("isdetail");
		vs.addField("isrequire");
		for (DynamicObject entry : parentEntry) {
			// Parent assist rows without a type are not copied.
			if (entry.getDynamicObject("asstypeid")!=null) {
				vs.addRow(new Object[] { entry.getDynamicObject("asstypeid").getPkValue(), entry.get("isdetail"),
						entry.get("isrequire") });
			}

		}
		model.batchCreateNewEntryRow("assistentry", vs);
		model.endInit();
		this.getView().updateView("assistentry");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		switch (key) {
		case "type":
			// Type "1" clears isscheduleitem and shows direction and notice. Type "3" resets
			// direction to "b" and hides both fields. Any other non-null or null value shows
			// notice only.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (newValue != null && "1".equals(String.valueOf(newValue))) {
				// 选择现金流量类项目 取消重要项目标记并显示方向和说明
				this.getModel().setValue("isscheduleitem", false);
				this.getView().setVisible(true, new String[] { "direction", "notice" });
			} else if (newValue != null && "3".equals(String.valueOf(newValue))) {
				// 选择调整类项目 重置现金流量方向
				model.setValue("direction", "b");
				this.getView()
						.setVisible(false, new String[] { "direction", "notice" });
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[] { "notice" });
			}
			break;
		case "number":
			OperationStatus status = view.getFormShowParameter().getStatus();
			if (status == OperationStatus.EDIT) {
			}
			break;
		default:
			break;

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
			if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				List<Object> list = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
				if (list.size() > 0) {
					Object id = list.get(0);
					String oldDealactivity = this.getPageCache().get("oldDealactivity");
					String newDealactivity = String.valueOf(this.getModel().getValue("isdealactivity"));
					// oldDealactivity is cached only for level-1 items, so null skips the cascade.
					// Example: old "true" and new "false" sets false on all descendants.
					if ((oldDealactivity != null) && (!newDealactivity.equals(oldDealactivity))) {
						changeAllSubItemDealactivity(id, newDealactivity);
					}
				}
			}
			// Runs after every save, whether or not it succeeded, so the parent view always
			// receives the return data "save".
			getView().getParentView().setReturnData("save");
		}
	}

	/**
	 * Walks the item tree one layer at a time: each query finds items whose parent is in the
	 * previous layer, and the walk stops at an empty layer. It then loads all collected items,
	 * sets isdealactivity and saves them in one call. Example: a root with two children, each
	 * having one child, yields layers of 2, 2 and 0, so 4 items are saved.
	 */
	private void changeAllSubItemDealactivity(Object id, String newDealactivity) {
		// 将该id在树形表中的所有子节点处理行为也修改
		List<Object> ids = new ArrayList<>();
		List<Object> SubItemIds;
		QFilter qparent = new QFilter("parent", "=", id);
		SubItemIds = QueryServiceHelper.queryPrimaryKeys("querySubItems", "gl_cashflowitem",
				new QFilter[] { qparent }, null, -1);
		while (SubItemIds.size() > 0) {
			ids.addAll(SubItemIds);
			qparent = new QFilter("parent", "in", SubItemIds);
			SubItemIds = QueryServiceHelper.queryPrimaryKeys("querySubItems", "gl_cashflowitem",
					new QFilter[] { qparent }, null, -1);
		}
		if (ids.size() > 0) {
			DynamicObject[] items = BusinessDataServiceHelper.load("gl_cashflowitem",
					"id,isdealactivity", new QFilter("id", "in", ids).toArray());
			for (DynamicObject item : items) {
				item.set("isdealactivity", newDealactivity);
			}
			SaveServiceHelper.save(items);
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {

		super.afterImportData(e);
		IDataModel model = this.getModel();
		setRealLevel(model);
	}

	private void setRealLevel(IDataModel dataModel) {

		DynamicObject parent = (DynamicObject) dataModel.getValue("parent");
		if (parent == null) {
			// A parent_id of 0 means no parent and gives level 1. A parent_id missing from
			// levelMap counts as level 0, so the item also gets level 1.
			long parentId = (Long) dataModel.getValue("parent_id");
			if (parentId != 0) {
				int plevel = levelMap.get(parentId) == null ? 0 : levelMap.get(parentId);
				dataModel.setValue("level", plevel + 1);
			} else {
				dataModel.setValue("level", 1);
			}
		} else {
			// With a loaded parent, level is the parent's level plus one and enable follows the
			// parent.
			dataModel.setValue("level", parent.getInt("level") + 1);
			dataModel.setValue("enable", parent.get("enable"));
		}
		// Records this item's final level so that later imported children can read it from
		// levelMap.
		levelMap.put(dataModel.getDataEntity().getLong("id"), dataModel.getDataEntity().getInt("level"));
	}

	/**
	 * Returns true at the first of four checks that finds a record. The first two look for initial
	 * cash flow data by book type and for saved vouchers, both by sub-item id. The last two look
	 * for cash flow records and cash flow logs, both by master id. All four are limited to the org
	 * and its subordinates, and false means none matched.
	 */
	private boolean subBizHappened(Long id, String longNumber, long curOrgId) {
		// 判断该组织及其下级组织中，下级现金流量项目是否已发生业务
		List<Long> paramOrg = Collections.singletonList(curOrgId);
		List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("10", paramOrg, true);
		Map<Long, Long> subCfid2Masterid = CashflowRelationFactory.get().getAllSubCfIncludeAssign(id,
				longNumber, orgIds, true);
		List<Long> keys = new ArrayList<>(subCfid2Masterid.keySet());
		List<Long> values = new ArrayList<>(subCfid2Masterid.values());
		List<Long> bookType = CashflowItemCheckUtil.getBookTypes();
		List<Long> existids = CashflowItemCheckUtil.getExistInitCashflowByOrg(keys, bookType, orgIds);
		if (!existids.isEmpty()) {
			return true;
		}
		existids = CashflowItemCheckUtil.getExistSaveVoucherByOrg(keys, orgIds);
		if (!existids.isEmpty()) {
			return true;
		}
		existids = CashflowItemCheckUtil.getExistCashflowByOrg(values, orgIds);
		if (!existids.isEmpty()) {
			return true;
		}
		existids = CashflowItemCheckUtil.getExistCashflowLogByOrg(values, orgIds);
		if (!existids.isEmpty()) {
			return true;
		}
		return false;
	}

}
