/*
 * Supplies the account field's query filters for the voucher edit view. The F7 selection dialog
 * and entry grid row population both start from the same base list: the current account table,
 * manual accounts only, and a non-budget account filter when the voucher is not a budget voucher.
 * Row population also appends the filters already held by the account edit control.
 */
package kd.fi.gl.formplugin.voucher.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.filter.IFilterListener;

public class AccountFilterListener implements IFilterListener {

    @Override
    public String filterField() {
        return "account";
    }

    @Override
    public List<QFilter> beforeF7Select(VoucherEditView voucherEditView, BeforeF7SelectEvent beforeF7SelectEvent) {
        return getCommonFilters(voucherEditView);
    }

    @Override
    public List<QFilter> entryGridSetRowData(VoucherEditView voucherEditView, EntryGridSetRowDataEvent event) {
        // getCommonFilters builds a new ArrayList on each call, so appending the control's filters
        // below does not change what beforeF7Select returns.
        List<QFilter> commonFilters = getCommonFilters(voucherEditView);
        AccountEdit accountEdit = (AccountEdit) voucherEditView.getVchFormView().getControl("account");
        List<QFilter> qFilters = accountEdit.getQFilters();
        commonFilters.addAll(qFilters);
        return commonFilters;
    }

    /**
     * 分录科目过滤
     */
    private List<QFilter> getCommonFilters(VoucherEditView voucherEditView) {
        // A capacity of three matches the most filters this method can add: table, manual flag and
        // the optional non-budget filter.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=", voucherEditView.getValueGetter().getAccountTableId()));
        filters.add(new QFilter("ismanual", "=", true)); //只包含手工科目
        // 非预算时追加非预算科目过滤
        if (!voucherEditView.getValueGetter().isBudget()) {
            filters.add(AccountType.buildNonBudgetFilter());
        }
        return filters;
    }

}
