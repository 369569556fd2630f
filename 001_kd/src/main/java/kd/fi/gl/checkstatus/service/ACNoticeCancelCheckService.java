/*
 * Uses gl_acnotice_relation as the check-log entity and t_gl_acnotice as the table for
 * cancel-check.
 */
package kd.fi.gl.checkstatus.service;

/**
 * 往来通知单（gl_acnotice）反勾稽服务
 */
public class ACNoticeCancelCheckService extends AbstractNoticeCancelCheckService {

	@Override
	protected String getCheckLogEntity() {
		return "gl_acnotice_relation";
	}

	@Override
	protected String getDbTableName() {
		return "t_gl_acnotice";
	}
}
