/*
 * Serves as a single-selection voucher picker list that returns the chosen voucher id to the
 * calling form. The caller's custom parameters org, booktype and accounttable describe the
 * destination, and they are read and parsed on each use. setFilter hides three kinds of vouchers:
 * those already related to the destination book, those whose sourcetype is "1" or "2", and those
 * outside the filtered org. filterContainerInit, filterContainerBeforeF7Select and
 * filterContainerSearchClick each remove the destination book type from the book-type choices when
 * the filtered org equals the destination org.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证列表 F7，仅支持单选
 */
public class MainVoucherListF7 extends AbstractListPlugin implements ClickListener {

	/**
	 * Used only in itemClick, to check that the common assist dimensions of the voucher's account
	 * table can be carried to the destination account table.
	 */
	private final ISynBookCommonService synBookCommonService = GLServiceFactory.getService(ISynBookCommonService.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册按钮条件回调
		addItemClickListeners(new String[]{"btnok"});
	}

	/**
	 * Only the btnok item is handled, and only the first selected row's primary key is used. With
	 * no selection nothing happens and the view stays open.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
		if (!"btnok".equals(evt.getItemKey())) {
			return;
		}
		if (selectedRows != null && !selectedRows.isEmpty()) {
			Object voucherId = selectedRows.get(0).getPrimaryKeyValue();
			// The source account table is the one in force for the voucher's org, book type and
			// period. If its common dimensions fail verification against the table from the
			// accounttable parameter, a tip is shown and no data is returned.
			if (CommonAssistUtil.isCommonAssistEnabled()) {
				DynamicObject voucherDyn = BusinessDataServiceHelper
						.loadSingle(voucherId, "gl_voucher", "org,booktype,period");
				ComAssistTable tarComAssistTable = ComAssistTable.get(getDestAccountTableId());
				//使用当期科目表
				long srcAccountTableId = AccountRefUtils
						.getCurPeriodAccountTableId(voucherDyn.getLong("org.id"), voucherDyn.getLong("booktype.id"),
								voucherDyn.getLong("period.id"));
				ComAssistTable srcComAssistTable = ComAssistTable.get(srcAccountTableId);
				// 校验源科目表辅助属性是否可以折算到目标科目表
				if (!synBookCommonService.verifyCommonAssist(srcComAssistTable, tarComAssistTable)) {
					getView().showTipNotification(ResManager.loadKDString("科目表的公共维度不一致时不支持折算。", "SynBookVoucherService_27",
							GLApp.instance.mServiceModule()));
					return;
				}
			}
			// The id is handed back to the parent before the view closes.
			getView().returnDataToParent(voucherId);
			getView().close();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Finds source voucher ids already linked through gl_voucher_relation from a book of the
		// filtered org and book type to the destination org and book type. Those ids are excluded
		// below, so a voucher already carried to this destination is not offered again.
		QFBuilder vchQF = new QFBuilder();
		vchQF.add("srcbook.org", "=", GLUtil.getCustomFilterId(getView(), "org.id")).add("srcbook.bookstype.id", "=", GLUtil.getCustomFilterId(getView(), "booktype.id")).add("destbook.org", "=", getDestOrgId()).add("destbook.bookstype", "=", getDestBookTypeId());
		DynamicObjectCollection dyns = QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid", vchQF.toArray());
		List<Long> exIds = new ArrayList(10);
		// A null or empty result leaves exIds empty.
		if (dyns != null && dyns.size() > 0) {
			for (DynamicObject dyn : dyns) {
				exIds.add(dyn.getLong("srcvoucherid"));
			}
		}

		QFilter filterOrg = new QFilter("org.id", "=", GLUtil.getCustomFilterId(getView(), "org.id"));
		QFilter sourceFilter = new QFilter("sourcetype", "not in", new String[]{"1", "2"});
		QFilter exIdF = new QFilter("id", "not in", exIds);
		// These are added to the filters already in the event rather than replacing them.
		QFilter[] filter = {filterOrg, sourceFilter, exIdF};
		List<QFilter> qFilters = e.getQFilters();
		qFilters.addAll(Arrays.asList(filter));
	}

	/**
	 * 过滤组织
	 */
	public void filterColumnSetFilter(SetFilterEvent args) {
		// Only the org.name column is restricted, to accounting orgs the user may view for that
		// column's entity.
		if ("org.name" .equals(args.getFieldName())) {
			FilterColumn column = (FilterColumn) args.getSource();
			String entityId = column.getEntityType().getName();
			QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
			args.getQFilters().add(filter);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		// The org parameter must be present and numeric, otherwise this line throws.
		long cusOrgId = Long.parseLong(paramMap.get("org") .toString());
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		Optional<FilterColumn> orgFilterColumn = commonFilterColumns.stream().filter(x -> "org.name" .equals(x.getFieldName())).findFirst();
		if (orgFilterColumn.isPresent()) {
			CommonFilterColumn commFilter = (CommonFilterColumn) orgFilterColumn.get();
			// The org filter defaults to the destination org passed by the caller.
			commFilter.setDefaultValues(new Object[]{paramMap.get("org") .toString()});
		}
		Optional<FilterColumn> nameFilterColumn = commonFilterColumns.stream().filter(x -> "booktype.name" .equals(x.getFieldName())).findFirst();
		if (nameFilterColumn.isPresent()) {
			CommonFilterColumn commFilter = (CommonFilterColumn) nameFilterColumn.get();
			// 控件的值没有设置时取参数设置的
			List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
			// With no current org value, the org ids come from the org.name column's default
			// values, or an empty list if that column is absent.
			if (CollectionUtils.isEmpty(orgIds)) {
				orgIds = commonFilterColumns.stream()
						.filter(f -> f.getFieldName().equals("org.name")) 
						.findFirst().map(f -> BDUtil.extractToList(f.getDefaultValues(), defVal -> Long.parseLong(defVal.toString())))
						.orElseGet(() -> Collections.emptyList());
			}
			// 获得账簿类型
			List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
			// 如果组织的账簿类型下拉包含凭证本身的账簿类型，过滤掉
			String cusBookType = paramMap.get("booktype") .toString();
			long orgId = 0;
			// With exactly one selected org, that org is used; otherwise the first default of the
			// org column is used, and orgId stays 0 if there is none.
			if (orgIds != null && orgIds.size() == 1) {
				orgId = orgIds.get(0);
			} else {
				List<Object> defaultOrgValues = orgFilterColumn.get().getDefaultValues();
				if (defaultOrgValues != null && defaultOrgValues.size() > 0) {
					orgId = Long.parseLong(defaultOrgValues.get(0) .toString());
				}
			}
			// Example: the caller passes org 100 and booktype 7, and the resolved org is 100. Book
			// type 7 is removed from the combo, so the destination book type cannot be picked as
			// the source.
			if (orgId == cusOrgId) {
				comboItems.removeIf(x -> x.getValue().equals(cusBookType));
			}
			commFilter.setComboItems(comboItems);
			// If no book type remains, the default becomes "0"; otherwise it is the first
			// remaining item.
			String defBookType = comboItems.isEmpty() ? "0" : comboItems.get(0).getValue();
			commFilter.setDefaultValue(defBookType);
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String field = args.getFieldName();
		// Limits the book-type F7 to the book types of the currently filtered org. Without an org
		// value, no restriction is added.
		if (field.equals("booktype.id")) {

			FormShowParameter formShowParameter = getView().getFormShowParameter();
			Map<String, Object> paramMap = formShowParameter.getCustomParams();
			long cusOrgId = Long.parseLong(paramMap.get("org") .toString());
			Long orgId = GLUtil.getCustomFilterId(getView(), "org.id");
			if (orgId == null) {
				return;
			}
			List<Long> bookTypeIds = AccSysUtil.getAllBookTypeByOrg(orgId);
			// For the destination org, the destination book type is taken out of the allowed ids.
			if (orgId.compareTo(cusOrgId) == 0) {
				long targetBookTypeId = Long.parseLong(paramMap.get("booktype") .toString());
				bookTypeIds.remove(targetBookTypeId);
			}
			args.addCustomQFilter(new QFilter("id", "in", bookTypeIds));

		}
	}

	/**
	 * 快捷过滤框点击
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
		List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
		// Acts only when the book-type filter holds a limited value.
		Optional<FilterValues> optionalFilterValues = customFilterValuesList.stream().filter(filterValues -> filterValues.getFieldName().equals("booktype.id") && !filterValues.unlimitedValue()).findFirst();
		if (optionalFilterValues.isPresent()) {
			// 根据选择的组织处理账簿类型值
			FilterValues filterValues = optionalFilterValues.get();
			List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
			if (orgIds != null && !orgIds.isEmpty()) {
				List<ComboItem> bookTypeComboList = AccSysUtil.getBookTypeCombo(orgIds);
				if (!bookTypeComboList.isEmpty()) {
					// Only the first selected org is compared with the destination org.
					Long orgId = orgIds.get(0);
					FormShowParameter formShowParameter = getView().getFormShowParameter();
					Map<String, Object> paramMap = formShowParameter.getCustomParams();
					Long cusOrgId = Long.parseLong(paramMap.get("org") .toString());
					if (orgId.compareTo(cusOrgId) == 0) {
						bookTypeComboList.removeIf(x -> x.getValue().equals(paramMap.get("booktype") .toString()));
					}
				}
				// If no book type is allowed, the values become a single empty string. Otherwise,
				// chosen values outside the allowed set are dropped, and the first allowed type is
				// used if none survive. Example: allowed [7, 8] turns chosen {7, 9} into {7}, and
				// chosen {9} into {7}.
				if (bookTypeComboList.isEmpty()) {
					filterValues.getValues().clear();
					filterValues.getValues().add("");
				} else {
					Set<String> bookTypeSet = bookTypeComboList.stream().map(ComboItem::getValue).collect(Collectors.toSet());
					filterValues.getValues().removeIf(x -> !bookTypeSet.contains(x.toString()));
					if (filterValues.getValues().isEmpty()) {
						filterValues.getValues().add(bookTypeComboList.get(0).getValue());
					}
				}
			}
		}
	}

	/**
	 * String.valueOf turns a missing parameter into "null", which makes the parse throw.
	 */
	private long getDestOrgId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		return Long.parseLong(String.valueOf(paramMap.get("org")));
	}

	private long getDestBookTypeId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		return Long.parseLong(String.valueOf(paramMap.get("booktype")));
	}

	/**
	 * Read only when common assist is enabled.
	 */
	private long getDestAccountTableId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> paramMap = formShowParameter.getCustomParams();
		return Long.parseLong(String.valueOf(paramMap.get("accounttable")));
	}
}
