package kd.fi.gl.formplugin.voucher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the budget (EPM) application's micro service from the voucher form. When that application is
 * not deployed, or its service fails, the voucher form behaves as without budget control.
 */
public enum EpmMserviceInvoker {
	INSTANCE;

	private static final Log LOGGER = LogFactory.getLog(EpmMserviceInvoker.class);

	private static final String CLOUD_ID = "epm";
	private static final String APP_ID = "eb";
	private static final String SERVICE_NAME = "BgBalanceMService";

	/**
	 * Whether the budget balance button is shown on the form for the org.
	 */
	public boolean isShowBalance(String entityId, long orgId) {
		try {
			Object result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "isShowBalance",
					entityId, orgId);
			// Only Boolean.TRUE shows the button. A null or any other result hides it.
			return Boolean.TRUE.equals(result);
		} catch (RuntimeException e) {
			// Any runtime failure of the call is logged at info level and hides the button.
			LOGGER.info("budget balance service not available: " + e.getMessage());
			return false;
		}
	}
}
