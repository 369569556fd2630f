/*
 * Supplies extra account filters for the auto transfer account field, both for its F7 selection
 * list and for each row of the autotransentry grid. Both paths return an empty list until the edit
 * model holds an organization and a book type. Once both are set, they build a common filter from
 * the transfer type, the book's budget flag and the account version filter of AutoTransService.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;

public class AutoTransAccFilter implements IEntryFilterListener {
    @Override
    public String filterField() {
        return AutoTransConstant.Entry_Key_Account.getKey();
    }

    @Override
    public List<QFilter> beforeF7Select(EditView editView, BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> filterList = new ArrayList<>();
        if (checkOrgBook(editView)) {
            return filterList;
        }
        return this.getCommonFilter(editView);
    }

    @Override
    public String filterEntryField() {
        return "autotransentry";
    }

    @Override
    public List<QFilter> entryGridSetRowData(EditView editView, EntryGridSetRowDataEvent entryGridSetRowDataEvent) {
        List<QFilter> filterList = new ArrayList<>();
        if (checkOrgBook(editView)) {
            return filterList;
        }
        // Row filters start from the filters already on the account control, then add the common
        // filter.
        BasedataEdit acctTarget = (BasedataEdit) editView.getFormView().getControl(this.filterField());
        filterList.addAll(acctTarget.getQFilters());
        filterList.addAll(getCommonFilter(editView));
        return filterList;
    }


    boolean checkOrgBook(EditView editView) {
        IDataModel editModel = editView.getEditModel();
        DynamicObject org = (DynamicObject) editModel.getValue(Constant.Entity_Org.toString(editView.getEntityId()));
        DynamicObject bookType = (DynamicObject) editModel.getValue(Constant.Entity_AccountBookType.toString(editView.getEntityId()));
        return org == null || bookType == null;
    }

    /**
     * 过滤出公共筛选条件
     */
    List<QFilter> getCommonFilter(EditView editView) {
        IDataModel editModel = editView.getEditModel();
        Object transType = editModel.getValue("transfertype");
        QFilter customFilter = null;
        // Only the string value "2" matches, and in that case the account type is restricted as
        // described below.
        if ("2".equals(transType)) {
            //转账类型为2时限定科目类型，并排除类型2中的跨币种核算科目
            customFilter = QFilter.of("(accounttype.accounttype=? and ischangecurrency='0') or accounttype.accounttype=?", "2", "4");
        }
        // The scheme is rebuilt from the current data entity, so each call sees the latest
        // organization and book values.
        AutoTransScheme autoTransScheme = new AutoTransScheme(editModel.getDataEntity(true));
        AutoTransService autoTransService = new AutoTransService(autoTransScheme);
        // For a non-budget book, the non-budget account filter is joined with "and" to the type
        // filter, or becomes the only custom filter when the transfer type is not "2".
        if (!autoTransScheme.getAccountBookInfo().isBudget()) {
            customFilter = customFilter == null ? AccountType.buildNonBudgetFilter()
                    : customFilter.and(AccountType.buildNonBudgetFilter());
        }
        // customFilter is still null here when the transfer type is not "2" and the book is a
        // budget book.
        return autoTransService.getAccountFilterInVersion(customFilter, false).toList();
    }
}
