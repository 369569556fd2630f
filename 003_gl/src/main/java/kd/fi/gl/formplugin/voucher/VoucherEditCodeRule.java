/*
 * Adapts the platform code rule plugin to the voucher edit form for save and submit. The base
 * plugin's copy handling is moved from afterCopyData to afterBindData through a page cache flag.
 * On submit, a recycled voucher number held in the page cache may be dropped before the base
 * plugin handles the operation.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.opplugin.pagecache.RecycleCache;
import kd.bos.entity.operate.Submit;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.CodeRulePlugin;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

public class VoucherEditCodeRule extends CodeRulePlugin {

    private static final String COPY_FLAG = "VoucherEditCodeRule_isCopy";

    private VoucherEditView voucherEditView;

    protected boolean validateOperateKey(String operateKey) {
        return "save".equals(operateKey) || "submit".equals(operateKey);
    }


    @Override
    public void afterCopyData(EventObject e) {
        // Only flags the copy here; the base copy handling runs later, once data is bound.
        setCopy(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The flag is cleared after use so later rebinds of the same page do not repeat the copy
        // handling.
        if (isCopy()) {
            super.afterCopyData(e);
            setCopy(false);
        }

        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before super so the base plugin already sees the pruned page cache.
        resetRecycleNumberOnSubmit(args);

        super.beforeDoOperation(args);
    }

    private void resetRecycleNumberOnSubmit(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Submit)) {
            return;
        }

        VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();

        RecycleCache recycleCache = new RecycleCache(getPageCache(), getClassName());
        // The recycled number for this voucher id sits in the page cache under a key built by
        // RecycleCache.
        String recycleCacheKey = recycleCache.getPagecacheKeyRecycleNumberForChangeProperty(valueGetter.getId());
        String recycleNumber = getPageCache().get(recycleCacheKey);
        if (StringUtils.isEmpty(recycleNumber)) {
            return;
        }

        // Vouchers already in status "B" keep their recycled number.
        if ("B".equals(valueGetter.getStatus())) {
            return;
        }

        // If the org has a code rule for status "B" that is not for all statuses, the recycled
        // number is dropped. With no rule, or with a rule for all statuses, it stays.
        CodeRuleInfo codeRuleInfo =
            VoucherNumberUtils.getCodeRuleInfo(valueGetter.getOrgId(), "B");
        if (codeRuleInfo != null && !VoucherNumberUtils.isForAllStatus(codeRuleInfo)) {
            getPageCache().remove(recycleCacheKey);
            return;
        }
    }

    /**
     * Built lazily on first use from this plugin's view, model and page cache.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }

    /**
     * Reads false when the flag was never set.
     */
    protected boolean isCopy() {
        return Boolean.parseBoolean(getPageCache().get(COPY_FLAG));
    }

    protected void setCopy(boolean isCopy) {
        getPageCache().put(COPY_FLAG, String.valueOf(isCopy));
    }
}
