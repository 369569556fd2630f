/*
 * When bookeddate, bizdate or ebizdate changes on the voucher edit form, asks the user once
 * whether dependent fields should be refreshed from the new date. tryShowConfirm keeps the
 * SyncField constants whose listener reports itself applicable, stores them as JSON in the page
 * cache, and shows a Yes/No confirm tagged with KEY_CALL_BACK that carries the property name and
 * row index as custom params. handleConfirmCallBack later reads the same cache entry and runs each
 * stored listener's apply. Two ThreadCache flags record whether an ebizdate batch fill is under
 * way and whether the prompt was already shown, so one batch or overwrite produces one prompt.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.lang.Lang;
import kd.fi.gl.formplugin.voucher.listener.IDateChangedListener;
import kd.fi.gl.util.GLApp;

public class VoucherEditDateChangedHelper {

    /**
     * Only changes to these properties can raise the prompt; the name must match exactly, since
     * Set.contains is case-sensitive.
     */
    private static final Set<String> LEGAL_CHANGED_PROP_NAMES = ImmutableSet.of("bookeddate", "bizdate", "ebizdate");

    /**
     * Page-cache key holding the SyncField selection, so the confirm callback applies exactly the
     * fields that tryShowConfirm listed in the prompt.
     */
    private static final String KEY_SYNC_FIELDS = "dateChangedSyncFields";

    /**
     * Callback id given to the confirm's listener; the user's answer comes back tagged with it.
     */
    protected static final String KEY_CALL_BACK = "syncFieldsByNewDate";

    /**
     * Called per batch-filled row item; only ebizdate sets the flag, and other properties leave it
     * as it was.
     */
    public static void setBatchChanged(BeforeBatchFillEntryArgs.RowItem rowItem) {
        if ("ebizdate".equalsIgnoreCase(rowItem.getSelProp().getName())) {
            ThreadCache.put("VoucherEditDateChangedHelper#batchChanged", true);
        }
    }

    public static boolean isBatchChanged() {
        // Defaults to false when the key was never put on this thread.
        return (Boolean) ThreadCache.get("VoucherEditDateChangedHelper#batchChanged", () -> false);
    }

    /**
     * Once set, every later tryShowConfirm call on the thread returns false at once.
     */
    public static void setShowed() {
        ThreadCache.put("VoucherEditDateChangedHelper#showed", true);
    }

    public static boolean isShowed() {
        return (Boolean) ThreadCache.get("VoucherEditDateChangedHelper#showed", () -> false);
    }

    public static boolean tryShowConfirm(VoucherEdit voucherEdit, PropertyChangedArgs changedArgs, VoucherEditView voucherEditView) {
        // 覆写或填充时只弹出一次
        if (isShowed()) {
            return false;
        }

        // Only the first change in the set is examined.
        ChangeData changeData = changedArgs.getChangeSet()[0];
        PropertyChangedArgs finalChangedArgs;
        // In a batch fill the row index is replaced by -1, so the change counts as voucher-wide;
        // for example the expiry-date listener then refreshes every entry row instead of one.
        if (isBatchChanged()) {
            changeData = new ChangeData(-1, changeData.getDataEntity(),
                    changeData.getOldValue(), changeData.getNewValue());
            finalChangedArgs = new PropertyChangedArgs(changedArgs.getProperty(), new ChangeData[]{changeData});
        } else {
            finalChangedArgs = changedArgs;
        }

        // Clearing a date never prompts.
        if (changeData.getNewValue() == null) {
            return false;
        }

        if (!LEGAL_CHANGED_PROP_NAMES.contains(finalChangedArgs.getProperty().getName())) {
            return false;
        }

        // Listeners are asked in enum declaration order, and the prompt lists field names in that
        // same order.
        List<SyncField> syncFields = Arrays.stream(SyncField.values())
                .filter(syncField -> syncField.getListener().applicable(voucherEditView, finalChangedArgs))
                .collect(Collectors.toList());
        if (syncFields.isEmpty()) {
            return false;
        }

        // The flag is set only once a prompt will really be shown, so a rejected change does not
        // suppress a later valid prompt.
        setShowed();
        voucherEditView.getPageCache().put(KEY_SYNC_FIELDS, SerializationUtils.toJsonString(syncFields));
        String propTip = syncFields.stream()
                .map(SyncField::getLocalName)
                .collect(Collectors.joining("、"));
        Map<String, Object> params = new HashMap<>();
        params.put("property.name", finalChangedArgs.getProperty().getName());
        // Holds -1 for batch changes; the expiry-date listener reads it back in apply.
        params.put("rowIndex", changeData.getRowIndex());
        voucherEditView.getVchFormView().showConfirm(
                String.format(ResManager.loadKDString("是否根据最新%1$s更新%2$s？",
                        "VoucherDateChangedHelper_0", GLApp.instance.formpluginModule()),
                        finalChangedArgs.getProperty().getDisplayName().getLocaleValue(), propTip),
                null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(KEY_CALL_BACK, voucherEdit), null,
                SerializationUtils.toJsonString(params)
        );
        return true;
    }

    protected static void handleConfirmCallBack(VoucherEditView voucherEditView, VoucherEdit voucherEdit, Map<String, Object> params) {
        // Depends on tryShowConfirm having stored the list under KEY_SYNC_FIELDS first.
        List<SyncField> syncFields = SerializationUtils.fromJsonStringToList(
                voucherEditView.getPageCache().get(KEY_SYNC_FIELDS), SyncField.class);
        for (SyncField syncField : syncFields) {
            syncField.getListener().apply(voucherEdit, voucherEditView, params);
        }
    }

    /**
     * Each constant pairs a date-changed listener with the display name of the voucher field it
     * updates.
     */
    enum SyncField {

        EXPIRE_DATE(new VoucherEditExpireDateHelper.DateChangedListener(), () -> getLocaleName("expiredate")),
        RATE(new VoucherEditRateManager.DateChangedListener(), () -> getLocaleName("localrate"));

        private final IDateChangedListener listener;

        private final Supplier<LocaleString> localNameSupplier;

        /**
         * Resolved names per language, so the metadata lookup runs once per language per constant.
         */
        private final Map<Lang, String> localNameMap = new ConcurrentHashMap<>(2);

        SyncField(IDateChangedListener listener, Supplier<LocaleString> localNameSupplier) {
            this.listener = listener;
            this.localNameSupplier = localNameSupplier;
        }

        public IDateChangedListener getListener() {
            return listener;
        }

        public String getLocalName() {
            return localNameMap.computeIfAbsent(Lang.get(), lang -> localNameSupplier.get().getLocaleValue());
        }

        /**
         * Reads the property's display name from the gl_voucher entity metadata.
         */
        private static LocaleString getLocaleName(String voucherProp) {
            return EntityMetadataCache.getDataEntityType("gl_voucher")
                    .findProperty(voucherProp).getDisplayName();
        }
    }
}
