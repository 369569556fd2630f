/*
 * Backs the edit form of a multi-column report scheme, whose entry grid holds one column per row:
 * either a child account of a chosen parent account (type "0") or a value of an accounting
 * dimension (type "1"). Picking the org fills the book type, which sets the currency and clears
 * the account; picking the account builds the level options, fixes or frees the column type and
 * picks a default dimension, which retargets the grid's value field. The "autoarrange" toolbar
 * item fills the grid from the same filters that the lookup listeners use, and saving checks the
 * row count and blank rows. The flag bIsDataChanged is the one piece of state shared between
 * events: it keeps the save check's own write to the level from clearing the grid.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class MultColSchemeEditPlugin extends AbstractFormPlugin {
	/**
	 * Keys of header fields: the column type, the dimension chosen for type "1" columns and the
	 * level mode ("0" all leaves, "1" one chosen level).
	 */
	private static final String MultCol_Type = "type";
	private static final String MultCol_AssgrpType = "fieldname";
	private static final String MultCol_ActLevelType = "leveltype";
	
	/**
	 * Keys of the entry grid and of its row fields: the account column, its debit/credit direction
	 * and the dimension value column.
	 */
	private static final String MultCol_Entity = "entryentity";
	private static final String MultCol_Entity_Act = "accountnum";
	private static final String MultCol_Entity_DC = "dc";
	private static final String MultCol_Entity_Value = "value";

	/**
	 * 报表限制上限
	 */
	private static final int MaxColumnSize = 240;
	
	/**
	 * While true, a change to the level or level mode deletes every grid row; beforeDoOperation
	 * turns it off around its own write of the level so that save keeps the rows.
	 */
	private boolean bIsDataChanged = true;

	/**
	 * Custom params are parsed through toString, so a Long or a numeric string both work; the book
	 * type is chosen with isInitial true, which lets a "booktype" custom param win.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object sOrgId = this.getView().getFormShowParameter().getCustomParam("org");
		if (sOrgId != null) {
			Long orgId = Long.valueOf(sOrgId.toString());
			this.getModel().setValue("org", orgId);

			Object sAcctTblId = this.getView().getFormShowParameter().getCustomParam("accounttable");
			if (sAcctTblId != null) {
				Long acctTblId = Long.valueOf(sAcctTblId.toString());
				// The account table lookup is narrowed to the one table passed in, so the user
				// cannot switch to another.
				BasedataEdit accountTableEdit = (BasedataEdit) getControl("accounttable");
				GlFormUtil.setF7ClickFilter(accountTableEdit, new QFilter("id", QCP.equals, acctTblId));
				this.getModel().setValue("accounttable", acctTblId);
			}
			// 设置核算账簿类型
			setEntityBookType(orgId, true);
		}
	}

	/**
	 * Runs for new and loaded records alike; every helper gets isInitial false, so lookup filters,
	 * combo items and enabled flags are rebuilt while saved values and grid rows stay as they are.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DynamicObject oOrg = (DynamicObject) this.getModel().getValue("org");
		if (oOrg != null) {
			setEntityBookType(oOrg.getLong("id"), false);
		}

		// 初始化货币
		this.initCurrency();

		// The dimension is bound before the account, so the value field points at the right entity
		// before bindAccountInfo runs.
		Object oAssgrpType = this.getModel().getValue(MultCol_AssgrpType);
		if (oAssgrpType != null) {
			bindAssgrpProp((DynamicObject) oAssgrpType, false);
		}

		Object oAccount = this.getModel().getValue("account");
		if (oAccount != null) {
			bindAccountInfo((DynamicObject) oAccount, false);
		}
	}

	/**
	 * Each lookup listener below adds QFilters to the list form's filter list; four of them first
	 * create and attach that list when it is null, so later adds are not lost.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit orgEdit = (BasedataEdit) this.getView().getControl("org");
		// Only orgs returned by AccSysUtil for "gl_voucher" with view permission can be picked.
		orgEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}

			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
			filters.add(new QFilter("id", QCP.in, pkSet));
		});

		BasedataEdit accountEdit = (BasedataEdit) this.getView().getControl("account");
		// Header account lookup: for dimension columns only accounts flagged isassist are offered,
		// then the leaf rule, account table and end date below are applied.
		accountEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}

			String multColType = getMultColType();

			if ("1".equals(multColType)) {
				// 核算维度，限定可选上级科目只能选择有辅助属性的科目。
				filters.add(new QFilter("id", QCP.in, queryFlexAccount()));
			}

			// 科目只能是末级科目和有核算项的科目
			QFilter actfilter = new QFilter("isleaf", QCP.equals, "1").and(new QFilter("isassist", QCP.equals, "1"));
			// Result is (isleaf = 1 and isassist = 1) or isleaf = 0: a non-leaf account always
			// passes, a leaf account passes only if it carries assist items.
			actfilter = actfilter.or(new QFilter("isleaf", QCP.equals, "0"));

			filters.add(actfilter);

			DynamicObject oAcctTable = (DynamicObject) this.getModel().getValue("accounttable");
			if (oAcctTable != null) {
				filters.add(new QFilter("accounttable", QCP.equals, oAcctTable.getLong("id")));
			}

			// 科目的有效期
			filters.add(new QFilter("enddate", QCP.large_than_or_equals, GLUtil.getEndDate()));

		});

		BasedataEdit entryAccountEdit = (BasedataEdit) this.getView().getControl("accountnum");
		// Row account lookup: offers accounts in the parent's subtree of the same org, account
		// table and end date, and removes every account already present in any row.
		entryAccountEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}

			List<Long> ffList = new ArrayList<>();
			DynamicObjectCollection dync = this.getModel().getEntryEntity(MultCol_Entity);
			for (DynamicObject dyn : dync) {
				DynamicObject fieldname = dyn.getDynamicObject(MultCol_Entity_Act);
				if (fieldname != null) {
					Long id = fieldname.getLong("id");
					ffList.add(id);
				}
			}
			String actLevelType = (String) this.getModel().getValue(MultCol_ActLevelType);

			Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
			DynamicObject account = (DynamicObject) this.getModel().getValue("account");
			// Without a header account there is no subtree to search, so the lookup is cancelled
			// with a tip.
			if (account == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择上级科目。", "MultColSchemeEditPlugin_0", "fi-gl-formplugin"));
				evt.setCancel(true);
				return;
			}

			// 科目的有效期
			Long orgId = (Long) this.getModel().getValue("org_id");
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
			// Only accounts whose end date equals GLUtil.getEndDate() are collected here, in the
			// same way as autoArrangeByAccount does.
			QFilter endDateF = new QFilter("enddate", QCP.equals, GLUtil.getEndDate());
			// The map gets one id set per level, so the union below is the whole subtree, parent
			// included, since the like filter matches the parent's own long number.
			this.getAllChildAccount(account.getString("longnumber"), levelAndIdMap, orgFilter, endDateF);
			Set<Long> ids = new HashSet<>();
			for (Set<Long> tmpIds : levelAndIdMap.values()) {
				ids.addAll(tmpIds);
			}
			filters.add(new QFilter("id", QCP.in, ids));
			// Leaf mode keeps leaf accounts only; level mode keeps every level up to the chosen
			// one, e.g. level "3" allows levels 1 to 3 within the subtree.
			if ("0".equals(actLevelType)) {
				// 全部末级
				filters.add(new QFilter("isleaf", QCP.equals, "1"));
			} else {
				// 选定级次
				String level = (String) this.getModel().getValue("accountlevel");
				filters.add(new QFilter("level", "<=", Long.parseLong(level)));
			}

			DynamicObject oAcctTable = (DynamicObject) this.getModel().getValue("accounttable");
			if (oAcctTable != null) {
				filters.add(new QFilter("accounttable", QCP.equals, oAcctTable.getLong("id")));
			}

			// The not_in list also holds the current row's own account, so re-opening a filled row
			// does not offer its present value.
			filters.add(new QFilter("id", QCP.not_in, ffList));

		});

		// Dimension lookup: only the dimensions listed on the header account's check items are
		// offered; with account_id 0 the list is filtered to id 0.
		BasedataEdit flexFieldEdit = (BasedataEdit) this.getView().getControl(MultCol_AssgrpType);
		flexFieldEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			if (filters == null) {
				filters = new ArrayList<>(1);
				param.getListFilterParameter().setQFilters(filters);
			}

			Long accountId = (Long) this.getModel().getValue("account_id");
			if (accountId != 0L) {
				filters.add(new QFilter("id", QCP.in, queryFlexField(accountId)));
			} else {
				filters.add(new QFilter("id", QCP.equals, 0));
			}
		});

		BasedataEdit value = (BasedataEdit) getControl("value");
		// Value lookup: cancelled with a tip until a dimension is chosen, then pointed at the
		// dimension's entity before filters are added.
		value.addBeforeF7SelectListener(evt -> {
			DynamicObject assisType = (DynamicObject) this.getModel().getValue(MultCol_AssgrpType);
			if (assisType == null) {
				evt.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算维度。", "MultColSchemeEditPlugin_1", "fi-gl-formplugin"));
				return;
			}

			BasedataProp prop = (BasedataProp) value.getProperty();
			DynamicObject valueSource = null;
			String entityId = null;

			String valuetype = assisType.getString("valuetype");
			// Value type "1" uses the entity id of the value source; "2" uses the assistant data
			// detail entity; any other type leaves the property as it was.
			if ("1".equals(valuetype)) {// 基础资料
				valueSource = assisType.getDynamicObject("valuesource");
				entityId = valueSource.getString("id");
			} else if ("2".equals(valuetype)) {// 核算类别
				valueSource = assisType.getDynamicObject("assistanttype");
				entityId = "bos_assistantdata_detail";
			}

			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();

			// Changing both the property metadata and the list form id keeps the selected ids and
			// the opened list on the same entity.
			if (valueSource != null) {
				prop.setBaseEntityId(entityId);
				prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
				param.setBillFormId(entityId);
			}

			List<Long> ffList = new ArrayList<>();
			DynamicObjectCollection dync = this.getModel().getEntryEntity(MultCol_Entity);
			for (DynamicObject dyn : dync) {
				DynamicObject fieldname = dyn.getDynamicObject(MultCol_Entity_Value);
				if (fieldname != null) {
					Long id = fieldname.getLong("id");
					ffList.add(id);
				}
			}

			// Level and leaf filters apply only to tree-shaped entities, as judged by hasParent.
			String levelType = (String) this.getModel().getValue(MultCol_ActLevelType);
			String entityName = assisType.getString("valuesource.number");
			boolean hasParent = hasParent(entityName);

			if ("1".equals(levelType)) {
				// 按级次
				Object oLevel = this.getModel().getValue("accountlevel");
				// With level mode and no level, the tip is shown and return skips the exclusion,
				// group and org filters below; the event itself is not cancelled.
				if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin"));
					return;
				} else {
					if (hasParent) {
						filters.add(new QFilter("level", QCP.equals, Integer.parseInt(oLevel.toString())));
					}
				}
			} else {
				if (hasParent) {
					filters.add(new QFilter("isleaf", QCP.equals, "1"));
				}
			}
			// Values already used in any row are left out, the same way the row account lookup
			// does.
			filters.add(new QFilter("id", QCP.not_in, ffList));

			// For assistant data, rows are limited to the assistant type named by the dimension's
			// flex property, and to the current org through the helper's filter when it returns
			// one.
			if (AssistValueType.isAssistData(valuetype)) {
				String flexField = assisType.getString("flexfield");
				FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);

				// assistantType
				long assistantTypeId = Long.parseLong(flexProperty.getAssistantType());
				filters.add(new QFilter("group", QCP.equals, assistantTypeId));

				// 过滤核算类别下维护的辅助资料。
				List<Long> orgs = Collections.singletonList((Long) this.getModel().getValue("org_id"));
				QFilter orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgs);
				if (orgFilter != null) {
					filters.add(orgFilter);
				}
				// The list form is also told to use the current org, in line with the org filter
				// above.
				param.setUseOrgIds(orgs);
			}
		});

		// Routes clicks of the toolbar "advcontoolbarap" to itemClick.
		this.addItemClickListeners("advcontoolbarap");
	}

	/**
	 * 工具栏点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "autoarrange":
			this.autoArrange(true);
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		Object value = e.getChangeSet()[0].getNewValue();
		if (value == null)
			return;

		switch (propertyName) {
		case "org":
			Long orgId = ((DynamicObject) value).getLong("id");
			// 重新设置账簿类型
			setEntityBookType(orgId, true);
			break;
		// A book type change reloads the book only when an org is set, i.e. org_id is neither null
		// nor 0; setBook then clears the account and sets the currency.
		case "booktype":
			Long bookTypeId = ((DynamicObject) value).getLong("id");
			Long curOrgId = (Long) getModel().getValue("org_id");
			if (curOrgId != null && !curOrgId.equals(0L)) {
				setBook(curOrgId, bookTypeId);
			}
			break;
		case "account":
			bindAccountInfo((DynamicObject) value, true);
			break;
		case MultCol_Type:
			updateMultColTypeInfo(value);
			break;
		case MultCol_AssgrpType:
			DynamicObject assgrp = (DynamicObject) value;
			bindAssgrpProp(assgrp, true);
			break;
		// Both fields change which rows are valid, so the grid is emptied unless the save check
		// itself is writing the level.
		case "accountlevel":
		case "leveltype":
			if (bIsDataChanged)
				this.getModel().deleteEntryData(MultCol_Entity);
			break;
		// The row's direction becomes "1" when the chosen account's dc is "1" and "0" otherwise,
		// written to the changed row index.
		case "accountnum":
			int actIdx = e.getChangeSet()[0].getRowIndex();
			DynamicObject entityAct = (DynamicObject) this.getModel().getValue("accountnum");
			if (entityAct != null) {
				String actDC = "1".equals(entityAct.getString("dc")) ? "1" : "0";
				this.getModel().setValue(MultCol_Entity_DC, actDC, actIdx);
			}
			break;
		// For dimension rows the direction is taken from the header account, not from the value;
		// with no header account the row keeps its direction.
		case "value":
			int valIdx = e.getChangeSet()[0].getRowIndex();

			DynamicObject acct = (DynamicObject) this.getModel().getValue("account");
			if (acct != null) {
				String actDC = "1".equals(acct.getString("dc")) ? "1" : "0";
				this.getModel().setValue("dc", actDC, valIdx);
			}
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		if (args.getSource() instanceof FormOperate) {
			FormOperate formOp = (FormOperate) args.getSource();
			String operateKey = formOp.getOperateKey();

			switch (operateKey) {
			case "save":
				// A blank level is stored as "0"; the flag is cleared around the write so
				// propertyChanged does not delete the rows about to be saved.
				String accountLevel = (String) this.getModel().getValue("accountlevel");
				if (StringUtils.isEmpty(accountLevel)) {
					this.bIsDataChanged = false;
					this.getModel().setValue("accountlevel", "0");// 有可能为空
					this.bIsDataChanged = true;
				}

				// The grid must hold between 1 and MaxColumnSize (240) rows.
				int size = this.getModel().getEntryRowCount(MultCol_Entity);
				if (size <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("报表栏目不允许为空，保存失败。",
							"MultColSchemeEditPlugin_3", "fi-gl-formplugin"));
					args.setCancel(true);
					return;
				}

				if (size > MaxColumnSize) {
					this.getView()
							.showTipNotification(String.format(
									ResManager.loadKDString("报表栏目允许上限为%s行，保存失败。",
											"MultColSchemeEditPlugin_4", "fi-gl-formplugin"),
									MaxColumnSize));
					args.setCancel(true);
					return;
				}

				// Type "0" rows must have an account and all other types a value; i is a 1-based
				// row number, so a blank third row yields a tip with 3.
				String field = "0".equals(this.getModel().getValue(MultCol_Type)) ? MultCol_Entity_Act
						: MultCol_Entity_Value;
				DynamicObjectCollection col = this.getModel().getEntryEntity(MultCol_Entity);
				int i = 1;
				for (DynamicObject obj : col) {
					if (Objects.isNull(obj.getDynamicObject(field))) {
						this.getView()
								.showTipNotification(
										String.format(
												ResManager.loadKDString("请填写第%s行栏目的编码。",
														"MultColSchemeEditPlugin_10", "fi-gl-formplugin"),
										i));
						args.setCancel(true);
						return;
					}
					i++;
				}
				break;
			}
		}
	}

	/**
	 * Reads the column type from the model; "0" means account columns and "1" dimension columns
	 * throughout this class.
	 */
	private String getMultColType() {
		return (String) this.getModel().getValue(MultCol_Type);
	}

	/**
	 * The new type is not read from value; bindAccountInfo is rerun with isInitial true, which
	 * rebuilds level options and the default dimension and clears the grid.
	 */
	private void updateMultColTypeInfo(Object value) {
		DynamicObject account = (DynamicObject) this.getModel().getValue("account");
		bindAccountInfo(account, true);
	}

	/**
	 * isInitial true means the dimension was just picked: the grid is cleared first, even when
	 * assisType is null, and defaults are written; false only restores controls for data already
	 * bound.
	 */
	private void bindAssgrpProp(DynamicObject assisType, boolean isInitial) {
		if (isInitial) {
			this.getModel().deleteEntryData(MultCol_Entity);
		}
		if (assisType == null)
			return;

		// Dimension settings apply only to type "1" columns; for other types the method stops
		// after the optional clearing.
		String type = getMultColType();
		if (!"1".equals(type)) {
			return;
		}

		String entityName = assisType.getString("valuesource.number");
		boolean hasParent = hasParent(entityName);
		// A tree-shaped entity allows level mode, defaulting to "1" on a fresh pick; a flat entity
		// forces leaf mode "0" and locks it.
		if (hasParent) {
			if (isInitial) {
				this.getModel().setValue(MultCol_ActLevelType, "1");
			}
			this.getView().setEnable(Boolean.TRUE, MultCol_ActLevelType);

			// max(level) is taken over the whole entity with no filter; the level combo then
			// offers 2 up to that maximum, e.g. max 4 gives 2, 3 and 4.
			try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
					"max(level) level", null, null);) {
				if (dSet.hasNext()) {
					Row row = dSet.next();
					int maxLevel = row.getInteger("level");

					bindAcctLevel(1, maxLevel, isInitial);
				}
			}
		} else {
			this.getModel().setValue(MultCol_ActLevelType, "0");
			this.getView().setEnable(Boolean.FALSE, MultCol_ActLevelType);
		}

		// 绑定值属性。
		bindFlexFieldProp(assisType);

		// On rebind, each row's value id is set again inside beginInit/endInit so it is reloaded
		// against the entity just bound, then the grid is redrawn.
		if (!isInitial) {
			int size = this.getModel().getEntryRowCount(MultCol_Entity);
			this.getModel().beginInit();
			for (int i = 0; i < size; i++) {
				Long id = (Long) this.getModel().getValue("value_id", i);
				// 可能设定相同属性。
				this.getModel().setValue(MultCol_Entity_Value, id, i);
			}
			this.getModel().endInit();
			this.getView().updateView(MultCol_Entity);
		}
	}

	/**
	 * Points the grid's value field at the entity behind the dimension, using the same rule as the
	 * value lookup, but changes only the entry property metadata and not a list form.
	 */
	private void bindFlexFieldProp(DynamicObject assisType) {
		EntryProp entry = (EntryProp) this.getModel().getDataEntityType().getProperty(MultCol_Entity);
		// 绑定值属性。
		BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
				.getProperty(MultCol_Entity_Value);// 辅助资料数据基础属性。
		DynamicObject valueSource = null;
		String entityId = null;

		String valuetype = assisType.getString("valuetype");
		if ("1".equals(valuetype)) {// 基础资料
			valueSource = assisType.getDynamicObject("valuesource");
			entityId = valueSource.getString("id");
		} else if ("2".equals(valuetype)) {// 核算类别
			valueSource = assisType.getDynamicObject("assistanttype");
			entityId = "bos_assistantdata_detail";
		}

		if (valueSource != null) {
			prop.setBaseEntityId(entityId);
			prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
		}
	}

	/**
	 * Dispatches on column type, "0" to accounts and anything else to dimension values; the result
	 * is the matching id set, or null when a check stops the run.
	 */
	private Set<Long> autoArrange(boolean isReWrite) {
		IDataModel model = this.getModel();

		String type = (String) model.getValue(MultCol_Type);
		if ("0".equals(type)) {
			return this.autoArrangeByAccount(isReWrite);
		} else {
			return this.autoArrangeByAssgrp(isReWrite);
		}
	}

	/**
	 * Collects the dimension values that satisfy level or leaf mode, status, enable, org and
	 * assistant group filters; with isReWrite the first 240 become grid rows, each with the header
	 * account's direction. Returns an empty set when no dimension is chosen.
	 */
	private Set<Long> autoArrangeByAssgrp(boolean isReWrite) {
		Set<Long> resultSet = null;

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Object oAssgrpType = this.getModel().getValue("fieldname");
		Set<Long> ids = new HashSet<>();
		if (oAssgrpType != null) {
			List<QFilter> filters = new ArrayList<>();
			DynamicObject assisType = (DynamicObject) oAssgrpType;

			// The value field is rebound first so that ids written into the grid below resolve on
			// the dimension's entity.
			bindFlexFieldProp(assisType);

			String entityName = assisType.getString("valuesource.number");

			String levelType = (String) model.getValue(MultCol_ActLevelType);
			if ("1".equals(levelType)) {
				Object oLevel = model.getValue("accountlevel");
				if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin"));
					return resultSet;
				} else {
					// Here the level filter is added only when the entity has a mapped isleaf
					// property, rather than the full hasParent test used elsewhere.
					MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
					DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
					if (isleaf != null && !StringUtils.isBlank(isleaf.getAlias())) {
						filters.add(new QFilter("level", QCP.equals, Integer.parseInt((String) oLevel)));// 按级次索引
					}
				}
			} else {
				boolean hasParent = hasParent(entityName);
				if (hasParent) {
					filters.add(new QFilter("isleaf", QCP.equals, "1"));
				}
			}

			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
			DynamicProperty status = mainEntityType.getProperty("status");
			DynamicProperty enable = mainEntityType.getProperty("enable");
			// A property with a blank alias has no stored column, so status "C" and enable "1" are
			// required only when those columns exist.
			if (status != null && !StringUtils.isBlank(status.getAlias())) {
				filters.add(new QFilter("status", QCP.equals, "C"));
			}
			if (enable != null && !StringUtils.isBlank(enable.getAlias())) {
				filters.add(new QFilter("enable", QCP.equals, "1"));
			}
			// 过滤组织
			Long orgId = (Long) this.getModel().getValue("org_id");
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
			
			filters.add(orgFilter);
			
			// For an assistant category, rows are narrowed to the group whose number matches the
			// dimension's assistant type.
			String valuetype = assisType.getString("valuetype");
			if ("2".equals(valuetype)) {
				DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
				String number = valueSource.getString("number");
				filters.add(new QFilter("group.number", QCP.equals, number));
			}

			TableValueSetter vs = new TableValueSetter();
			vs.addField(MultCol_Entity_Value);
			vs.addField(MultCol_Entity_DC);

			DynamicObject account = (DynamicObject) this.getModel().getValue("account");
			// Direction defaults to "1" when no header account is chosen; otherwise the account's
			// dc maps to "1" or "0".
			String defaultDC = "1";
			if (account != null) {
				defaultDC = "1".equals(account.getString(MultCol_Entity_DC)) ? "1" : "0";
			}

			try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id",
					filters.toArray(new QFilter[0]), null);) {
				Long id;
				int i = 0;
				for (Row row : dSet) {
					id = row.getLong("id");
					vs.addRow(id, defaultDC);
					ids.add(id);
					// i counts added rows; with isReWrite the loop stops at 240, while without it
					// every matching id is collected.
					if (isReWrite && (++i >= MaxColumnSize)) {
						break;
					}
				}
			}

			// The grid is replaced in one batch inside beginInit/endInit only when rows were
			// found; otherwise the existing rows stay and a tip is shown.
			if (isReWrite) {
				if (vs.getCount() > 0) {
					model.beginInit();
					model.deleteEntryData(MultCol_Entity);
					model.batchCreateNewEntryRow(MultCol_Entity, vs);
					model.endInit();
					getView().updateView(MultCol_Entity);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("没有符合条件的核算维度值。",
							"MultColSchemeEditPlugin_5", "fi-gl-formplugin"));
				}
			}
		}

		resultSet = ids;

		return resultSet;
	}
	
	/**
	 * True only when the entity has parent, isleaf and level properties, each with a non-blank
	 * alias, i.e. a tree with stored level data; any missing one gives false.
	 */
	private boolean hasParent(String entityId) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		DynamicProperty parent = mainEntityType.getProperty("parent");
		DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
		DynamicProperty level = mainEntityType.getProperty("level");
		if (parent != null && !StringUtils.isBlank(parent.getAlias())
				&& isleaf != null && !StringUtils.isBlank(isleaf.getAlias())
				&& level != null && !StringUtils.isBlank(level.getAlias())) {
			return true;
		}

		return false;
	}
	
	/**
	 * Collects the parent's leaf descendants in leaf mode, or only the accounts exactly at the
	 * chosen level in level mode (the lookup allows levels up to it), and with isReWrite writes at
	 * most 240 of them with their directions.
	 */
	private Set<Long> autoArrangeByAccount(boolean isReWrite) {
		Set<Long> resultSet = null;

		IDataModel model = this.getModel();
		String actLevelType = (String) model.getValue(MultCol_ActLevelType);
		DynamicObject account = (DynamicObject) model.getValue("account");
		if (account == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择科目。", "MultColSchemeEditPlugin_6", "fi-gl-formplugin"));
			return resultSet;
		}

		Set<Long> ids = null;

		// 科目的有效期
		Long orgId = (Long) this.getModel().getValue("org_id");
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		String longNumber = account.getString("longnumber");
		QFilter endDateF = new QFilter("enddate", QCP.equals, GLUtil.getEndDate());

		// Leaf mode queries leaf accounts directly; level mode builds the level map and takes one
		// level, e.g. level 3 keeps only level-3 accounts of the subtree.
		if ("0".equals(actLevelType)) {
			// all end level
			ids = this.getAllLeafAccount(longNumber, orgFilter, endDateF);
		} else {
			Object oLevel = model.getValue("accountlevel");
			if (oLevel == null || StringUtils.isEmpty(oLevel.toString())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前选择级次为空。", "MultColSchemeEditPlugin_2", "fi-gl-formplugin"));
				return resultSet;
			}

			// all leaf and not leaf
			Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
			this.getAllChildAccount(longNumber, levelAndIdMap, orgFilter, endDateF);
			// No account at that level leaves ids null, which leads to the tip in the else branch
			// below.
			ids = levelAndIdMap.get(Integer.parseInt(oLevel.toString()));
		}
		resultSet = ids;

		if (isReWrite) {
			if (ids != null && ids.size() > 0) {
				model.deleteEntryData(MultCol_Entity);

				model.beginInit();
				// min(count, 240) rows are created up front; idxs maps loop positions to their new
				// row indexes.
				int[] idxs = model.batchCreateNewEntryRow(MultCol_Entity, Math.min(ids.size(), MaxColumnSize));

				int i = 0;

				Map<Long, String> idAndDCMap = new HashMap<>();
				// Directions for all ids come from one query; an account with empty dc keeps the
				// row's default direction.
				try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
						"id, dc", new QFilter[] { new QFilter("id", QCP.in, ids) }, null)) {
					for (Row row : dSet) {
						idAndDCMap.put(row.getLong("id"), row.getString(MultCol_Entity_DC));
					}
				}

				// ids is a HashSet, so rows follow its iteration order rather than account number
				// order, and the 240 kept ones are chosen in that order.
				for (Long id : ids) {
					model.setValue(MultCol_Entity_Act, id, idxs[i]);
					String accountDC = idAndDCMap.get(id);
					if (!StringUtils.isEmpty(accountDC)) {
						String dc = accountDC.equals("1") ? "1" : "0";
						model.setValue(MultCol_Entity_DC, dc, idxs[i]);
					}

					// At most MaxColumnSize rows were created before this loop, so when more
					// accounts match, the loop stops at the limit and leaves no empty rows.
					if (++i >= MaxColumnSize) {
						this.getView()
								.showTipNotification(String.format(ResManager.loadKDString("自动编排加载前%s行，达到报表允许上限。",
										"MultColSchemeEditPlugin_7", "fi-gl-formplugin"), MaxColumnSize));
						break;
					}
				}

				model.endInit();
				getView().updateView(MultCol_Entity);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("不存在当前级次下的科目下级。",
						"MultColSchemeEditPlugin_8", "fi-gl-formplugin"));
			}
		}

		return resultSet;
	}

	/**
	 * Lists the org's book types from its account books in query order and picks a default: the
	 * first with account type "1", a custom param "booktype" on first load if it is in the list,
	 * else the first one; with no book types nothing is changed.
	 */
	private void setEntityBookType(Long orgId, boolean isInitial) {
		Long defaultBookType = null;
		// 获取账簿类型，默认为主帐簿
		Set<Long> bookTypes = new LinkedHashSet<>();
		QFilter orgFiler = new QFilter("org", QCP.equals, orgId);
		DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook", "bookstype id, bookstype.accounttype type",
				new QFilter[] { orgFiler });
		for (DynamicObject bt : btCol) {
			bookTypes.add(bt.getLong("id"));
			if (defaultBookType == null && "1".equals(bt.getString("type"))) {
				defaultBookType = bt.getLong("id");
			}
		}

		if (isInitial) {
			Object oBookTypeId = this.getView().getFormShowParameter().getCustomParam("booktype");
			if (oBookTypeId != null) {
				Long bookTypeId = Long.valueOf(oBookTypeId.toString());
				if (bookTypes.contains(bookTypeId)) {
					defaultBookType = bookTypeId;
				}
			}
		}

		// 不存在主帐簿类型时，选择第一个
		if (defaultBookType == null && bookTypes.size() > 0) {
			defaultBookType = bookTypes.iterator().next();
		}

		if (defaultBookType == null)
			return;

		setBT(orgId, bookTypes, defaultBookType, isInitial);
	}

	/**
	 * Narrows the book type lookup to the org's types and hides the field when there is at most
	 * one; only on first load is the value written and the book loaded.
	 */
	private void setBT(Long orgId, Collection<Long> bookTypes, long defaultBookType, boolean isInitial) {
		BasedataEdit bookTypeEdit = (BasedataEdit) getControl("booktype");
		GlFormUtil.setF7ClickFilter(bookTypeEdit, new QFilter("id", QCP.in, bookTypes));
		getView().setVisible(bookTypes.size() > 1, "booktype");

		if (isInitial) {
			getModel().setValue("booktype", defaultBookType);
			setBook(orgId, defaultBookType);
		}
	}

	/**
	 * Reads the books for the org and book type and keeps the base currency of the first one, or 0
	 * when none is found; 0 matches the extra "0" item added by getCurrencyItems.
	 */
	private void setBook(Long orgId, Long bookTypeId) {
		IDataModel model = this.getModel();
		Set<Long> childOrgSet = new HashSet<>();
		childOrgSet.add(orgId);
		List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
		long defaultBaseCur = 0L;
		for (int i = 0; i < bookInfoList.size(); i++) {
			AccountBookInfo book = bookInfoList.get(i);
			// 账簿基本货币
			long baseCurrencyId = book.getBaseCurrencyId();
			if (i == 0) {
				defaultBaseCur = baseCurrencyId;
			}
		}
		// The account is cleared because a new org or book type can make the old account invalid.
		model.setValue("account", null);
		model.setValue("currency", defaultBaseCur);
	}

	/**
	 * Builds level options for account columns, then fixes or frees the column type from the
	 * account's flags; with isInitial it also fills empty number and name, picks the first
	 * dimension and clears the grid.
	 */
	private void bindAccountInfo(DynamicObject account, boolean isInitial) {
		if (account == null)
			return;

		String multColType = getMultColType();
		if ("0".equals(multColType)) {
			// 科目分层。
			Map<Integer, Set<Long>> levelAndIdMap = new HashMap<>();
			// 科目的有效期
			Long orgId = (Long) this.getModel().getValue("org_id");
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
			QFilter endDateF = new QFilter("enddate", QCP.equals, GLUtil.getEndDate());
			this.getAllChildAccount(account.getString("longnumber"), levelAndIdMap, orgFilter, endDateF);

			// Levels run from the parent's level to the deepest level found in its subtree, e.g. a
			// level-2 parent with children down to level 4 gives options 3 and 4.
			int maxLevel = account.getInt("level");
			int minLevel = maxLevel;
			for (Integer level : levelAndIdMap.keySet()) {
				if (level.compareTo(maxLevel) > 0) {
					maxLevel = level;
				}
			}

			bindAcctLevel(minLevel, maxLevel, isInitial);

			this.getView().setEnable(Boolean.TRUE, MultCol_ActLevelType);
		}

		boolean isAssist = account.getBoolean("isassist");
		boolean isLeaf = account.getBoolean("isleaf");
		// An assist leaf account allows only dimension columns, a non-assist account only account
		// columns, and an assist non-leaf account leaves the choice open.
		if (isAssist) {
			if (isLeaf) {
				this.getView().setEnable(Boolean.FALSE, MultCol_Type);
				this.getModel().setValue(MultCol_Type, "1");
			} else {
				this.getView().setEnable(Boolean.TRUE, MultCol_Type);
			}
		} else {
			this.getView().setEnable(Boolean.FALSE, MultCol_Type);
			this.getModel().setValue(MultCol_Type, "0");
		}

		if (isInitial) {
			if (StringUtils.isEmpty(this.getModel().getValue("number").toString())) {
				this.getModel().setValue("number", account.get("number"));
			}

			ILocaleString name = (ILocaleString) this.getModel().getValue("name");
			if (name == null || (StringUtils.isEmpty(name.getLocaleValue()))) {
				this.getModel().setValue("name", account.get("name"));
			}

			Long accountId = account.getLong("id");
			// The first dimension on the account is the default; with none, the dimension is
			// cleared.
			List<Long> flexIds = queryFlexField(accountId);
			if (flexIds.size() > 0) {
				this.getModel().setValue(MultCol_AssgrpType, flexIds.get(0));
				bindAssgrpProp((DynamicObject) this.getModel().getValue(MultCol_AssgrpType), true);
			} else {
				this.getModel().setValue(MultCol_AssgrpType, null);
			}

			this.getModel().deleteEntryData(MultCol_Entity);
		}
	}

	/**
	 * Offers levels minLevel+1 through maxLevel as string items; on first load selects the first
	 * one, or "0" when the range is empty, e.g. minLevel equal to maxLevel.
	 */
	private void bindAcctLevel(int minLevel, int maxLevel, boolean isInitial) {
		List<ComboItem> list = new ArrayList<>(maxLevel - minLevel);
		for (int i = minLevel + 1; i <= maxLevel; i++) {
			ComboItem item = new ComboItem();

			String viewStr = String.valueOf(i);

			item.setCaption(new LocaleString(viewStr));
			item.setValue(viewStr);

			list.add(item);
		}

		ComboEdit levelEdit = (ComboEdit) this.getControl("accountlevel");
		levelEdit.setComboItems(list);
		levelEdit.setMustInput(true);

		if (isInitial) {
			if (list.size() > 0) {
				this.getModel().setValue("accountlevel", list.get(0).getValue());
			} else {
				this.getModel().setValue("accountlevel", "0");
			}
		}
	}

	/**
	 * Returns the assist item ids on the account's check item rows whose value type is "1" or "2",
	 * one per matching row in query order.
	 */
	protected List<Long> queryFlexField(Long accountId) {
		QFilter accFilter = new QFilter("id", QCP.equals, accountId);

		String[] types = new String[] { "1", "2" };
		QFilter typeFilter = new QFilter("checkitementry.asstactitem.valuetype", QCP.in, types);

		List<Long> result = new ArrayList<>();

		try (
				DataSet dSet = QueryServiceHelper.queryDataSet(
						this.getClass().getName() + ".queryFlexField", "bd_accountview", 
						"checkitementry.asstactitem assist",
						new QFilter[] { accFilter, typeFilter }, null);) {
			for (Row row : dSet) {
				result.add(row.getLong("assist"));
			}
		}

		return result;
	}

	/**
	 * Returns the ids of every account flagged isassist, with no org, table or date filter.
	 */
	private Set<Long> queryFlexAccount() {
		Set<Long> result = new HashSet<>();

		try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".queryFlexAccount", "bd_accountview", "id",
				new QFilter[] { new QFilter("isassist", QCP.equals, "1") }, null);) {
			for (Row row : dSet) {
				result.add(row.getLong("id"));
			}
		}

		return result;
	}

	/**
	 * Fills levelAndIdMap with the ids of accounts whose long number starts with longNumber,
	 * grouped by level, within the current account table and the given org and end date filters.
	 */
	private void getAllChildAccount(String longNumber, Map<Integer, Set<Long>> levelAndIdMap, QFilter orgFilter,
			QFilter endDateF) {
		Long accountTableId = (Long) this.getModel().getValue("accounttable_id");

		Long id;

		try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id,level",
				new QFilter[] { new QFilter("longnumber", QCP.like, longNumber + "%"),
				new QFilter("accounttable", QCP.equals, accountTableId), orgFilter,
				endDateF }, null);) {
			for (Row row : dSet) {
				id = row.getLong("id");
				Integer level = row.getInteger("level");

				// A set is created the first time a level is seen, so the map only has keys for
				// levels that exist.
				Set<Long> ids = levelAndIdMap.get(level);
				if (ids == null) {
					ids = new HashSet<>();
					levelAndIdMap.put(level, ids);
				}

				ids.add(id);
			}
		}
	}

	/**
	 * Same prefix, account table, org and end date filters as getAllChildAccount, limited to leaf
	 * accounts and returned as one flat set.
	 */
	private Set<Long> getAllLeafAccount(String longNumber, QFilter orgFilter,
			QFilter endDateF) {
		Long accountTableId = (Long) this.getModel().getValue("accounttable_id");

		Long id;
		Set<Long> actIds = new HashSet<>();

		try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAllLeafAccount", "bd_accountview", "id",
				new QFilter[] { new QFilter("longnumber", QCP.like, longNumber + "%"),
						new QFilter("accounttable", QCP.equals, accountTableId),
						new QFilter("isleaf", QCP.equals, "1"), orgFilter,
						endDateF }, null);) {
			for (Row row : dSet) {
				id = row.getLong("id");
				actIds.add(id);
			}
		}

		return actIds;
	}

	/**
	 * Fills the currency combo; it is called from afterBindData so the items exist before a
	 * currency value is shown.
	 */
	private void initCurrency() {
		ComboEdit currency = (ComboEdit) getControl("currency");
		currency.setComboItems(getCurrencyItems());
	}

	/**
	 * One item per currency, keyed by its id as a string, plus a final item with value "0" that
	 * stands for the combined base currency.
	 */
	private List<ComboItem> getCurrencyItems() {
		List<ComboItem> currColl = new ArrayList<>();

		DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", null);
		for (DynamicObject obj : coll) {
			ComboItem item = new ComboItem();

			item.setValue(obj.getString("id"));
			item.setCaption(new LocaleString(obj.getString("name")));

			currColl.add(item);
		}

		ComboItem baseCur = new ComboItem();

		baseCur.setValue("0");
		baseCur.setCaption(new LocaleString(
				ResManager.loadKDString("综合本位币", "MultColSchemeEditPlugin_9", "fi-gl-formplugin")));
		currColl.add(baseCur);

		return currColl;
	}
}
