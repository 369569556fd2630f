/*
 * Runs a permission upgrade for four reciprocal-related forms by making seven
 * UpgradePermUtils.addPermission calls, in a fixed order, through one
 * PermissionUpgradeServiceImpl, and reports success or failure as an UpgradeResult. Every call
 * passes VIEW first, the form key twice, and one further item last.
 */
package kd.fi.gl.upgradeservice.permupgrade;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.upgradeservice.permconsts.FormEntityEnum;
import kd.fi.gl.upgradeservice.permconsts.PermItemEnum;
import kd.fi.gl.upgradeservice.utils.UpgradePermUtils;

public class GLReciPermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(GLReciPermissionUpgradeService.class);

    /**
     * The result starts as successful and only the catch turns it to failure. No exception leaves
     * this method, so the caller learns of a failure only through the returned result.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            // This single instance is passed to every call below.
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();

            // The calls run one after another; if one throws, the later calls are skipped and the
            // earlier ones are not undone here.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RECIPROCAL_SCHEME, FormEntityEnum.GL_RECIPROCAL_SCHEME, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RECIPROCAL_SCHEME, FormEntityEnum.GL_RECIPROCAL_SCHEME, PermItemEnum.UNASSIGN);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RPT_ACACCOUNTCHECK, FormEntityEnum.GL_RPT_ACACCOUNTCHECK, PermItemEnum.GL_EXPORT);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RPT_ACACCOUNTCHECK, FormEntityEnum.GL_RPT_ACACCOUNTCHECK, PermItemEnum.PRINT);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RPT_RECIPROCAL_LOG, FormEntityEnum.GL_RPT_RECIPROCAL_LOG, PermItemEnum.GL_EXPORT);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RPT_RECIPROCAL_LOG, FormEntityEnum.GL_RPT_RECIPROCAL_LOG, PermItemEnum.GL_UNWRITEOFF);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RECIPROCAL_ACCT_REPORT, FormEntityEnum.GL_RECIPROCAL_ACCT_REPORT, PermItemEnum.EXPORT);

            // Logged only when all seven calls returned normally.
            log.info("UPGRADE_GLReciPermissionUpgradeService_SUCCESS");
        } catch (Throwable e) {
            // Catching Throwable also turns errors, not just exceptions, into a failed result; the
            // same message fills both the error info and the log field.
            log.error("UPGRADE_GLReciPermissionUpgradeService: " + e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }
}
