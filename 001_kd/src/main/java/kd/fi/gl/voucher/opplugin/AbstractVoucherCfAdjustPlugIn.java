/*
 * Base for operations that change cash flow items on voucher entries. Inside the transaction, a
 * deduct log is taken before setCf rewrites the entries, and the vouchers are then saved. At
 * transaction end an add log is taken and stored, both under the key "submit". After the
 * transaction the balances are updated from those logs. Subclasses supply setCf and the
 * save-failure text, and can use the archive lookup in their validators.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.voucher.util.BalanceUpdateUtil;

/**
 * 凭证现金流量（补充资料）调整操作基类：事务开始时由子类修改凭证分录上的现金流量并保存，
 * 同时按调整前后记录现金流量余额的变化，事务后更新余额
 */
public abstract class AbstractVoucherCfAdjustPlugIn extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded so that setCf and the balance logs can read org, book type,
        // period, statuses, entry accounts, local amounts and both cash flow items with their
        // amounts.
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("booktype");
        keys.add("period");
        keys.add("billstatus");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("entries.account");
        keys.add("entries.debitlocal");
        keys.add("entries.creditlocal");
        keys.add("entries.maincfitem");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] vouchers = e.getDataEntities();
        // An empty batch skips the deduct log, setCf and the save altogether.
        if (vouchers.length == 0) {
            return;
        }
        // The deduct log must come before setCf so it reflects the entries as they were before the
        // change.
        BalanceUpdateUtil.setDeductLog(vouchers, "submit");
        setCf(vouchers);
        try {
            SaveServiceHelper.save(vouchers);
        } catch (Exception ex) {
            // Any save failure is rethrown as a business exception whose text is getFailMessage()
            // followed by the cause's message.
            throw new KDBizException(getFailMessage() + ex.getMessage());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        BalanceUpdateUtil.setAddLog(e.getDataEntities(), "submit");
        // storeLog follows setAddLog so the stored log holds both the pre-change and post-change
        // entries of this batch.
        BalanceUpdateUtil.storeLog("submit");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Balance update runs only after the transaction, using the logs stored at transaction
        // end.
        BalanceUpdateUtil.updateBalance();
    }

    /**
     * 已归档的凭证
     */
    protected Set<Long> getArchivedVocuher(Set<Long> voucherIds) {
        Set<Long> archived = new HashSet<>();
        // An empty id set returns an empty result without querying gl_filingdata.
        if (voucherIds.isEmpty()) {
            return archived;
        }
        // Only filing rows with filingstatus "1" count as archived; each matching voucherid is
        // collected once, since duplicates collapse in the set.
        QFilter[] filters = {new QFilter("voucherid", "in", voucherIds), new QFilter("filingstatus", "=", "1")};
        for (DynamicObject row : QueryServiceHelper.query("gl_filingdata", "voucherid", filters)) {
            archived.add(row.getLong("voucherid"));
        }
        return archived;
    }

    /**
     * 修改凭证分录的现金流量
     */
    protected abstract void setCf(DynamicObject[] vouchers);

    /**
     * 保存失败时的提示
     */
    protected abstract String getFailMessage();
}
