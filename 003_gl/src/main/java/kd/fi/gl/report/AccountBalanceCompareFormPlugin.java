/*
 * Drives the report that compares account balances between a source book and a target organization
 * and book type. registerListener limits both book type pickers to types that have an account book
 * in the relevant organization. propertyChanged keeps the target account table and the end period
 * consistent with the current selections. verifyQuery blocks a query when the target book type is
 * missing, when no target book exists, when period types differ, or when source and target are the
 * same. processRowData then shows amounts by balance direction and blanks repeated target columns.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 科目余额对比表插件
 */
public class AccountBalanceCompareFormPlugin extends AbstractReportFormPlugin {

    /**
     * Compared with the account's "dc" value. Any other value, including null, is handled as a
     * credit-direction account.
     */
    private static final String DC_DEBIT = "1";

    private static final String TO_ORG = "toorg";
    private static final String TO_BOOKTYPE = "tobooktype";
    private static final String TO_ACCOUNTTABLE = "toaccounttable";

    @Override
    public void registerListener(EventObject eventObject) {
        IDataModel model = this.getModel();
        // The F7 filters below read the organization ids when the picker opens, so they follow
        // later changes to org or toorg.
        BasedataEdit sourceAccountType = (BasedataEdit) this.getControl("booktype");
        sourceAccountType.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            QFilter orgf = new QFilter("org", "=", model.getValue("org_id"));
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
                    new QFilter[]{orgf});
            // Duplicate type ids are added once per book, which does not change the result of the
            // "in" filter.
            List<Long> typeid = new ArrayList<>(2);
            if (books != null) {

                for (DynamicObject book : books) {

                    typeid.add(book.getLong("bookstype"));
                }
            }

