/*
 * Keeps a voucher form's cash-flow totals, per-entry cash-flow amounts and account counts
 * consistent as entries are loaded, edited, re-accounted or deleted. ensureInitCashFlowTotal
 * computes the cash, profit-and-loss and other-account counts in full and stores them through
 * VoucherEditCashFlowCounter. It also writes the cashtotal, cashunused, pltotal and plunused
 * fields. handleAccountChanged then shifts those counts and totals one row at a time through
 * acctChange, and clears cash-flow fields on every row when the voucher's cash-flow basis flips;
 * handleDeleteRow passes it a null new account. The amount methods derive item amounts from a
 * row's local debit and credit, writing header fields for the current row and entry fields for
 * other rows.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.formplugin.voucher.cashflow.DataEntityCalculator;
import kd.fi.gl.formplugin.voucher.cashflow.DataSetRowCalculator;
import kd.fi.gl.formplugin.voucher.cashflow.ICashflowInfo;
import kd.fi.gl.formplugin.voucher.cashflow.Result;
import kd.fi.gl.util.GLUtil;

public class VoucherEditCashFlowCalculator {

    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowCalculator(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * 确保初始化现金分录合计。
     * 将合计的现金金额、现金未用、损益金额、损益未用 根据凭证的实际情况设置
     * */
    public void ensureInitCashFlowTotal() {
        ensureInitCashFlowTotal(false);
    }

    /**
     * 确保初始化现金分录合计。
     * 将合计的现金金额、现金未用、损益金额、损益未用 根据凭证的实际情况设置；
     * 科目计数尚未初始化或 forceInit 为 true 时重新计算
     * */
    public void ensureInitCashFlowTotal(boolean forceInit) {
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        VoucherEditCashFlowStatusManager statusManager = voucherEditView.getService(VoucherEditCashFlowStatusManager.class);
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);

        // 是否本币现金流量
        boolean localSet = statusManager.isLocalSet();
        // 现金科目个数
        int cashCount = cashFlowCounter.getCashCount();

        // 初始化统计
        if (cashCount < 0 || forceInit) {
            IDataModel model = voucherEditView.getVoucherEditModel();
            DynamicObjectCollection entries = valueGetter.getVoucherEntries();
            ICashflowInfo cashFlowInfo = null;

            /* 如果不是通过模板来的，并且凭证已保存到数据库，但是分录没有全量，那么用数据集方式计算，不然用全量分录计算 */
            if (!voucherEditView.isFromTemplateVoucher()
                    && model.getDataEntity().getDataEntityState().getFromDatabase()
                    && entries.size() < valueGetter.getEntryCount()) {
                cashFlowInfo = new DataSetRowCalculator();
            } else {
                cashFlowInfo = new DataEntityCalculator();
            }

            Result result = cashFlowInfo.calCfInfo(model.getDataEntity(true), localSet);
            // The calculator's counts replace the stored ones outright, so any drift from earlier
            // incremental updates is discarded.
            cashFlowCounter.setCashCount(result.getCashCount());
            cashFlowCounter.setPLCount(result.getPlCount());
            cashFlowCounter.setNonCashNonPLCount(result.getNnCount());
            model.setValue("cashtotal", result.getCashtotalamt());
            // Unused is total minus used: a cash total of 1000 with 600 used gives cashunused 400.
            // The P&L pair below follows the same rule.
            model.setValue("cashunused", result.getCashtotalamt().subtract(result.getCashtotalused()));
            model.setValue("pltotal", result.getPltotalamt());
            model.setValue("plunused", result.getPltotalamt().subtract(result.getPltotalused()));

            /* 是否需要参与现金流量调整 */
            if (result.getCashCount() == 0 && result.getPlCount() == 0 && result.isHasSupp()) {
                statusManager.setAdjustment(true);
            }
        }
    }

    /**
     * 将金额赋值给主表现金流量项目或附表现金流量项目
     */
    public void calculateAndSetCashFlowAmount(int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        if (null != model.getValue("maincfitem", index)) {
            DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
            // The item's direction flips the sign and local-currency mode flips it again. With
            // debit 500 and credit 0, credit minus debit is -500, direction "o" makes it 500, and
            // localSet turns it back to -500.
            int dc = 1;
            if ("o".equals(maincf.getString("direction"))) {
                dc = -1;
            }
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal cfamt = creditlocal.subtract(debitlocal);
            if (dc == -1) {
                cfamt = cfamt.negate();
            }
            if (localSet) {
                cfamt = cfamt.negate();
            }
            // The current row's amount goes to the header field maincfamt. Other rows write
            // maincfamount and, when they carry a supplementary item, have it recomputed from the
            // new main amount.
            if (voucherEditView.isCurrentRowIndex(index)) {
                model.setValue("maincfamt", cfamt);
            } else {
                model.setValue("maincfamount", cfamt, index);
                if (model.getValue("suppcfitem", index) != null) {
                    updateSuppFromMain(cfamt, index);
                }
            }
        } else if (null != model.getValue("suppcfitem", index)) {
            // With no main item, the supplementary amount is credit minus debit, negated only when
            // localSet is true; the item's direction is not consulted.
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal suppamt = creditlocal.subtract(debitlocal);
            if (localSet) {
                suppamt = suppamt.negate();
            }
            if (voucherEditView.isCurrentRowIndex(index)) {
                model.setValue("suppcfamt", suppamt);
            } else {
                model.setValue("suppcfamount", suppamt, index);
            }
        }
    }

    /**
     * A P&L account always gets debit minus credit and ignores newValue. Any other account takes
     * newValue, negated when the main item's direction is "o", and stays zero when the row has no
     * main item.
     */
    public void updateSuppFromMain(BigDecimal newValue, int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        BigDecimal resultAcmount = BigDecimal.ZERO;
        DynamicObject acct = (DynamicObject) model.getValue("account", index);
        if (GLUtil.isPLAcct(acct)) {
            resultAcmount = ((BigDecimal) model.getValue("debitlocal", index))
                    .subtract((BigDecimal) model.getValue("creditlocal", index));
        } else {
            // The current row's main item is held in the header field maincf; other rows read it
            // from the entry through the value getter.
            DynamicObject obj = voucherEditView.isCurrentRowIndex(index) ? (DynamicObject) model.getValue("maincf") : voucherEditView.getValueGetter().getMainCfItem(index);
            if (obj != null) {
                if ("o".equals(obj.getString("direction"))) {
                    resultAcmount = newValue.negate();
                } else {
                    resultAcmount = newValue;
                }
            }
        }
        if (index == voucherEditView.getValueGetter().getEntriesCurrentRowIndex()) {
            model.setValue("suppcfamt", resultAcmount);
        } else {
            model.setValue("suppcfamount", resultAcmount, index);
        }
    }

    /* 将金额赋值给辅助现金流量项目分录 */
    public void calculateAndSetSuppAmount(int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        IPageCache cache = voucherEditView.getPageCache();

        // Acts only when the page cache holds an "adjustment" key; otherwise the row is left
        // untouched.
        if (null != cache.get("adjustment")) {
            BigDecimal amt = ((BigDecimal) model.getValue("creditlocal", index))
                    .subtract((BigDecimal) model.getValue("debitlocal", index));
            int cashAcctCount = voucherEditView.getService(VoucherEditCashFlowCounter.class).getCashCount();

            // A cash count of zero or below, which includes the uninitialised -1, zeroes the
            // amount for P&L accounts while no cash account is counted.
            if (cashAcctCount <= 0 && GLUtil.isPLAcct((DynamicObject) model.getValue("account", index))) {
                amt = BigDecimal.ZERO;
            }
            // Both the entry field and the header field are written, whichever row is current.
            model.setValue("suppcfamount", amt, index);
            model.setValue("suppcfamt", amt);
        }
    }

    /**
     * 删除分录行需要处理的现金流量逻辑
     */
    public void handleDeleteRow(int index) {
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();

        IDataModel model = voucherEditView.getVoucherEditModel();
        DynamicObject accountDyn = valueGetter.getAccount(index);
        // A row without an account carries no counts or totals, so there is nothing to undo.
        if (accountDyn == null) {
            return;
        }
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashCount = cashFlowCounter.getCashCount();
        int plCount = cashFlowCounter.getPLCount();
        int nCAshNPLCount = cashFlowCounter.getNonCashNonPLCount();

        // Budget-type accounts skip the wholesale reset but still pass through
        // handleAccountChanged below.
        if (!AccountType.isBudgetType(accountDyn.getLong("accounttype_id"))) {
            // && binds tighter than ||, so each line is one case. The reset fires when this row is
            // the last account of a kind whose loss changes the voucher's cash-flow basis.
            // Examples are the only cash account outside local mode, or the only P&L account while
            // cash or other-type accounts are absent.
            if (!localSet && GLUtil.isCashAcct(accountDyn) && cashCount == 1
                    || nCAshNPLCount == 1 && !GLUtil.isCashAcct(accountDyn) && !GLUtil.isPLAcct(accountDyn)
                        && (plCount == 0 || cashCount == 0)
                    || (cashCount == 1 && GLUtil.isCashAcct(accountDyn) && (plCount == 0 || nCAshNPLCount == 0))
                    || (plCount == 1 && GLUtil.isPLAcct(accountDyn) && (cashCount == 0 || nCAshNPLCount == 0))) {

                voucherEditView.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(true, true, index);
                // Each row is made current before it is reset, so resetRowCashInfo also clears the
                // header maincf and suppcf fields. The original current row is restored
                // afterwards.
                int curIndex = valueGetter.getEntriesCurrentRowIndex();
                for (int j = 0; j < valueGetter.getEntryCount(); j++) {
                    if (null != model.getValue("account", j)) {
                        model.setEntryCurrentRowIndex(getEntryKey(), j);
                        resetRowCashInfo(j);
                    }
                }
                model.setEntryCurrentRowIndex(getEntryKey(), curIndex);
            }
        }
        // Treating the deletion as a change to no account removes this row from the counts and
        // from the cash and P&L totals.
        handleAccountChanged(accountDyn, null, index);
    }

    /**
     * 科目改变 判断科目变更的情况
     * 如 现金科目->费用科目
     * index 为指定 index
     */
    public void handleAccountChanged(DynamicObject oldAccount, DynamicObject newAccount, int index) {
        boolean localSet = voucherEditView.getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        VoucherEditCashFlowPanelManager cashFlowPanelManager = voucherEditView.getService(VoucherEditCashFlowPanelManager.class);
        IDataModel model = voucherEditView.getVoucherEditModel();

        boolean oldIsCash = GLUtil.isCashAcct(oldAccount);
        boolean newIsCash = GLUtil.isCashAcct(newAccount);
        boolean oldIsPL = GLUtil.isPLAcct(oldAccount);
        boolean newIsPl = GLUtil.isPLAcct(newAccount);
        boolean oldIsNCashNPl = GLUtil.isNCashNPLAcct(oldAccount);
        boolean newIsNCashNPl = GLUtil.isNCashNPLAcct(newAccount);

        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashCount = cashFlowCounter.getCashCount();
        int nonCashNonPLCount = cashFlowCounter.getNonCashNonPLCount();
        int plCount = cashFlowCounter.getPLCount();

        // This flag starts true only when both counts are uninitialised (-1), so an account change
        // made before any count exists resets every row.
        boolean voucherSignChange = cashCount < 0 && plCount < 0;

        // Cash transitions are tracked only once counts exist. A stored count of zero while the
        // old account is cash is inconsistent, so the method stops and leaves the later counters
        // and the row fields unchanged.
        if (oldIsCash && !newIsCash && cashCount >= 0) {
            if (cashCount == 0) {
                voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("现金科目数合计异常。", "VoucherEdit_41", "fi-gl-formplugin", new Object[0]));
                return;
            }
            cashCount--;

            // Removing the last cash account always changes the basis outside local mode. In local
            // mode it does so only when the new account is P&L with no other-type accounts left,
            // or other-type with no P&L accounts left.
            if (!localSet && cashCount == 0
                    || (localSet && cashCount == 0 && newIsPl && nonCashNonPLCount == 0)
                    || (localSet && cashCount == 0 && newIsNCashNPl && plCount == 0)) {
                voucherSignChange = true;
            }
            // Takes this row's amount back out of the cash totals, mirroring the add in the branch
            // below.
            acctChange(false, true, false, index);
            if (localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
            cashFlowCounter.setCashCount(cashCount);
        } else if (!oldIsCash && newIsCash && cashCount >= 0) {
            if (!localSet && cashCount == 0) {
                voucherSignChange = true;
            }
            acctChange(true, true, false, index);
            if (!localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
            cashCount++;
            cashFlowCounter.setCashCount(cashCount);
        }
        // An error return here happens after any cash-count update above has already been saved.
        if (oldIsPL && !newIsPl) {
            if (plCount == 0) {
                voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("损益科目数合计异常。", "VoucherEdit_42", "fi-gl-formplugin", new Object[0]));
                return;
            }
            plCount--;
            // isOnlySupp reads the stored counts, which already hold the updated cash count but
            // still hold the P&L count from before this decrement.
            if ((!localSet && isOnlySupp() && plCount == 0)
                    || (localSet && newIsCash && plCount == 0 && nonCashNonPLCount == 0)) {
                voucherSignChange = true;
            }
            if (localSet && newIsCash && plCount == 0) {
                voucherSignChange = true;
            }
            acctChange(false, false, true, index);
            if (localSet) {
                cashFlowPanelManager.hideCashFlow(false, true, index);
            }
            cashFlowCounter.setPLCount(plCount);
        } else if (!oldIsPL && newIsPl) {
            // The new P&L count is saved first so that isOnlySupp below sees it.
            plCount++;
            cashFlowCounter.setPLCount(plCount);
            acctChange(true, false, true, index);
            if (isOnlySupp() && !localSet) {
                cashFlowPanelManager.hideCashFlow(true, true, index);
            }
        }
        if (oldIsNCashNPl && !newIsNCashNPl) {
            if (nonCashNonPLCount == 0) {
                voucherEditView.getVchFormView().showErrorNotification(ResManager.loadKDString("非现非损科目数合计异常。", "VoucherEdit_45", "fi-gl-formplugin", new Object[0]));
                return;
            }
            nonCashNonPLCount--;

            if (localSet && nonCashNonPLCount == 0 && (cashCount == 0 || plCount == 0)) {
                voucherSignChange = true;
            }
            cashFlowCounter.setNonCashNonPLCount(nonCashNonPLCount);
        } else if (!oldIsNCashNPl && newIsNCashNPl) {
            nonCashNonPLCount++;
            cashFlowCounter.setNonCashNonPLCount(nonCashNonPLCount);
        }
        // When the page cache holds "isAgainst", a basis change falls through to the single-row
        // check below instead of clearing every row.
        if (voucherSignChange && voucherEditView.getPageCache().get("isAgainst") == null) {
            int count = voucherEditView.getValueGetter().getEntryCount();

            for (int i = 0; i < count; i++) {
                resetRowCashInfo(i);
            }
            // The loop resets rows without moving the current row, so only the current row's
            // header fields are cleared; the changed row is then made current.
            model.setEntryCurrentRowIndex(getEntryKey(), index);
        } else if (oldAccount == null || newAccount == null || !Objects.equals(oldAccount.getLong("masterid"), newAccount.getLong("masterid"))) {
            resetRowCashInfo(index);
        }
    }

    /**
     * 科目变更
     * 分别对 cashTotal、cashUnUsed、plTotal、plUnUsed 进行相应的加减变更
     */
    private void acctChange(boolean isAdd, boolean isCash, boolean isPL, int rowIndex) {
        // Adding shifts both total and unused by the row's debit minus credit, and removing shifts
        // them by credit minus debit, so the used part stays the same. For example, debit 300 and
        // credit 0 raise cashtotal and cashunused by 300 on add and lower both by 300 on remove.
        if (isCash) {
            IDataModel m = voucherEditView.getVoucherEditModel();
            BigDecimal cashTotal = (BigDecimal) m.getValue("cashtotal");
            BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);

            if (isAdd) {
                cashTotal = cashTotal.add(drAmt).subtract(crAmt);
            } else {
                cashTotal = cashTotal.add(crAmt).subtract(drAmt);
            }
            m.setValue("cashtotal", cashTotal);

            BigDecimal cashUnused = (BigDecimal) m.getValue("cashunused");
            if (isAdd) {
                cashUnused = cashUnused.add(drAmt).subtract(crAmt);
            } else {
                cashUnused = cashUnused.add(crAmt).subtract(drAmt);
            }
            m.setValue("cashunused", cashUnused);
        }

        // The P&L totals follow the same rule; callers here set only one of isCash and isPL per
        // call.
        if (isPL) {
            IDataModel m = voucherEditView.getVoucherEditModel();
            BigDecimal plTotal = (BigDecimal) m.getValue("pltotal");
            BigDecimal drAmt = (BigDecimal) m.getValue("debitlocal", rowIndex);
            BigDecimal crAmt = (BigDecimal) m.getValue("creditlocal", rowIndex);

            if (isAdd) {
                plTotal = plTotal.add(drAmt).subtract(crAmt);
            } else {
                plTotal = plTotal.add(crAmt).subtract(drAmt);
            }
            m.setValue("pltotal", plTotal);

            BigDecimal plUnused = (BigDecimal) m.getValue("plunused");
            if (isAdd) {
                plUnused = plUnused.add(drAmt).subtract(crAmt);
            } else {
                plUnused = plUnused.add(crAmt).subtract(drAmt);
            }
            m.setValue("plunused", plUnused);
        }
    }

    /**
     * True when no cash account is counted, including the uninitialised -1, and at least one P&L
     * account is counted.
     */
    private boolean isOnlySupp() {
        VoucherEditCashFlowCounter cashFlowCounter = voucherEditView.getService(VoucherEditCashFlowCounter.class);
        int cashAcctCount = cashFlowCounter.getCashCount();
        int plAcctCount = cashFlowCounter.getPLCount();
        return cashAcctCount <= 0 && plAcctCount > 0;
    }

    private void resetRowCashInfo(int index) {
        IDataModel model = voucherEditView.getVoucherEditModel();

        // An index with no row in the entry is ignored.
        if (model.getEntryRowEntity(getEntryKey(), index) == null) {
            return;
        }
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(getEntryKey());

        // The header maincf and suppcf fields belong to the current row, so they are cleared only
        // when this row is current. The entry fields are always cleared.
        if (entryCurrentRowIndex == index) {
            model.setValue("maincf", null);
            model.setValue("suppcf", null);
        }
        model.setValue("maincfamount", 0, index);
        model.setValue("maincfitem", null, index);
        model.setValue("maincfassgrp", null, index);
        model.setValue("suppcfamount", 0, index);
        model.setValue("suppcfitem", null, index);
    }

    private String getEntryKey() {
        // Template vouchers keep their rows under "voucherentity" and other vouchers under
        // "entries". This key chooses which entry's current row and row entities are read and set.
        return voucherEditView.isFromTemplateVoucher() ? "voucherentity" : "entries";
    }
}
