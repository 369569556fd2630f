/*
 * Runs read-only lookups for cash flow items against table t_gl_cashflowitem on the gl database
 * route, each returning an open DataSet the caller must close. It also offers a cached lookup of
 * an organization's name. The static helpers are independent and share no state.
 */
package kd.fi.gl.formplugin.cfitem.bdctl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssignUtil {

    private static Log LOG = LogFactory.getLog(AssignUtil.class);

    /**
     * Returns the items created by createOrgid whose number is in cashFlowItemNumList.
     * SqlBuilder.appendIn adds the IN clause, and the selected columns include parent, level and
     * control strategy.
     */
    public static DataSet findCashFlowItemsByCreateOrgAndNum(Long createOrgid, List<Object> cashFlowItemNumList) {

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select fid,fmasterid,fparentid,fnumber,fcreateOrgId,fctrlstrategy,fenddate,flevel ");
        sqlBuilder.append(" from t_gl_cashflowitem ");
        sqlBuilder.append(" where fcreateorgid = ? ", createOrgid);
        sqlBuilder.appendIn(" and fnumber", cashFlowItemNumList);

        return DB.queryDataSet("AssignUtil.findCashFlowItemsByCreateOrgId", DBRoute.of("gl"), sqlBuilder);

    }

    public static DataSet findCashFlowItemsByIds(List<Object> ids) {

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fid,a.fmasterid,a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate ");
        sqlBuilder.append(" from  t_gl_cashflowitem a");
        sqlBuilder.appendIn(" where a.fid ", ids);

        return DB.queryDataSet("AssignUtil.findCashFlowItemsByIds", DBRoute.of("gl"), sqlBuilder);
    }

    /**
     * Self-joins on fmasterid: for each id in ids it finds row ms, then returns every row with the
     * same master id that was created by useOrgid. One input id can therefore yield several rows.
     */
    public static DataSet findVersionCashFlowItemsByIdsAndOrg(Long useOrgid, List<Object> ids) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(" select a.fid,a.fmasterid,a.fparentid, a.fnumber,a.fcreateOrgId,a.fctrlstrategy,a.fenddate ");
        sqlBuilder.append(" from  t_gl_cashflowitem a");
        sqlBuilder.append(" inner join t_gl_cashflowitem ms on ms.fmasterid = a.fmasterid ");
        sqlBuilder.append(" where a.fcreateorgid = ? ", useOrgid);
        sqlBuilder.appendIn(" and ms.fid ", ids);

        return DB.queryDataSet("AssignUtil.findCashFlowItemsByIds", DBRoute.of("gl"), sqlBuilder);
    }


    /**
     * Returns an empty string rather than null when no bos_org record is found for orgId.
     */
    public static String getOrgNameById(Long orgId) {

        String name = "";

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");

        if (org != null) {
            name = org.getString("name");
        }
        return name;
    }

}
