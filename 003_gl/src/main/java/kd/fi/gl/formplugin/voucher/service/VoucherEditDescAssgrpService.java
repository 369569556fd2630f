/*
 * Manages each voucher entry row's associated account ("descflexes") and its "descassgrp" column,
 * using the associated-account service, which answers per org and per account. The column is shown
 * or hidden for the whole grid depending on whether the org's account table has any associated
 * account. At init, all rows are filled from one batch query; after an account change, a single
 * row is re-queried. Carry-over copies "descassgrp" from the row above, and rows without
 * descflexes get the field disabled. All state lives in the view's model and form view; this class
 * holds only the view.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * @description 凭证编辑页分录摘要辅助核算服务
 */
public class VoucherEditDescAssgrpService {

    private final VoucherEditView view;


    public VoucherEditDescAssgrpService(VoucherEditView view) {
        this.view = view;
    }

    /**
     * 根据组织和科目表是否存在关联科目，设置分录摘要辅助核算列是否显示
     *
     * @return 分录摘要辅助核算列是否应该显示
     */
    public boolean setDescAssgrpVisible() {
        IAssociatedAccountService associatedAccountService = (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");
        // Org and account table come from the view's value getter; the same flag drives both the
        // column's visibility and the return value.
        boolean existAssociatedAccount = associatedAccountService.existAssociatedAccount(view.getValueGetter().getOrgId(), view.getValueGetter().getAccountTableId());
        view.getVchFormView().setVisible(existAssociatedAccount, "descassgrp");
        return existAssociatedAccount;
    }

    /**
     * 初始化时分录摘要辅助核算根据关联科目设置值和状态
     */
    public void setDescFlexesInit() {
        DynamicObjectCollection voucherEntries = view.getValueGetter().getVoucherEntries();
        // With no entries, nothing is set and the service is not called.
        if (voucherEntries.isEmpty()) {
            return;
        }
        // 所有分录科目
        Set<Long> acctIds = new HashSet<>(voucherEntries.size());
        for (DynamicObject voucherEntry : voucherEntries) {
            long acctId = voucherEntry.getLong("account.id");
            // An account id of 0 means the row has no account, so it is left out of the query.
            if (acctId != 0) {
                acctIds.add(acctId);
            }
        }
        // If no row has an account, every row's descflexes stays as it was.
        if (acctIds.isEmpty()) {
            return;
        }

        // The org here is read from the model's "org" field, not from the value getter used in
        // setDescAssgrpVisible.
        long orgId = ((DynamicObject) view.getVoucherEditModel().getValue("org")).getLong("id");
        IAssociatedAccountService associatedAccountService = (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");
        // A single query covers all distinct accounts and returns a map from account id to
        // associated account id.
        Map<Long, Long> descFlexesIds = associatedAccountService.queryAssociatedAccounts(orgId, acctIds);
        // The per-row setValue calls run between beginInit and endInit, and the grid is refreshed
        // once through updateView. For example, if rows 0 and 1 have accounts 101 and 102 and the
        // map is {101→500}, row 0 gets 500 and is enabled, while row 1 is cleared and disabled.
        view.getVoucherEditModel().beginInit();
        for (int i = 0; i < voucherEntries.size(); i++) {
            long acctId = voucherEntries.get(i).getLong("account.id");
            Long descFlexesId = descFlexesIds.get(acctId);
            // An associated id of 0 is treated the same as a missing one.
            if (null != descFlexesId && descFlexesId != 0) {
                view.getVoucherEditModel().setValue("descflexes", descFlexesId, i);
                view.getVchFormView().setEnable(true, i, "descassgrp");
            } else {
                view.getVoucherEditModel().setValue("descflexes", null, i);
                view.getVchFormView().setEnable(false, i, "descassgrp");
            }
        }
        view.getVoucherEditModel().endInit();
        view.getVchFormView().updateView("entries");
    }


    /**
     * 更改科目值后分录摘要辅助核算设置相应的默认值和状态
     *
     * @param account  分录科目
     * @param rowIndex 行索引
     */
    public void setDescFlexesAfterAcctChanged(DynamicObject account, int rowIndex) {
        // Clearing the account clears descflexes and disables the field on that row.
        if (account == null) {
            view.getVoucherEditModel().setValue("descflexes", null, rowIndex);
            view.getVchFormView().setEnable(false, rowIndex, "descassgrp");
            return;
        }

        IAssociatedAccountService associatedAccountService = (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");
        long orgId = ((DynamicObject) view.getVoucherEditModel().getValue("org")).getLong("id");
        long acctId = account.getLong("id");
        Map<Long, Long> descFlexesIds = associatedAccountService.queryAssociatedAccounts(orgId, Collections.singleton(acctId));
        Long descFlexesId = descFlexesIds.get(acctId);
        // When a match is found, this branch only sets the value and leaves the enable state
        // alone; setDescAssgrpEnable(DynamicObject, int) is the method here that enables the
        // field.
        if (null != descFlexesId && descFlexesId != 0) {
            view.getVoucherEditModel().setValue("descflexes", descFlexesId, rowIndex);
        } else {
            view.getVoucherEditModel().setValue("descflexes", null, rowIndex);
            view.getVchFormView().setEnable(false, rowIndex, "descassgrp");
        }
    }

    /**
     * 根据携带设置自动填充分录摘要辅助核算值
     *
     * @param descFlexes 分录的关联科目
     * @param rowIndex   行索引
     */
    public void autoSetDescAssgrp(DynamicObject descFlexes, int rowIndex) {
        // The value is always cleared first, so a row without descflexes ends up with no
        // descassgrp.
        view.getVoucherEditModel().setValue("descassgrp", null, rowIndex);

        if (descFlexes == null) {
            return;
        }

        boolean isAutoFillAssgrep = view.isCarry("descassgrp");
        // The value is copied only if carry is on for "descassgrp" and the row above has the same
        // associated account id. For example, if rows 2 and 3 both have descflexes 500, row 3
        // takes row 2's descassgrp.
        Object preDescFlexes = view.getVoucherEditModel().getValue("descflexes", rowIndex - 1);
        if (preDescFlexes != null && isAutoFillAssgrep && descFlexes.getLong("id") == ((DynamicObject) preDescFlexes).getLong("id")) {
            view.getVoucherEditModel().setValue("descassgrp", view.getVoucherEditModel().getValue("descassgrp", rowIndex - 1), rowIndex);
        }
    }

    /**
     * 分录摘要辅助核算设置是否可录入
     *
     * @param descFlexes 关联科目
     * @param rowIndex   分录行索引
     */
    public void setDescAssgrpEnable(DynamicObject descFlexes, int rowIndex) {
        // The field is enabled exactly when descFlexes is non-null, so unlike the list overload
        // this method can also enable it.
        view.getVchFormView().setEnable(null != descFlexes, rowIndex, "descassgrp");
    }

    /**
     * 凭证状态为A或B时，禁用无关联科目分录的分录摘要辅助核算字段
     *
     * @param rowDataModels 分录数据
     */
    public void setDescAssgrpEnable(List<RowDataEntity> rowDataModels) {
        String status = (String) view.getVoucherEditModel().getValue("billstatus");
        // Only statuses "A" and "B" are handled; other statuses leave the rows untouched. This
        // method only disables and never enables.
        if ("B".equals(status) || "A".equals(status)) {
            for (RowDataEntity rowDataModel : rowDataModels) {
                DynamicObject entry = rowDataModel.getDataEntity();
                int index = rowDataModel.getRowIndex();
                DynamicObject descFlexes = entry.getDynamicObject("descflexes");
                if (null == descFlexes) {
                    view.getVchFormView().setEnable(false, index, "descassgrp");
                }
            }
        }
    }
}
