/*
 * Captures voucher numbers when the operation's transaction begins and, after the operation, logs
 * any number changes. VoucherUtils fills the shared map in beginOperationTransaction and reads it
 * in afterExecuteOperationTransaction, so both hooks must run on one plug-in instance.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证变更号码日志
 */
public class VoucherLogPlugin extends AbstractOperationServicePlugIn {

    /**
     * Keyed by voucher id; filled before the operation and read after it.
     */
    private final Map<Long, Tuple<String, String>> vchIdAndNOMap = new HashMap<>(8);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        VoucherUtils.voucherNumInfo(dataEntities, vchIdAndNOMap);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //修改凭证号，保存变更日志
        VoucherUtils.logChangeVchNO(vchIdAndNOMap);
    }
}
