/*
 * Drives the filter panel and list behaviour shared by period-end processing lists. Filter setup,
 * F7 lookups, search and list queries all key off the org field and a book-type field whose key is
 * derived from the bill form id, so the book types offered follow the chosen orgs.
 * filterContainerInit keeps its defaults in the page cache under "initorg" and "initbt" and
 * records first initialisation under the isFirst key. Opened bills receive the org and book-type
 * values, and finished operations can trigger a voucher query or a refresh.
 */
package kd.fi.gl.formplugin;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;

public class AbstractFinalProcessList extends AbstractListPlugin {

    /**
     * Page-cache key that stays empty until the first filterContainerInit finishes, which lets
     * that first run take org ids from the org column's defaults.
     */
    private static final String IS_FIRST = "isFirst";
    /**
	 * 获取核算账簿类型字段标识
	 */
	private String getBookTypeField() {
		IListView listView = (IListView) getView();
		String billFormId = listView.getBillFormId();
		// Each list entity can name its book-type field differently, so the key is looked up from
		// the bill form id on every call.
		return FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billFormId);
	}

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The amortisation scheme list sorts by number while the other lists sort by billno, both
        // after org in descending order.
        if ("gl_voucheramortacheme".equals(((BillList) e.getSource()).getBillFormId())) {
            e.setOrderBy("org desc,number");
        } else {
            e.setOrderBy("org desc,billno");
        }
		boolean hasBookType = false;
		for (QFilter filter: e.getQFilters()) {
			if (filter.getProperty().startsWith(getBookTypeField())) {
				hasBookType = true;
				break;
			}
		}
		// 账簿数据权限
		if (!hasBookType) {
			List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
			if (null != ids) {
				e.getQFilters().add(new QFilter(getBookTypeField(), "in", ids));
			}
		}
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        IListView listView = (IListView) getView();
        String billFormId = listView.getBillFormId();
        String field = args.getFieldName();
        // Org lookups are limited to accounting orgs the user may view for this form. Book-type
        // lookups are limited to the book types of the orgs currently chosen in the filter.
        if (field.startsWith("org.")) {
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList(billFormId, false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        }
        else if (field.startsWith(getBookTypeField())) {
			List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
			List<Long> ids = AccSysUtil.getBookTypeIdList(orgIds);
			if (null != ids) {
				args.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String,List<Map<String,List<Object>>>> filValues = args.getFilterValues();
        List<Map<String,List<Object>>> customFils = filValues.get("customfilter");
        if (customFils == null || customFils.size()==0) {
            return;
        }
        // Checks the chosen book type against those available for the chosen orgs. A value not
        // among them is replaced by the first available one, or by an empty string when none
        // exist. For example, orgs offering book types A and B with C chosen leave A in the
        // filter.
        boolean isClear = true;
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(),"org.id");
        if (orgIds.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
        for (Map<String,List<Object>> map : customFils) {
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if (!fieldName.startsWith(getBookTypeField())) continue;
            // An empty book-type value ends the whole check and leaves the filter unchanged.
            if (CollectionUtils.isEmpty(val) || "".equals(val.get(0))) break;
            for (ComboItem ci : comboItems) {
                if (ci.getValue().equals(val.get(0).toString())) {
                    isClear = false;
                    break;
                }
            }
            if (isClear) {
                val.clear();
                if (comboItems.size() > 0) {
                    val.add(comboItems.get(0).getValue());
                }
                else {
                    val.add("");
                }
            }
        }
    }


    @Override
	public void filterContainerInit(FilterContainerInitArgs args)
    {
        super.filterContainerInit(args);
        IListView listView = (IListView) getView();
        String billFormId = listView.getBillFormId();
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(),"org.id");
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext())
        {
            CommonFilterColumn commFilter = (CommonFilterColumn) iterator.next();
            String fieldName = commFilter.getFieldName();
            if (fieldName.startsWith("org."))// 如果是组织
            {
                List<ComboItem> comboItems = AccSysUtil
                    .getAcctOrgComboItem(billFormId, false, PermissonType.VIEW, orgIds);
                commFilter.setComboItems(comboItems);

                // An org passed in the form's custom parameters wins. A blank or "0" value falls
                // back to the current user's org if it is listed, else the first item, and then to
                // AccSysUtil's default org when that org is among the items.
                String orgFilterObjId = (String)paramMap.get("org");
                if (StringUtils.isBlank(orgFilterObjId) || "0".equals(orgFilterObjId)) {
                    if ((null != comboItems) && (comboItems.size() > 0)) {
                        String defaultOrgid = getDefaultId(comboItems);
                        long orgId = AccSysUtil.getDefaultOrgId(billFormId, false, PermissonType.VIEW);

                        Collection<Long> allOrgId = AccSysUtil.getAllOrgIdByComboItems(comboItems);
                        if (allOrgId.contains(orgId)) {
                            defaultOrgid = String.valueOf(orgId);
                        }
                        commFilter.setDefaultValue(defaultOrgid);
                        getPageCache().put("initorg", defaultOrgid);
                    }
                } else {
                    commFilter.setDefaultValue(orgFilterObjId);
                    getPageCache().put("initorg", orgFilterObjId);
                }
                // On the first initialisation, or when no org was read from the filter, the org
                // ids come from this column's default values. A book-type column handled later in
                // this loop then lists book types for the default org.
                if (StringUtils.isBlank(getPageCache().get(IS_FIRST)) || orgIds == null) {
                    List<Object> defaultValue = commFilter.getDefaultValues();
                    orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                }
            }
			else if (fieldName.startsWith(getBookTypeField())) {
				List<ComboItem> comboItems = null;
				// Without org ids the column keeps its existing combo items. The default is the
				// first item, or null when there are none, and is cached as "initbt".
				if (null != orgIds && !orgIds.isEmpty()) {
					comboItems = AccSysUtil.getBookTypeCombo(orgIds);
					commFilter.setComboItems(comboItems);
				}
				else {
					comboItems = commFilter.getComboItems();
				}
				String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
				commFilter.setDefaultValue(defBookType);
				getPageCache().put("initbt", defBookType);
			}
        }
        // Setting isFirst only after the loop means every column in the first run is treated as
        // first.
        if (getPageCache().get(IS_FIRST) == null) {
            getPageCache().put(IS_FIRST, "false");
        }
    }

    /**
     * Returns the current request org's id when it appears among the items, otherwise the first
     * item's value. Items with empty values are skipped, and callers must pass a non-empty list.
     */
    private String getDefaultId(List<ComboItem> items) {
        Long currOrgId = RequestContext.get().getOrgId();
        for (int i = 0; i < items.size(); ++i)
        {
            if (null != items.get(i) && items.get(i).getValue().length() != 0) {
                Long nextId = Long.valueOf(items.get(i).getValue());
                if (nextId.longValue() == currOrgId.longValue()) {
                    return currOrgId.toString();
                }
            }
        }
        String defaultStr = items.get(0).getValue();
        return defaultStr;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing the form opened under the voucherback action refreshes the list.
        if ("voucherback".equals(actionId)) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        IListView listView = (IListView) getView();
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The voucher query view opens only when the queryvoucher operation succeeded.
        if("queryvoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()){
        	FPFormUtil.queryVcouher(listView);
		}
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Passes the list's org and book-type values to the bill being opened. A new bill also
        // gets the common assist filter.
        PeriodEndingSolveUtil.setCustomParamsToBill(e, getView(), getOrgKey());
        PeriodEndingSolveUtil.setCustomParamsToBill(e, getView(), getBookTypeKey());
        if(BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()){
            PeriodEndingSolveUtil.setComAssistFilterToBill(e, getView());
        }
    }

    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
    }

    protected String getOrgKey(){
        // The entity's field-key pair holds the org key first and the book-type key second.
        return FieldConfig.getOrgAndBookTypeFieldKey(((ListView) getView()).getListModel().getEntityId()).item1;
    }
    protected String getBookTypeKey(){
        return FieldConfig.getOrgAndBookTypeFieldKey(((ListView) getView()).getListModel().getEntityId()).item2;
    }
}
