/*
 * Maintains the expiredate and businessnum entry fields on the voucher form. handleExpireDate
 * responds to an entry's account: an account with accheck set gets both fields shown and enabled,
 * plus a date that is copied from the previous row when carry is configured or else computed by
 * getExpireDateByVoucherSetting from the voucher's expire-date option; any other account gets both
 * fields cleared and disabled. afterChangeBizDate pulls early expiry dates forward, and
 * refreshExpireDate recomputes one row or all rows. DateChangedListener connects
 * isSyncUpdateWhenDateChanged and refreshExpireDate to the date-changed prompt through applicable
 * and apply.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.formplugin.voucher.listener.IDateChangedListener;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VoucherEditExpireDateHelper {

    private VoucherEditExpireDateHelper() {
    }

    /**
     * A null account leaves the row untouched.
     */
    protected static void handleExpireDate(int rowIndex, DynamicObject rowAccount, IDataModel voucherEditModel, IFormView voucherEditView) {
        if (Objects.isNull(rowAccount)) {
            return;
        }
        if (rowAccount.getBoolean("accheck")) {
            // 往来核算科目显示并启用到期日和业务号
            VoucherEditVisibleHelper.setVisibleAndWidth(voucherEditView, 5, true, "expiredate", "businessnum");
            voucherEditView.setEnable(true, rowIndex, "expiredate", "businessnum");
            // Carry setting for expiredate, looked up by the voucher's org and the current user.
            boolean isAutoFill = VoucherCarryConfigServiceHelper.isCarry((Long) voucherEditModel.getValue(Voucher.id_("org")), RequestContext.get().getCurrUserId(),
                    "expiredate");
            // Row 0 has no previous row, so it always gets the computed date; a previous row with
            // a null date also falls through to the computed date.
            if (isAutoFill && rowIndex != 0) {
                Date preDate = (Date) voucherEditModel.getValue("expiredate", rowIndex - 1);
                if (preDate != null) {
                    voucherEditModel.setValue("expiredate", preDate, rowIndex);
                    // Returning here keeps the computed date from overwriting the carried one.
                    return;
                }
            }
            Optional<Date> expireDate = getExpireDateByVoucherSetting(voucherEditModel.getEntryRowEntity("entries", rowIndex), rowAccount, voucherEditModel);
            // An empty Optional writes null.
            voucherEditModel.setValue("expiredate", expireDate.orElse(null), rowIndex);
        } else {
            // Values are cleared before the fields are disabled, so no stale date or number
            // remains on a non-accheck row.
            voucherEditModel.setValue("expiredate", null, rowIndex);
            voucherEditModel.setValue("businessnum", null, rowIndex);
            voucherEditView.setEnable(false, rowIndex, "expiredate", "businessnum");
        }
    }

    /**
     * Empty when the account is null or lacks accheck; otherwise applies the option's date getter
     * to the voucher header and this entry. The getter must not return null, because Optional.of
     * rejects null.
     */
    public static Optional<Date> getExpireDateByVoucherSetting(DynamicObject voucherEntry, DynamicObject account, IDataModel voucherEditModel) {
        boolean accountCurrent = account != null && account.getBoolean("accheck");
        if (!accountCurrent) {
            return Optional.empty();
        }
        VoucherExpireDateOption expireDateOption = VoucherEditArgHelper.getExpireDateOption(voucherEditModel.getDataEntity());
        return Optional.of(expireDateOption.getDateGetter().apply(voucherEditModel.getDataEntity(), voucherEntry));
    }

    /**
     * Moves any expiry date earlier than the new business date up to that date; equal, later and
     * empty dates are kept. For example, with a new date of the 10th, an entry expiring on the 5th
     * becomes the 10th and one expiring on the 15th stays.
     */
    protected static void afterChangeBizDate(Date newBizDate, IDataModel voucherEditModel) {
        DynamicObjectCollection entries = voucherEditModel.getEntryEntity("entries");
        for (DynamicObject entry : entries) {
            Date expireDate = entry.getDate("expiredate");
            if (null != expireDate && expireDate.compareTo(newBizDate) < 0) {
                // Row index is seq minus one, so seq 3 updates row 2.
                voucherEditModel.setValue("expiredate", newBizDate, entry.getInt("seq") - 1);
            }
        }
    }

    @Deprecated
    protected static void refreshExpireDate(VoucherEditView voucherEditView) {
        // A predicate that accepts every current value, so every row is recomputed.
        refreshExpireDate(voucherEditView, date -> true);
    }

    protected static void refreshExpireDate(VoucherEditView voucherEditView, Predicate<Date> originalValueUpdatable) {
        // -1 selects all rows.
        refreshExpireDate(voucherEditView, originalValueUpdatable, -1);
    }

    protected static void refreshExpireDate(VoucherEditView voucherEditView, Predicate<Date> originalValueUpdatable, int rowIndex) {
        IDataModel model = voucherEditView.getVoucherEditModel();
        // Any non-negative index refreshes just that row; any negative index refreshes all rows.
        if (rowIndex >= 0) {
            // The predicate gets the row's current date, which may be null, and decides whether it
            // may be overwritten.
            if (originalValueUpdatable.test(voucherEditView.getValueGetter().getExpireDate(rowIndex))) {
                getExpireDateByVoucherSetting(voucherEditView.getValueGetter().getEntryRowEntity(rowIndex),
                        voucherEditView.getValueGetter().getAccount(rowIndex), model)
                        .ifPresent(newDate -> model.setValue("expiredate", newDate, rowIndex));
            }
        } else {
            IntStream.range(0, voucherEditView.getValueGetter().getEntryCount())
                    .forEach(i -> {
                        if (originalValueUpdatable.test(voucherEditView.getValueGetter().getExpireDate(i))) {
                            getExpireDateByVoucherSetting(voucherEditView.getValueGetter().getEntryRowEntity(i),
                                    voucherEditView.getValueGetter().getAccount(i), model)
                                    .ifPresent(newDate -> model.setValue("expiredate", newDate, i));
                        }
                    });
        }
    }

    /**
     * True only when the changed property is the option's source property. An entry-sourced option
     * with a row index checks just that row's account; otherwise any entry with an accheck account
     * is enough.
     */
    protected static boolean isSyncUpdateWhenDateChanged(VoucherEditView voucherEditView, PropertyChangedArgs changedArgs) {
        VoucherExpireDateOption expireDateOption = VoucherEditArgHelper.getExpireDateOption(voucherEditView.getVoucherEditModel().getDataEntity());
        if (!changedArgs.getProperty().getName().equals(expireDateOption.getSrcProperty())) {
            return false;
        }
        // A header-level change arrives here with a negative row index and takes the all-entries
        // branch.
        int rowIndex = changedArgs.getChangeSet()[0].getRowIndex();
        if (expireDateOption.isFromEntry() && rowIndex >= 0) {
            return GLUtil.isAccheckAcct(voucherEditView.getValueGetter().getAccount(rowIndex));
        } else {
            return voucherEditView.getValueGetter()
                    .getVoucherEntries().stream()
                    .anyMatch(row -> GLUtil.isAccheckAcct(row.getDynamicObject("account")));
        }
    }

    static class DateChangedListener implements IDateChangedListener {

        @Override
        public boolean applicable(VoucherEditView view, PropertyChangedArgs changedArgs) {
            return isSyncUpdateWhenDateChanged(view, changedArgs);
        }

        @Override
        public void apply(VoucherEdit voucherEdit, VoucherEditView view, Map<String, Object> params) {
            // The row index comes from the confirm params; when it is missing, -1 refreshes every
            // row.
            refreshExpireDate(view, date -> true, (Integer) params.getOrDefault("rowIndex", -1));
        }
    }
}
