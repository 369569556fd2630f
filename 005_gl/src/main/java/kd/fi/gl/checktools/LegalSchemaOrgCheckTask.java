/*
 * Passes only when the long number of one fixed org structure record matches the number of the
 * root org. isSameNumber runs one query against each of two basedata tables, and execute saves a
 * failed result when the values differ.
 */
package kd.fi.gl.checktools;

import java.sql.ResultSet;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 法人核算体系“组织构型”
 */
public class LegalSchemaOrgCheckTask implements FIDataCheckTask {

    @Override
    public boolean execute() {

        // When the framework asks the check to stop, it returns failure without running the
        // queries.
        if (FIDataCheckUtil.isStop()) {
            return false;
        }

        //获取租户ID
        String tenantId = RequestContext.get().getTenantId();

        // These two tenants skip the check and always pass.
        if ("agilepre".equals(tenantId) || "pretest".equals(tenantId)) {
            return true;
        }

        //验证法人核算体系“组织构型”视图信息的根组织长编码和组织表对应的组织编码是否一致
        if (!isSameNumber()) {
            // One failed result, with a fixed message that names no values.
            FIDataCheckUtil.saveResult("legalSchemaOrgCheck", "gl", false,
                    ResManager.loadKDString("法人核算体系视图根组织长编码和组织编码不一致。", "LegalSchemaOrgCheckTask_0",
                            "fi-gl-common"), this.getClass().getName());
            return false;
        }
        return true;
    }

    private boolean isSameNumber() {

        // 属性值为主体orgViewId = 1376764165011667968 的组织架构组织视图编码
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The record id is fixed in the SQL, not passed as a parameter.
        sqlBuilder.append("select flongnumber from t_org_structure where fid = 1376764165011667968");
        String orgStructureLongNumber = DB.query(DBRoute.of("basedata"), sqlBuilder, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String longnumber = null;
                // If several rows came back the last one would win. With no rows the value stays
                // null.
                while (rs.next()) {
                    longnumber = rs.getString("flongnumber");
                }
                return longnumber;
            }
        });

        // 属性值为根节点组织id 处的组织编码
        sqlBuilder = new SqlBuilder();
        // The root org id comes from OrgUnitServiceHelper and is bound as a parameter.
        sqlBuilder.append("select fnumber from t_org_org where fid = ?", OrgUnitServiceHelper.getRootOrgId());  // 主体组织单位
        String orgNumber = DB.query(DBRoute.of("basedata"), sqlBuilder, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                String orgNumber = null;
                while (rs.next()) {
                    orgNumber = rs.getString("fnumber");
                }
                return orgNumber;
            }
        });


        // Objects.equals treats two nulls as equal, so the check passes when neither query finds a
        // row.
        return Objects.equals(orgNumber, orgStructureLongNumber);
    }

}
