/*
 * Runs the permission upgrade for the financial report forms through fourteen
 * UpgradePermUtils.addPermission calls on one PermissionUpgradeServiceImpl, and reports the
 * outcome in an UpgradeResult that starts as success. Each call passes VIEW first, the form key
 * twice, and ASSIGN, ASSIGNQUERY, UNASSIGN or EXPORT last.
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

public class GLRptPermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(GLRptPermissionUpgradeService.class);

    /**
     * Any throwable is caught rather than propagated, so callers see a failure only through the
     * success flag and the recorded message.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            log.info("UPGRADE_GLAcAccountCheckUpgradeService_SUCCESS");

            // GL_TAXSHOW, GL_SHOWINCOME, GL_BALANCESHEET and GL_CASHFLOWSTAT each get the pair
            // ASSIGN and ASSIGNQUERY; for GL_BALANCESHEET the pair is passed in the reverse order.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_TAXSHOW, FormEntityEnum.GL_TAXSHOW, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_TAXSHOW, FormEntityEnum.GL_TAXSHOW, PermItemEnum.ASSIGNQUERY);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_SHOWINCOME, FormEntityEnum.GL_SHOWINCOME, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_SHOWINCOME, FormEntityEnum.GL_SHOWINCOME, PermItemEnum.ASSIGNQUERY);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_BALANCESHEET, FormEntityEnum.GL_BALANCESHEET, PermItemEnum.ASSIGNQUERY);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_BALANCESHEET, FormEntityEnum.GL_BALANCESHEET, PermItemEnum.ASSIGN);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_CASHFLOWSTAT, FormEntityEnum.GL_CASHFLOWSTAT, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_CASHFLOWSTAT, FormEntityEnum.GL_CASHFLOWSTAT, PermItemEnum.ASSIGNQUERY);

            // The remaining forms take either EXPORT alone or an ASSIGN and UNASSIGN pair instead
            // of the ASSIGNQUERY pairs above.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_BALANCE_COMPARE, FormEntityEnum.GL_BALANCE_COMPARE, PermItemEnum.EXPORT);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_MANAGE_RPTITEM, FormEntityEnum.GL_MANAGE_RPTITEM, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_MANAGE_RPTITEM, FormEntityEnum.GL_MANAGE_RPTITEM, PermItemEnum.UNASSIGN);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_BUSINESS_ANALSKPI, FormEntityEnum.GL_BUSINESS_ANALSKPI, PermItemEnum.UNASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_BUSINESS_ANALSKPI, FormEntityEnum.GL_BUSINESS_ANALSKPI, PermItemEnum.ASSIGN);

            // If any call throws, the calls after it are not made and those before it are not
            // undone here; running the service again repeats all fourteen calls from the start.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_RPT_AGINGSCHEDULE, FormEntityEnum.GL_RPT_AGINGSCHEDULE, PermItemEnum.EXPORT);
            // Reached only when every call returned normally.
            log.info("UPGRADE_GLRptPermissionUpgradeService_SUCCESS");
        } catch (Throwable e) {
            // Catching Throwable rather than Exception also turns errors into a failed result; the
            // same message fills both the error info and the log field.
            log.error("UPGRADE_GLRptPermissionUpgradeService_FALSE: " + e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }
}
