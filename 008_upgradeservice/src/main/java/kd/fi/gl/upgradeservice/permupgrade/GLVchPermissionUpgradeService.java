/*
 * Runs the permission upgrade for voucher-related forms through eleven
 * UpgradePermUtils.addPermission calls on one PermissionUpgradeServiceImpl. It returns an
 * UpgradeResult that starts as success and is set to failure if any call throws.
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

public class GLVchPermissionUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(GLVchPermissionUpgradeService.class);

    /**
     * No exception escapes this method. The first failing call stops the sequence, earlier calls
     * are not undone here, and its message is stored as both the error info and the log.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        try {
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            // GL_VOUCHER is passed three voucher-specific items, each with VIEW as the first item.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER, FormEntityEnum.GL_VOUCHER, PermItemEnum.GL_CHECK_RECEIPT);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER, FormEntityEnum.GL_VOUCHER, PermItemEnum.GL_EXPORT_TEMPV);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER, FormEntityEnum.GL_VOUCHER, PermItemEnum.GL_SYNBOOKVC);

            // This form key is written as a literal because FormEntityEnum has no constant for it;
            // it is passed the same GL_SYNBOOKVC item as GL_VOUCHER just above.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, "gl_voucher_ref", "gl_voucher_ref", PermItemEnum.GL_SYNBOOKVC);

            // Unlike every other call in these three services, this one passes ASSIGN rather than
            // VIEW as the first item, with UNASSIGN last.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.ASSIGN, FormEntityEnum.GL_VOUCHER_TYPE, FormEntityEnum.GL_VOUCHER_TYPE, PermItemEnum.UNASSIGN);

            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_AMORTACHEME, FormEntityEnum.GL_VOUCHER_AMORTACHEME, PermItemEnum.ENABLE);

            // The rule condition form takes five items in a row, all with VIEW first: ASSIGN,
            // UNASSIGN, BDCTRLCHANGE, ORGPERMCHANGE and MAINTAIN_PERSONALIZED_DATA.
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_RULECONDITION, FormEntityEnum.GL_VOUCHER_RULECONDITION, PermItemEnum.ASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_RULECONDITION, FormEntityEnum.GL_VOUCHER_RULECONDITION, PermItemEnum.UNASSIGN);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_RULECONDITION, FormEntityEnum.GL_VOUCHER_RULECONDITION, PermItemEnum.BDCTRLCHANGE);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_RULECONDITION, FormEntityEnum.GL_VOUCHER_RULECONDITION, PermItemEnum.ORGPERMCHANGE);
            UpgradePermUtils.addPermission(permissionUpgradeService, PermItemEnum.VIEW, FormEntityEnum.GL_VOUCHER_RULECONDITION, FormEntityEnum.GL_VOUCHER_RULECONDITION, PermItemEnum.MAINTAIN_PERSONALIZED_DATA);
            // Logged only when all eleven calls returned normally.
            log.info("UPGRADE_GLVchPermissionUpgradeService_SUCCESS");
        } catch (Throwable e) {
            log.error("UPGRADE_GLVchPermissionUpgradeService_FALSE: " + e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }
}
