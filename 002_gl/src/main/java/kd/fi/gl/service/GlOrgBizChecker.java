/*
 * Decides whether an organization may give up its accounting role. checkBizClear returns an empty
 * string when nothing blocks it, or a localized reason at the first blocking finding. It checks
 * three things in order: whether the org appears in the main view of any accounting system,
 * whether it created any record in bd_accountview, and whether the t_bd_accountusereg table on the
 * fi route has a row with it as fuseorgid.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.org.api.IOrgBizChecker;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlOrgBizChecker implements IOrgBizChecker {
    @Override
    public String checkBizClear(long orgId) {
        String message = "";
        Map<Long, String> accountingsysMap = new HashMap<>(); //存储核算体系ID和name
        Map<Long, Long> addViewsMap = new HashMap<>(); //存储核算维度ID，与之对应的核算体系ID
        List<Long> accountSysIdlist = new ArrayList<>(); //核算体系id集合

        // All accounting systems are loaded with no filter, so their ids and names are available
        // for the message.
        DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys","id,name",null);
        for (DynamicObject d:accountingsys){
            accountSysIdlist.add(d.getLong("id"));
            accountingsysMap.put(d.getLong("id"),d.getString("name"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountingsys", QCP.in, accountSysIdlist));
        // Only each system's main view is considered, matched by the character '1'.
        filters.add(new QFilter("ismainview", QCP.equals, '1')); //主核算维度

        DynamicObjectCollection addViews = QueryServiceHelper.query("bd_accountingsysviewsch",
                "id,accountingsys.id accountingsysid",filters.toArray(new QFilter[0]));

        List<Long> addViewIdlist = new ArrayList<>();
        for (DynamicObject d:addViews){
            addViewIdlist.add(d.getLong("id"));
            addViewsMap.put(d.getLong("id"),d.getLong("accountingsysid"));
        }

        List<QFilter> viewfilters = new ArrayList<>();
        viewfilters.add(new QFilter("view", QCP.in, addViewIdlist));
        // Every org-structure row of those views is read and scanned in memory for orgId. The
        // first matching row decides the result.
        try (DataSet ds =QueryServiceHelper.queryDataSet(this.getClass().getName() + ".orgIsexistInAccountsys",
                "bos_org_structure","org.id orgid,org.name orgname,view.id viewId",viewfilters.toArray(new QFilter[0]),null)) {

            for (Row row : ds){
                if (orgId == row.getLong("orgid")){
                    // view id leads to the accounting-system id through addViewsMap, then to its
                    // name through accountingsysMap; for example, view 10 maps to system 3, whose
                    // name goes into the message.
                    Long id = addViewsMap.get(row.getLong("viewId"));
                    String viewName = accountingsysMap.get(id);
                    message = String.format(ResManager.loadKDString("“%1$s”已存在“%2$s”核算体系中，无法取消核算职能。", "GlOrgBizChecker_0", "fi-gl-mservice", new Object[0]), row.getString("orgname"), viewName);
                    return message;
                }
            }
        }

        // Blocked when any bd_accountview record has this org as createorg.
        QFilter filter = new QFilter("createorg", QCP.equals, orgId);
        if (QueryServiceHelper.exists("bd_accountview", filter.toArray())) {
            message = ResManager.loadKDString("当前“组织”已存在“会计科目”，不允许取消“核算组织”职能。", "GlOrgBizChecker_1", "fi-gl-mservice", new Object[0]);
            return message;
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only existence matters, so at most one row is fetched.
        sqlBuilder.append("select top 1 fdataid from t_bd_accountusereg ");
        sqlBuilder.append("where fuseorgid = ? ", new Object[]{orgId});
        try (DataSet dataSet = DB.queryDataSet("checkBizClear#accountusereg", DBRoute.of("fi"), sqlBuilder)) {
            if (dataSet.hasNext()) {
                message = ResManager.loadKDString("当前“组织”已存在“会计科目”，不允许取消“核算组织”职能。", "GlOrgBizChecker_1", "fi-gl-mservice", new Object[0]);
                return message;
            }
        }

        // Still empty here, meaning no check found a blocker.
        return message;
    }
}
