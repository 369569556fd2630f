/*
 * An upgrade step that runs the duplicate assist repair with DuplicateAssistIdFinder and then
 * fixes the unique index. It reports the number of replaced records, or a failure carrying the
 * trace id.
 */
package kd.fi.gl.tools;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 修复所有辅助资料长文本重复的问题，包括组件层和gl层的表、业务数据
 */
public class DuplicateAssistRepairService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(DuplicateAssistRepairService.class);

    public DuplicateAssistRepairService() {
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey, final String sqlFileName) {
        final UpgradeResult result = new UpgradeResult();
        try {
            final int totalReplaceCount = AssistDuplicateRepairTool.work(new DuplicateAssistIdFinder());
            AssistDuplicateRepairTool.fixUniqueIndex();
            result.setSuccess(true);
            result.setLog("repair " + totalReplaceCount + " count success. ");
        } catch (Exception e) {
            LOGGER.error("failed repair on " + e.getMessage(), e);
            result.setSuccess(false);
            final String err = "repair failed, traceid:" + RequestContext.getOrCreate().getTraceId();
            result.setErrorInfo(err);
            result.setLog(err);
        }
        return result;
    }
}
