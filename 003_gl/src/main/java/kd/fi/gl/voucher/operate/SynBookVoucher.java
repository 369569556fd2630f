/*
 * Runs the multi-book voucher synchronization as a default entity operation. It adds a way to
 * collect the ids of the selected vouchers and a rule for splitting the work into batches.
 */
package kd.fi.gl.voucher.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.fi.gl.util.VoucherUtil;

/**
 * 总账多账簿凭证同步
 */
public class SynBookVoucher extends DefaultEntityOperate {

    @Override
    protected void showSuccessMessage() {
        super.showSuccessMessage();
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return true;
    }

    /**
     * Ids come from the selected rows of a list view or from the primary key of the open bill
     * model. Keys that are not Long are skipped, and any other kind of view yields an empty set.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = new HashSet<Long>();
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }

    @Override
    protected boolean needSplitBatch() {
        // The work is split into batches when the parent rule asks for it or when VoucherUtil
        // reports that the entries of the operated ids exceed its threshold, so a large voucher is
        // split even if the parent would not split it.
        return super.needSplitBatch() || VoucherUtil.isEntryCountExceedsThreshold(getOperateIds());
    }
}
