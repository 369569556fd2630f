/*
 * Answers cash flow status questions for the voucher being edited: whether local set applies,
 * whether the adjustment flag is on, and which cash flow items may be preset for an entry row. For
 * template vouchers the local-set answer comes from the cfdc value; otherwise it comes from the
 * book settings compared with the book date. calcCashFlowPresetOption uses the row's account and
 * the voucher-wide counts to build a CashFlowPresetOption, and returns NONE when nothing may be
 * preset.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherEditCashFlowStatusManager {

    private final VoucherEditView voucherEditView;

    private static final String IS_ADJUSTMENT = "adjustment";

    protected VoucherEditCashFlowStatusManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public boolean isLocalSet() {
        if (voucherEditView.isFromTemplateVoucher()) {
            return TmplVchCashFlowDCEnum.isLocalSet((String) voucherEditView.getVoucherEditModel().getValue("cfdc"));
        }

        return isLocalSet(voucherEditView.getValueGetter().getBookDate());
    }

    /**
     * True only when the book exists, has localset on, and has a localsetdate on or before date; a
     * date equal to localsetdate counts.
     */
    protected boolean isLocalSet(Date date) {
        DynamicObject bookDyn = voucherEditView.getValueGetter().getBook();
        return bookDyn != null && bookDyn.getBoolean("localset")
            && bookDyn.getDate("localsetdate").compareTo(date) <= 0;

    }

    /**
     * A missing cache value parses as false.
     */
    protected boolean isAdjustment() {
        return Boolean.parseBoolean(voucherEditView.getCacheManager().get(IS_ADJUSTMENT));
    }

    protected void setAdjustment(boolean isAdjustment) {
        voucherEditView.getCacheManager().set(IS_ADJUSTMENT, String.valueOf(isAdjustment));
    }

    /**
     * Returns NONE in these cases: local set is on, cash flow design is not permitted, a line is
     * being copied, the row has no account, the voucher is a non-template voucher of source type
     * "1", the account is a budget type, the voucher has neither cash nor PL rows, or the row is a
     * cash account.
     */
    protected CashFlowPresetOption calcCashFlowPresetOption(int index) {
        VoucherEditCashFlowStatusManager cfHelper =
            voucherEditView.getService(VoucherEditCashFlowStatusManager.class);

        if (cfHelper.isLocalSet() || !CashFlowItemHelper.permitDesignCashflow(voucherEditView.getVoucherEditModel())
            || voucherEditView.isCopyingLine()) {
            return CashFlowPresetOption.NONE;
        }

        IDataModel model = voucherEditView.getVoucherEditModel();
        DynamicObject acct = (DynamicObject) model.getValue("account", index);

        if (acct == null || !(voucherEditView.isFromTemplateVoucher()
                || !"1".equals(voucherEditView.getValueGetter().getSourceType()))) {
            return CashFlowPresetOption.NONE;
        } else if (AccountType.isBudgetType(
                acct.getLong(GLField.id_("accounttype")))) {
            return CashFlowPresetOption.NONE;
        } else {
            VoucherEditCashFlowCounter cashFlowCounter =
                voucherEditView.getService(VoucherEditCashFlowCounter.class);
            int cashAcctCount = cashFlowCounter.getCashCount();
            int plAcctCount = cashFlowCounter.getPLCount();

            if (cashAcctCount <= 0) {
                if (plAcctCount <= 0) {
                    return CashFlowPresetOption.NONE;
                } else {
                    // With no cash rows but some PL rows, the main item is never preset. The
                    // supplementary item may be preset only for a non-cash non-PL row, whatever
                    // the main item is.
                    return new CashFlowPresetOption(false,
                        mainCfItem -> GLUtil.isNCashNPLAcct(acct));
                }
            } else {
                if (GLUtil.isCashAcct(acct)) {
                    return CashFlowPresetOption.NONE;
                } else {
                    // With cash rows, a PL row presets the main item and allows the supplementary
                    // one only when its main item has isdealactivity false; other non-cash rows
                    // need isdealactivity true instead.
                    if (GLUtil.isPLAcct(acct)) {
                        return new CashFlowPresetOption(true,
                            mainCfItem -> mainCfItem != null && !mainCfItem.getBoolean("isdealactivity"));
                    } else {
                        return new CashFlowPresetOption(true,
                            mainCfItem -> mainCfItem != null && mainCfItem.getBoolean("isdealactivity"));
                    }
                }
            }
        }
    }

    /**
     * Pairs a flag for presetting the main cash flow item with a test on that main item that
     * decides whether the supplementary item may be preset.
     */
    protected static class CashFlowPresetOption {

        /**
         * Permits nothing: there is no main preset, and the test rejects every item, including
         * null.
         */
        public static CashFlowPresetOption NONE = new CashFlowPresetOption(false, item -> false);

        private final boolean canPresetMainCfItem;

        private final Predicate<DynamicObject> canPreSetSuppCfItem;

        public boolean getCanPresetMainCfItem() {
            return canPresetMainCfItem;
        }

        public Predicate<DynamicObject> getCanPreSetSuppCfItem() {
            return canPreSetSuppCfItem;
        }

        public CashFlowPresetOption(boolean canPresetMainCfItem,
            Predicate<DynamicObject> canPreSetSuppCfItem) {
            this.canPresetMainCfItem = canPresetMainCfItem;
            this.canPreSetSuppCfItem = canPreSetSuppCfItem;
        }
    }
}
