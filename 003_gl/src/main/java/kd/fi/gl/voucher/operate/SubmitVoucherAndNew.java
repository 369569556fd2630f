/*
 * Submits a voucher and then opens a new one, reusing the inherited submit logic. At
 * initialization it records its own operation key and type. At execution it re-initializes itself
 * with the "submit" operation's metadata. After a successful result it asks the view to run "new".
 * It refuses to run on a list view.
 */
package kd.fi.gl.voucher.operate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.list.IListView;
import kd.fi.gl.util.GLApp;

public class SubmitVoucherAndNew extends SubmitVoucher implements ICombinOperate {

    private String oriOperateKey;

    private String oriOperateType;

    public String getOriOperateKey() {
        return oriOperateKey;
    }

    public String getOriOperateType() {
        return oriOperateType;
    }

    @Override
    public void initialize(Map<String, Object> opMeta) {

        super.initialize(opMeta);

        // These are captured before execute swaps in the submit metadata, so the getters keep
        // reporting the combined operation rather than "submit".
        this.oriOperateKey = this.getOperateKey();
        this.oriOperateType = this.getType();
    }

    @Override
    public OperationResult execute() {

        String submitOpKey = this.getSubmitOpKey();
        if (StringUtils.isNotBlank(submitOpKey)) {

            // The original key is saved as an option variable here because the re-initialization
            // below replaces the value getOperateKey returns.
            this.getOption().setVariableValue("oriOperationKey", this.getOperateKey());

            Map<String, Object> submitOpMeta = EntityMetadataCache.getDataEntityOperate(this.getEntityId(), submitOpKey);
            super.initialize(submitOpMeta);
        }

        return super.execute();
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult opResult) {

        if (this.getView() instanceof IListView) {
            this.getView().showTipNotification(ResManager.loadKDString("本操作不能在列表上执行。", "SubmitVoucherAndNew_0",
                    GLApp.instance.formpluginModule(), new Object[0]));
            return false;
        }

        return super.beforeInvokeOperation(opResult);
    }

    /**
     * The "new" operation is triggered only for a non-null, successful result, so a failed submit
     * leaves the current voucher open.
     */
    protected void invokeNextOperation(OperationResult opResult) {

        if (opResult != null && opResult.isSuccess()) {
            this.getView().invokeOperation("new");
        }
    }

    private String getSubmitOpKey() {
        return "submit";
    }
}
