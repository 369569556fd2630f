/*
 * Copies voucher attachments as an eventually consistent step of a distributed transaction.
 * execute receives a map from source voucher id to target voucher id, and for each pair it reads
 * the source voucher's attachmentpanel attachments and copies them onto the same panel of the
 * target voucher.
 */
package kd.fi.gl.service.dtxservice;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.util.AttachmentCopyHelper;

/**
 * 分布式事务，进行附件拷贝
 */
public class AttachmentsCopyService extends EventualConsistencyService {

    private static final Log LOG = LogFactory.getLog(AttachmentsCopyService.class);

    @Override
    public DtxResponse execute(Object param, Object extra) throws Exception {
        // Any other parameter type, including null, is rejected with KDBizException before
        // anything is copied.
        if (!(param instanceof AttachmentCopyParam)) {
            throw new KDBizException("AttachmentsCopyService got an invalid parameter");
        }
        AttachmentCopyParam comParam = (AttachmentCopyParam) param;
        if (DebugTrace.enable()) {
            LOG.info("AttachmentsCopyService_params: {}", comParam);
        }
        Map<Long, Long> relationMap = comParam.getRelationMap();
        relationMap.forEach((srcVoucherId, tarVoucherId) -> {
            AttachmentCopyHelper.copyFileToBillByPk(
                    "gl", "gl_voucher", tarVoucherId, "attachmentpanel",
                    AttachmentServiceHelper.getAttachments("gl_voucher", srcVoucherId, "attachmentpanel"),
                    true);
        });
        // Returns no response object once every pair has been processed.
        return null;
    }

}
