/*
 * Checks whether the account table of the organisation's book for the context book type is
 * enabled. A missing book throws KDBizException. An enable value of "1" passes. Any other value
 * fails and sets the online view and query so the bd_accounttable record with this table id and
 * enable 0 can be opened.
 */
package kd.fi.gl.closeperiod.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.closeperiod.ClosePeriodUtils;

public class AccountTableExistsChecker implements IClosePeriodCheckPlugin {

    private static final String ACCOUNTTABLE_ENABLE = "accounttable.enable";

    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        DynamicObject accountBook= ClosePeriodUtils.getAccountBook(context.getOrgId(), Long.valueOf(context.getSubBizAppId()), ACCOUNTTABLE_ENABLE);
        if (accountBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织ID%1$s与账簿类型ID%2$s对应的账簿不存在。", "AccountTableExistsChecker_0", "fi-gl-common"),String.valueOf(context.getOrgId()),String.valueOf(Long.valueOf(context.getSubBizAppId()))));
        }
        String enable= accountBook.getString(ACCOUNTTABLE_ENABLE);
        if (enable.equals("1")) {
            checkResult.setIsSuccess(true);
        } else {
            // The filter is serialised into the result so the view can be opened directly at this
            // book's table.
            QFilter filter = new QFilter("id","=",accountBook.getDynamicObject("accounttable").getPkValue());
            filter.and("enable","=",0);
            checkResult.setIsSuccess(false);
            checkResult.setOnlineQueryParams(filter.toSerializedString());
            checkResult.setOnlineViewId("bd_accounttable");
        }
        return checkResult;
    }
}
