package kd.fi.gl.formplugin.voucher.mc.service.handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

/**
 * Shows the columns of the configurations enabled for the voucher's org and book type and hides
 * the others.
 */
public class ColumnVisibleHandler extends AbstractMCFormEventHandler {

	/**
	 * Shows the columns enabled for this org and book type and hides the rest.
	 */
	public void initVisible() {
		setVisible(true);
	}

	/**
	 * @param visible false hides every configuration's columns
	 */
	public void setVisible(boolean visible) {
		Set<MulLocalConfig> enabled = new HashSet<>(Arrays.asList(getEnabledConfigs()));
		// Goes over every enabled configuration, so columns of configurations not enabled for this
		// org and book type are hidden.
		for (MulLocalConfig config : MulLocalConfig.enabledConfigs()) {
			getFormView().setMCEntryColumnVisible(config, visible && enabled.contains(config));
		}
	}
}