            // Book types are limited to those that have an account book in the chosen
            // organization. With no books the "in" list is empty, so the F7 should offer no types.
            QFilter bookf = new QFilter("id", "in", typeid);
            qFilters.add(bookf);
        });

        BasedataEdit toaccounttype = (BasedataEdit) this.getControl(TO_BOOKTYPE);
        // Mirrors the source picker, but reads the target organization, so the two pickers can
        // offer different book types.
        toaccounttype.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            QFilter orgf = new QFilter("org", "=", model.getValue(GLField.id_(TO_ORG)));
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype",
                    new QFilter[]{orgf});
            List<Long> typeid = new ArrayList<>(2);
            if (books != null) {

                for (DynamicObject book : books) {

                    typeid.add(book.getLong("bookstype"));
                }
            }

            QFilter bookf = new QFilter("id", "in", typeid);
            qFilters.add(bookf);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        switch (e.getProperty().getName()) {
            // 核算组织或目标账簿类型变更时，目标科目表随之变更
            case "org":
            case TO_ORG:
            case TO_BOOKTYPE:
                // Changing the organization, the target organization or the target book type
                // recomputes the target account table. When either id is 0, or the accounting
                // system has no matching book, the table is cleared so it never points at a table
                // from a stale book.
                long toOrgId = (long) getModel().getValue(GLField.id_(TO_ORG));
                long targetBookTypeId = (long) getModel().getValue(GLField.id_(TO_BOOKTYPE));
                if (toOrgId == 0L || targetBookTypeId == 0L) {
                    getModel().setValue(TO_ACCOUNTTABLE, null);
                    return;
                }
                // AccSysUtil resolves the target book from the target organization and book type.
                // Its account table becomes the new value of the target account table field.
                AccountBookInfo targetBookInfo = AccSysUtil.getBookFromAccSys(toOrgId, targetBookTypeId);
                if (targetBookInfo == null) {
                    getModel().setValue(TO_ACCOUNTTABLE, null);
                    return;
                } else {
                    getModel().setValue(TO_ACCOUNTTABLE, targetBookInfo.getAccountTableId());
                }

                break;

            case "startperiod":
                // A new start period also becomes the end period, so the range collapses to one
                // period until the user changes endperiod. Clearing the start period also clears
                // the end period.
                DynamicObject newStartPeriodDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newStartPeriodDyn == null) {
                    getModel().setValue("endperiod", null);
                } else {
                    getModel().setValue("endperiod", newStartPeriodDyn.getLong("id"));
                }
                break;

            default:
                break;
        }

    }

    /**
     * An unset "showbyaccountdc" system parameter for the organization counts as false.
     */
    private Boolean isShowByAccDc(Long orgId) {
        Boolean bIsShowByAccountDC = (Boolean) GLUtil.getSystemParam("showbyaccountdc", orgId);

        if (bIsShowByAccountDC == null) {
            bIsShowByAccountDC = Boolean.FALSE;
        }

        return bIsShowByAccountDC;
    }

    // 按科目余额方向显示时，将反方向的余额转为本方向的负数
    private void setAmountByDC(Boolean isShowByDC, DynamicObject row, String accountField, String debitField, String creditField) {
        // When the option is off, or the row has no account, the row's amounts are left unchanged.
        if (!isShowByDC) {
            return;
        }

        DynamicObject account = row.getDynamicObject(accountField);
        if (account == null) {
            return;
        }

        // 借贷方向：1-借
        String dc = account.getString("dc");
        // For example, a debit-direction account with debit 0 and credit 50 becomes debit -50 and
        // credit 0. A credit-direction account with debit 30 and credit 0 becomes debit 0 and
        // credit -30. Opposite-side amounts of zero or less are never moved.
        BigDecimal debitAmt = row.getBigDecimal(debitField);
        BigDecimal creditAmt = row.getBigDecimal(creditField);
        if (DC_DEBIT.equals(dc)) {
            if (creditAmt.compareTo(BigDecimal.ZERO) > 0) {
                row.set(debitField, creditAmt.negate());
                row.set(creditField, 0);
            }
        } else {
            if (debitAmt.compareTo(BigDecimal.ZERO) > 0) {
                row.set(debitField, 0);
                row.set(creditField, debitAmt.negate());
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Both trackers start at 0, so the first row is always treated as a new target account and
        // currency.
        Long preAcctId = 0L;
        Long preCurrencyId = 0L;
        FilterInfo filterInfo = queryParam.getFilter();
        Long orgId = filterInfo.getLong("org");
        Boolean isShowByDC = isShowByAccDc(orgId);
        for (DynamicObject row : rowData) {

            // Source-side end balances are adjusted on every row. Target-side balances are
            // adjusted only on the first row of each run.
            setAmountByDC(isShowByDC, row, "accountfor", "debitendfor", "creditendfor");

            Long newAccountId = row.getLong("accountto.id");
            Long currencyId = row.getLong("currencyfor.id");
            // Only consecutive rows are compared, because the trackers change only when a new pair
            // appears. For example, rows A/CNY, A/CNY, A/USD keep targets on rows 1 and 3 and
            // blank row 2, so the grouping depends on row order.
            boolean isEql = preAcctId.equals(newAccountId) && preCurrencyId.equals(currencyId);

            if (isEql) {
                // 目标科目和币别与上一行相同时，置空目标列
                row.set("accountto", null);
                row.set("debitcurto", null);
                row.set("creditcurto", null);
                row.set("debitendto", null);
                row.set("creditendto", null);
                row.set("debitdiffcur", null);
                row.set("creditdiffcur", null);
                row.set("debitdiffend", null);
                row.set("creditdiffend", null);
            } else {
                preAcctId = newAccountId;
                preCurrencyId = currencyId;
                setAmountByDC(isShowByDC, row, "accountto", "debitendto", "creditendto");
            }

        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // Checks run in a fixed order: target book type present, target book found, period types
        // equal, and source not equal to target. Each failure shows one tip and stops the query.
        DynamicObject targetBookTypeDyn = filter.getDynamicObject(TO_BOOKTYPE);
        // 目标账簿类型为空时，不支持查询
        if (null == targetBookTypeDyn) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择目标账簿类型。", "AccountBalanceCompareFormPlugin_1", "fi-gl-formplugin"));
            return false;
        }

        // 按目标组织和目标账簿类型在核算体系中查找目标账簿
        long toOrgid = filter.getLong(TO_ORG);
        AccountBookInfo targetBookInfo = AccSysUtil.getBookFromAccSys(toOrgid, targetBookTypeDyn.getLong("id"));
        if (targetBookInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("找不到对应的目标账簿，请重新选择账簿类型。",
                    "AccountBalanceCompareFormPlugin_2", "fi-gl-formplugin"));
            return false;
        }
        // 错误校验处理：主账簿期间类型与目标账簿期间类型不一致
        if (targetBookInfo.getPeriodTypeId() != filter.getDynamicObject("periodtype").getLong("id")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("目标账簿类型对应的期间类型与主账簿期间类型不一致，不支持查询。",
                            "AccountBalanceCompareFormPlugin_0", "fi-gl-formplugin"));
            return false;
        }

        // 错误校验处理：源核算组织及账簿类型与目标核算组织和账簿类型相同
        if (filter.getLong("org") == toOrgid
                && targetBookTypeDyn.getLong("id") == filter.getLong("booktype")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("源核算组织、源账簿类型与目标核算组织、目标账簿类型不能相同。",
                            "AccountBalanceCompareFormPlugin_3", "fi-gl-formplugin"));
            return false;
        }

        return true;
    }
}
