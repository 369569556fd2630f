/*
 * After the save transaction of gl_acnotice records ends, collects the saved ids. It passes them
 * to DapBuildVoucherCommonUtil with the audit operation and the INSERTWRITE execute type. Nothing
 * is called when the operation carries no entities.
 */
package kd.fi.gl.notice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;

public class AcNoticeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        List<Long> ids = Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            DapBuildVoucherCommonUtil.executeWriteBillDBOperation("gl_acnotice", "audit", ids, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }
    }
}
