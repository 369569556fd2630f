/*
 * Grants extra permission items inside the general ledger app to whoever already holds an existing
 * item on the same business object. It uses the platform's PermissionUpgradeServiceImpl. There are
 * two grants, both keyed on the view permission: print on the voucher summary object and export on
 * the balance carry-over object.
 */
package kd.fi.gl.upgradeservice;

import java.util.Arrays;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class GLPermissionUpgradeService2 implements IUpgradeService {


    /**权限点：复制权限*/
    private static final String PREM_COPY = "4730fc9f000020ae";
    /**应用id：总账**/
    private static final String GL = "83bfebc8000017ac";
    /**用户行为：查看*/
    private static final String PERM_VIEW = "47150e89000000ac";
    /**权限点：导入权限*/
    private static final String PERM_IMPORT = "4730fc9f000003ae";
    /**权限点：导出权限*/
    private static final String PERM_EXPORT = "4730fc9f000004ae";
    /**权限点：禁用权限*/
    private static final String PREM_DISABLE = "4730fc9f000027ae";
    /**权限点：启用*/
    private static final String PREM_ENABLE = "/KT6ZLHIL0Y8";
    /**权限点：打印权限*/
    private static final String PREM_PRINT = "4730fc9e000000ac";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Success is preset, and only a thrown Throwable clears it. Catching Throwable means that
        // Errors are reported as a failed result too. The same message fills both the error info
        // and the log.
        result.setSuccess(true);
        try{
            // A single service instance is shared by both grants.
            PermissionUpgradeServiceImpl permissionUpgradeService = new PermissionUpgradeServiceImpl();
            
            //凭证分录摘要：按查看权限补充打印权限
            addPermission(permissionUpgradeService, PERM_VIEW, "gl_vouchersummary", "gl_vouchersummary", PREM_PRINT);
            //余额结转：按查看权限补充导出权限
            addPermission(permissionUpgradeService, PERM_VIEW, "gl_balance_carry_over", "gl_balance_carry_over", PERM_EXPORT);
            

        }catch (Throwable e){
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
        }
        return result;
    }

    /**
     * 增加权限
     * @param permissionUpgradeService 服务类
     * @param existPermItemID 权限点已有ID
     * @param existEntityTypeID 功能点已有ID
     * @param newEntityTypeID 业务对象ID
     * @param newPermItemIds 新增ID
     */
    private void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemID, String existEntityTypeID, String newEntityTypeID, String ...newPermItemIds){
        // If no new item ids are given, the method returns without calling the service. A call
        // with no trailing arguments arrives as an empty array, which this check also covers.
        if(newPermItemIds == null || newPermItemIds.length == 0){
            return;
        }
        // The GL constant is passed as both the source and the target app id, so permissions are
        // copied only within the general ledger app.
        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemID, existEntityTypeID, GL, newEntityTypeID, GL, Arrays.asList(newPermItemIds));
    }
}
