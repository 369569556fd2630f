/*
 * Looks for entries whose main cash flow item id is 0 but whose main cash flow assist group id is
 * not 0. It checks template voucher entries first, then vouchers in each account book's current
 * period. Each kind that turns up saves its own failed result under the same key, and execute
 * returns false if either one does.
 */
package kd.fi.gl.checktools;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 检查凭证主表项目为0，但是分录主表项目核算维度不为0
 */
public class VoucherMainCfItemCheckTask implements FIDataCheckTask {
    @Override
    public boolean execute() {
        // When the framework asks the check to stop, it returns failure before any query runs.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }
        String tenantId = RequestContext.get().getTenantId();
        // These two tenants skip the check and always pass.
        if ("agilepre".equals(tenantId) || "pretest".equals(tenantId)) {
            return true;
        }
        boolean checkResult = true;
        // Both checks always run, so each kind of problem can be reported in the same run.
        if(checkTemplateVoucher()){
            FIDataCheckUtil.saveResult("voucherMainCfItemCheckTask",
                    "fibd", false, ResManager.loadKDString("模式凭证存在主表项目为0但是主表项目核算维度不为0的数据。", 
                            "VoucherMainCfItemCheckTask_0", "fi-gl-common"), "kd.fi.gl.checktools.VoucherMainCfItemCheckTask");
            checkResult = false;
        }
        if (checkCurPeriodVoucher()){
            FIDataCheckUtil.saveResult("voucherMainCfItemCheckTask",
                    "fibd", false, ResManager.loadKDString("当期凭证存在主表项目为0但是主表项目核算维度不为0的数据。", 
                            "VoucherMainCfItemCheckTask_1", "fi-gl-common"), "kd.fi.gl.checktools.VoucherMainCfItemCheckTask");
            checkResult = false;
        }

        return checkResult;
    }

    protected static boolean checkTemplateVoucher(){
        // Returns true as soon as the query yields at least one row.
        return DB.query(DBRoute.of("fi"),
                "select fid from  T_GL_TEMPLATEVOUCHERENTRY where fmaincfitemid=0 and fmaincfassgrpid !=0",
                resultSet -> resultSet.next());
    }

    protected static boolean checkCurPeriodVoucher(){
        // Reads every account book with no filter, taking the org, book type and current period of
        // each.
        DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherMainCfItemCheckTask.class.getName(),"gl_accountbook","org,bookstype,curperiod",null, null);
        boolean flag = false;
        for (Row row :dataSet) {
            long org = row.getLong("org");
            long bookType = row.getLong("bookstype");
            long period = row.getLong("curperiod");
            // The loop stops at the first book with a matching voucher, because one hit is enough
            // to report the problem.
            if(queryVoucherMainItem(org , bookType ,period)){
                flag = true;
                break;
            }
        }
        return flag;
    }

    protected static boolean queryVoucherMainItem(long org , long bookType ,long period){
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only one row is needed, so the query is limited to top 1.
        sqlBuilder.append(" select top 1 a.fid from t_gl_voucher a inner join t_gl_voucherentry b on a.fid =b.fid ");
        // Org, book type and period are bound as parameters, not concatenated into the SQL.
        sqlBuilder.append(" where  a.forgid = ?",org);
        sqlBuilder.append(" and a.fbooktypeid =? ",bookType);
        sqlBuilder.append(" and a.fperiodid =? ",period);
        sqlBuilder.append(" and b.fmaincfitemid=0 and b.fmaincfassgrpid !=0");
        return DB.query(DBRoute.of("fi"),
                sqlBuilder,
                rs -> rs.next());
    }
}
