/*
 * Saves cash-flow items on voucher entries by reusing the "submit" balance path. A deduction log
 * is taken at transaction start, and an addition log is taken and stored at the end. Paired
 * "cfsave" change logs wrap the change, and intercompany cash-flow values are queued
 * asynchronously by voucher id. After the transaction, balances are updated directly and a SEND_CF
 * notice is delivered.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.gl.notice.NoticeAction;
import kd.fi.gl.notice.NoticeMessenger;
import kd.fi.gl.util.IctRecordUtil;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.util.BalanceUpdateUtil;
import kd.fi.gl.voucher.validate.CashFlowItemValidator;

/**
 * gl 分录现金流填报操作
 *
 */
public class CashFlowItemSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CashFlowItemValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //余额准备
        BalanceUpdateUtil.setDeductLog(e.getDataEntities(), "submit");
        //生成日志
        VoucherCountHelper.createChangeLog(e.getDataEntities(), "cfsave", true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //余额准备
        BalanceUpdateUtil.setAddLog(e.getDataEntities(), "submit");
        // The logs are stored under "submit", matching the action used for both setDeductLog and
        // setAddLog.
        BalanceUpdateUtil.storeLog("submit");
        //生成日志
        VoucherCountHelper.createChangeLog(e.getDataEntities(), "cfsave", false);

        //异步处理内部交易记录的现金流量
        List<String> ictVoucherIds = new ArrayList<>(e.getDataEntities().length);
        // Ids are converted to strings because asyncIctRecordCfValue takes a string list.
        for (DynamicObject vch : e.getDataEntities()) {
            ictVoucherIds.add(vch.getLong("id") + "");
        }
        IctRecordUtil.asyncIctRecordCfValue(ictVoucherIds);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Balances are updated here, after the transaction, by a direct call rather than through a
        // commit listener.
        super.afterExecuteOperationTransaction(e);
        // 更新余额
        BalanceUpdateUtil.updateBalance();
        //发送通知
        DynamicObject[] dataEntities = e.getDataEntities();
        // The set removes duplicate ids before delivery.
        Set<Long> voucherIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject vch : dataEntities) {
            voucherIdSet.add(vch.getLong("id"));
        }
        NoticeMessenger.delivery(voucherIdSet.toArray(new Long[0]), NoticeAction.SEND_CF);
    }
}
