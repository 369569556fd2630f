/*
 * Uses gl_cfnotice_relation as the check-log entity and t_gl_cfnotice as the table for
 * cancel-check.
 */
package kd.fi.gl.checkstatus.service;

/**
 * 现金流量通知单（gl_cfnotice）反勾稽服务
 */
public class CFNoticeCancelCheckService extends AbstractNoticeCancelCheckService {

	@Override
	protected String getCheckLogEntity() {
		return "gl_cfnotice_relation";
	}

	@Override
	protected String getDbTableName() {
		return "t_gl_cfnotice";
	}
}
