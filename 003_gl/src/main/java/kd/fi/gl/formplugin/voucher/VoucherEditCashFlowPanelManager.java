/*
 * Decides, for the voucher entry row that has focus, whether the main and supplementary cash flow
 * panels are shown, hidden or enabled, and keeps the panel fields in step with that row.
 * updatePanelIfCurrentRow chooses a case from three inputs: the row's account, the local-set flag
 * from VoucherEditCashFlowStatusManager, and the voucher-wide cash, PL and non-cash non-PL counts
 * from VoucherEditCashFlowCounter. It then calls hideCashFlow and showCashFlow. Hiding clears the
 * panel fields, and showing copies the row's stored cash flow item, assist group and amount into
 * them. Both keep the page cache flags isShowMain and isShowSupp in step with what is visible.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherEditCashFlowPanelManager {

    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowPanelManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * Refreshes the panel for whatever row is current, so the row check in updatePanelIfCurrentRow
     * always passes.
     */
    public void updatePanelForCurrentRow() {
        updatePanelIfCurrentRow(voucherEditView.getValueGetter().getEntriesCurrentRowIndex());
    }

    /**
     * Does nothing unless index is the focused row, so callers can pass any changed row without
     * disturbing the panel shown for another row.
     */
    public void updatePanelIfCurrentRow(int index) {
        int currentRowIndex = voucherEditView.getValueGetter().getEntriesCurrentRowIndex();
        if (currentRowIndex != index) {
            return;
        }
        // Re-enables the main controls first, because earlier calls may have disabled maincfamt;
        // the branches below then narrow the state again.
        voucherEditView.getVchFormView().setEnable(Boolean.TRUE, new String[] {"maincf", "mcfassgrp", "maincfamt"});
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        IDataModel model = voucherEditView.getVoucherEditModel();

        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        // A row with no account, or a non-template voucher whose source type is "1", gets no cash
        // flow panel.
        if (acct == null || !(voucherEditView.isFromTemplateVoucher()
                || !"1".equals(voucherEditView.getValueGetter().getSourceType()))) {
            hideCashFlow(true, true, index);
        } else if (AccountType.isBudgetType(
                acct.getLong(GLField.id_("accounttype")))) {
            // Rows whose account type is a budget type also get both panels hidden.
            hideCashFlow(true, true, index);
        } else {
            // With cash-account rows in the voucher the main panel can appear; with none but some
            // PL rows, only the supplementary panel can.
            VoucherEditCashFlowCounter cashFlowCounter =
                voucherEditView.getService(VoucherEditCashFlowCounter.class);
            int cashAcctCount = cashFlowCounter.getCashCount();
            int nnAcctCount = cashFlowCounter.getNonCashNonPLCount();
            int plAcctCount = cashFlowCounter.getPLCount();

            if (cashAcctCount <= 0) {
                if (plAcctCount <= 0) {
                    IPageCache cache = voucherEditView.getPageCache();

                    // With neither cash nor PL rows, the supplementary panel still shows,
                    // read-only, when the page cache holds an adjustment entry. Hiding both panels
                    // first clears any main values before the supplementary fields are refilled
                    // from the row.
                    if (cache.get("adjustment") != null) {
                        hideCashFlow(true, true, index);
                        showCashFlow(false, true, index);
                        voucherEditView.getVchFormView().setEnable(Boolean.FALSE, new String[] {"suppcf", "suppcfamt"});
                    } else {
                        hideCashFlow(true, true, index);
                    }

                } else {
                    // With only PL rows and local set off, a PL row is hidden and any other row
                    // shows the supplementary panel. With local set on, only a PL row shows it,
                    // and only when at least one non-cash non-PL row exists.
                    if ((GLUtil.isPLAcct(acct) && !localSet) || (localSet && (!GLUtil.isPLAcct(acct) || nnAcctCount <= 0))) {
                        hideCashFlow(true, true, index);
                    } else {
                        voucherEditView.getVchFormView().setEnable(Boolean.TRUE, new String[] {"suppcf"});
                        showCashFlow(false, true, index);
                        hideCashFlow(true, false, index);
                    }
                }
            } else if ((!localSet && GLUtil.isCashAcct(acct))
                    || (localSet && !GLUtil.isCashAcct(acct) && !GLUtil.isPLAcct(acct))) {
                // With cash rows present, a cash row is hidden when local set is off; when it is
                // on, a row that is neither cash nor PL is hidden instead.
                hideCashFlow(true, true, index);
            } else {
                // In every remaining case the supplementary amount is read-only.
                voucherEditView.getVchFormView().setEnable(Boolean.FALSE, new String[] {"suppcfamt"});
                // With local set off, the row's main item isdealactivity flag decides whether the
                // supplementary panel also shows, with the test reversed for PL and non-PL rows.
                if (!localSet) {
                    if (GLUtil.isPLAcct(acct)) {
                        DynamicObject maincfitem = (DynamicObject) model.getValue("maincfitem", index);
                        // Example: a PL row whose main item has isdealactivity true shows only the
                        // main panel. With no main item, both panels show and suppcf stays
                        // disabled until a main item is chosen.
                        if (maincfitem != null && maincfitem.getBoolean("isdealactivity")) {
                            showCashFlow(true, false, index);
                            hideCashFlow(false, true, index);
                        } else {
                            showCashFlow(true, true, index);
                            voucherEditView.getVchFormView().setEnable(maincfitem != null, new String[] {"suppcf"});
                        }
                    } else {
                        DynamicObject maincfitem = (DynamicObject) model.getValue("maincfitem", index);
                        // For non-PL rows the test is inverted: a main item with isdealactivity
                        // false shows the main panel alone.
                        if (maincfitem != null && !maincfitem.getBoolean("isdealactivity")) {
                            showCashFlow(true, false, index);
                            hideCashFlow(false, true, index);
                        } else {
                            showCashFlow(true, true, index);
                            voucherEditView.getVchFormView().setEnable(maincfitem != null, new String[] {"suppcf"});
                        }
                    }
                } else {
                    // With local set on, a PL row edits only the supplementary item, and the main
                    // panel is cleared.
                    if (GLUtil.isPLAcct(acct)) {
                        voucherEditView.getVchFormView().setEnable(Boolean.TRUE, new String[] {"suppcf"});
                        showCashFlow(false, true, index);
                        hideCashFlow(true, false, index);
                    } else {
                        // Here the row must be a cash account, because local-set rows that are
                        // neither cash nor PL were hidden above. It gets no panel when the voucher
                        // has no PL rows and no non-cash non-PL rows.
                        if (plAcctCount <= 0 && nnAcctCount <= 0) {
                            hideCashFlow(true, true, index);
                        } else {
                            DynamicObject maincfitem = (DynamicObject) model.getValue("maincfitem", index);
                            // A missing main item, or one with isdealactivity true, shows both
                            // panels, with suppcf enabled only once a main item exists.
                            if (maincfitem == null || maincfitem.getBoolean("isdealactivity")) {
                                showCashFlow(true, true, index);
                                voucherEditView.getVchFormView().setEnable(maincfitem != null, new String[] {"suppcf"});
                            } else {
                                showCashFlow(true, false, index);
                                hideCashFlow(false, true, index);
                            }
                        }
                    }
                }
            }
        }

        // Runs after every branch: the assist group control is visible only when the panel's main
        // item has isassist set, so a cleared panel hides it.
        DynamicObject maincf = (DynamicObject) model.getValue("maincf", index);
        Boolean isassist = checkIsassist(maincf);
        voucherEditView.getVchFormView().setVisible(isassist, new String[] {"mcfassgrp"});
    }

    /**
     * Hides and clears the chosen panels. If the voucher is not from a template and either has no
     * book or does not permit cash flow design, all nine cash flow controls are hidden and field
     * values are left untouched. Otherwise the resets run between beginInit and endInit, and then
     * all five panel fields are refreshed with updateView, even when only one panel was hidden.
     */
    public void hideCashFlow(boolean hideMain, boolean hideSupp, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IFormView vchFormView = voucherEditView.getVchFormView();
        if (!voucherEditView.isFromTemplateVoucher()
                && (model.getValue("book") == null || !CashFlowItemHelper.permitDesignCashflow(model))) {
            vchFormView.setVisible(false, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused",
                "suppcf", "suppcfamt", "pltotal", "plunused"});
            return;
        }

        model.beginInit();
        if (hideMain) {
            // Removing the flag keeps the page cache consistent with a hidden main panel.
            voucherEditView.getPageCache().remove("isShowMain");
            vchFormView.setVisible(false, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
            model.setValue("maincf", null);
            model.setValue("mcfassgrp", null);
            model.setValue("maincfamt", 0);
        }

        if (hideSupp) {
            voucherEditView.getPageCache().remove("isShowSupp");
            vchFormView.setVisible(false, new String[] {"suppcf", "suppcfamt", "pltotal", "plunused"});
            model.setValue("suppcf", null);
            model.setValue("suppcfamt", 0);
        }
        model.endInit();
        vchFormView.updateView("maincf");
        vchFormView.updateView("mcfassgrp");
        vchFormView.updateView("maincfamt");
        vchFormView.updateView("suppcf");
        vchFormView.updateView("suppcfamt");
    }

    /**
     * Shows the chosen panels and copies the row's stored values into the panel fields, or hides
     * everything under the same gate as hideCashFlow. The showCashFlow cache flag exists only
     * while this method runs.
     */
    public void showCashFlow(boolean showMain, boolean showSupp, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IFormView vchFormView = voucherEditView.getVchFormView();
        if (!voucherEditView.isFromTemplateVoucher() && (model.getValue("book") == null
                || !CashFlowItemHelper.permitDesignCashflow(model))) {
            vchFormView.setVisible(false, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused",
                "suppcf", "suppcfamt", "pltotal", "plunused"});
            return;
        }
        IPageCache cache = voucherEditView.getPageCache();
        cache.put("showCashFlow", "true");
        if (showMain) {
            cache.put("isShowMain", "true");
        }
        if (showSupp) {
            cache.put("isShowSupp", "true");
        }
        IDataModel m = model;
        if (showMain) {
            vchFormView.setVisible(true, new String[] {"maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused"});
            Object mainCfItem = m.getValue("maincfitem", index);
            // The main amount becomes editable only once the row has a main cash flow item.
            if (null == mainCfItem) {
                vchFormView.setEnable(Boolean.FALSE, new String[] {"maincfamt"});
            } else {
                vchFormView.setEnable(Boolean.TRUE, new String[] {"maincfamt"});
            }
            m.beginInit();
            m.setValue("maincf", mainCfItem);
            m.setValue("mcfassgrp", m.getValue(GLField.id_("maincfassgrp"), index));
            m.setValue("maincfamt", m.getValue("maincfamount", index));
            m.endInit();
            vchFormView.updateView("maincf");
            vchFormView.updateView("mcfassgrp");
            vchFormView.updateView("maincfamt");
        } else {
            // When the main panel is left as it is, its amount stays locked while the panel has no
            // item.
            if (null == m.getValue("maincf")) {
                vchFormView.setEnable(Boolean.FALSE, new String[] {"maincfamt"});
            }
        }

        if (showSupp) {
            // isOnlySupp holds when there are no cash rows and at least one PL row. Only then are
            // the PL totals shown and the supplementary amount enabled; otherwise the totals are
            // hidden.
            boolean isOnlySupp = isOnlySupp();
            if (isOnlySupp) {
                vchFormView.setVisible(true, new String[] {"suppcf", "suppcfamt", "pltotal", "plunused"});
            } else {
                vchFormView.setVisible(true, new String[] {"suppcf", "suppcfamt"});
                vchFormView.setVisible(false, new String[] {"pltotal", "plunused"});
            }

            if (isOnlySupp) {
                vchFormView.setEnable(Boolean.TRUE, new String[] {"suppcfamt"});
            }

            // Fills the supplementary fields from the row's suppcfitem and suppcfamount without
            // leaving init mode in between.
            m.beginInit();
            m.setValue("suppcf", m.getValue("suppcfitem", index));
            m.setValue("suppcfamt", m.getValue("suppcfamount", index));
            m.endInit();
            vchFormView.updateView("suppcf");
            vchFormView.updateView("suppcfamt");
        }
        cache.remove("showCashFlow");
    }

    /**
     * Returns false when no main item is set.
     */
    protected Boolean checkIsassist(DynamicObject maincf) {
        return null != maincf && maincf.getBoolean("isassist");
    }

    /**
     * Example: 0 cash rows and 2 PL rows give true; 1 cash row gives false whatever the PL count.
     */
    protected boolean isOnlySupp() {
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashAcctCount = cashFlowCounter.getCashCount();
        int plAcctCount = cashFlowCounter.getPLCount();
        return cashAcctCount <= 0 && plAcctCount > 0;
    }
}
