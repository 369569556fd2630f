/*
 * Checks that the assist combination table T_GL_ASSIST has a unique index named
 * IDX_GL_T_GL_ASSIST; the "agilepre" and "pretest" tenants are skipped. When the index exists, the
 * check passes. Without it, duplicate FVALUE values produce a failed result. Otherwise
 * AssistDuplicateRepairTool.fixUniqueIndex is called and the check passes without looking at the
 * index again.
 */
package kd.fi.gl.checktools;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.tools.AssistDuplicateRepairTool;

/**
 * 核算维度组合表检查
 *
 */
public class GLAssistConstraintCheckTask implements FIDataCheckTask {

	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		String tenantId = RequestContext.get().getTenantId();
		// 预发布和测试租户下不检查
		if("agilepre".equals(tenantId) || "pretest".equals(tenantId)) {
			return true;
		}
		if (!isExistsUniqueIndex()) {
			// 检查是否存在重复数据
			if (isExistsDuplicateData()) {
				// 存在重复数据，请修复数据
				FIDataCheckUtil.saveResult("glassistindexcheck", "gl", false,
						ResManager.loadKDString("“核算维度组合表”缺少唯一索引。",
								"GLAssistConstraintCheckTask_0", "fi-gl-common", new Object[0]),
						getClass().getName());
				return false;
			} else {
				//尝试修复索引
				AssistDuplicateRepairTool.fixUniqueIndex();
				return true;
			}
		}
		return true;
	}

	/**
	 * 是否存在唯一索引
	 */
	private boolean isExistsUniqueIndex() {
		// Reads the index definition from KSQL_INDEXES and looks only at the first row. The index
		// counts as unique when its definition contains "unique" in any letter case; no row means
		// false.
		return DB.query(DBRoute.of("fi"),
				"select INDEXDEF from KSQL_INDEXES where KSQL_TABNAME = 'T_GL_ASSIST' and KSQL_INDNAME= 'IDX_GL_T_GL_ASSIST'",
				rs -> {
					while (rs.next()) {
						String indexdef = rs.getString("INDEXDEF");
						return indexdef.toLowerCase().contains("unique");
					}
					return false;
				});
	}

	/**
	 * 是否存在重复数据
	 */
	private boolean isExistsDuplicateData() {
		// Each FVALUE that appears more than once yields a row, so ResultSet::next is true exactly
		// when some value is duplicated.
		return DB.query(DBRoute.of("fi"),
				"SELECT COUNT(1) FROM T_GL_ASSIST GROUP BY FVALUE HAVING COUNT(1) > 1",
				ResultSet::next);
	}
}
