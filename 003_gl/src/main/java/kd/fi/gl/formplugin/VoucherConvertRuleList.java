/*
 * Voucher conversion rule list plugin that settles which organization the list works under and
 * hands it on when a new rule is opened. While the filter panel is set up it caches the
 * use-organization filter value in the page cache under "org", and picks a default organization
 * when the filter has no value. When a new bill is about to open, it reads that cached value back,
 * opens the form in a main new tab and passes the organization and an account book type id as
 * custom parameters. beforeShowBill therefore depends on the value filterContainerInit left in the
 * cache.
 */
package kd.fi.gl.formplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * @category 凭证转换规则列表插件
 */
public class VoucherConvertRuleList extends AbstractListPlugin implements ClickListener {
    private static final String ORG = "org";
    private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    private static final String ID = "id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Long orgId = GLUtil.getCustomFilterId(getView(), "useorg.id");
        // Cached at once so later events see the filter's current value; the useorg branch below
        // overwrites it when a default has to be chosen.
        getPageCache().put(ORG, orgId + "");
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // The cast assumes every common filter column is a CommonFilterColumn; any other kind
            // would throw ClassCastException.
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "useorg.id":
                    List<ComboItem> comboItems = commFilter.getComboItems();
                    // With no options there is nothing to default to, so the column is left as it
                    // is.
                    if (comboItems == null || comboItems.isEmpty()) {
                        break;
                    }
                    long bussOrg = AccSysUtil.getDefaultOrgId(((ListView) getView()).getBillFormId(), true, PermissonType.VIEW);// 默认业务组织
                    // A default is chosen only when the user has no selected value; an existing
                    // selection is kept.
                    if (orgId == null) {// 无筛选值用默认核算组织
                        int i = 0;
                        for (ComboItem com : comboItems) {
                            // For example, with options 101 and 205 and a default of 205, orgId
                            // becomes 205; with a default of 300 nothing matches, i stays 0, and
                            // orgId becomes 101, the first option.
                            if (Long.parseLong(com.getValue()) == bussOrg) {
                                i++;
                                orgId = Long.parseLong(com.getValue());
                                break;
                            }
                        }
                        if (i == 0) {// 如果没找到默认核算组织在筛选项，值置为第一个有权限的核算组织
                            orgId = Long.valueOf(comboItems.get(0).getValue());
                        }
                        commFilter.setDefaultValue(orgId + "");// 设置过滤控件的初始值
                        getPageCache().put("org", orgId + "");
                        AccSysUtil.dealCacheOrgCustomFilter(filterColumn, getPageCache());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only new rules get the tab and the parameters; opening an existing rule passes through
        // unchanged.
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()) {
            BillShowParameter showParam = e.getParameter();
            showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String orgid = getPageCache().get(ORG);
            // Without a cached organization the new rule can't be scoped, so opening stops with a
            // business error.
            if (orgid == null) {
                throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "VoucherConvertRuleList_0", "fi-gl-formplugin", new Object[0]));
            }
            // Takes one account book type whose accounttype is 1 and passes its id on. dyn is used
            // without a null check, so such a type must exist.
            DynamicObject dyn = QueryServiceHelper.queryOne(BD_ACCOUNTBOOKSTYPE, ID,
                    new QFilter("accounttype", "=", "1").toArray());
            showParam.setCustomParam("sourceaccbooktype", dyn.getLong(ID));
            showParam.setCustomParam("org", orgid);
        }
    }

}
