/*
 * Shows or hides voucher entry grid columns in one call and then applies a preset column-width
 * layout picked by index 1 to 5. Showing ratetype is undone when indirect rate conversion is
 * disabled, and any other index changes visibility only.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.bd.rate.RateServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证列表显示隐藏,凭证列宽调整设置
 *
 */
@SdkDeprecated
public class VoucherEditVisibleHelper {

	private VoucherEditVisibleHelper() {
	}

	private static final String W = "w";

	/**
	 * Each preset lists percentages for the entry columns; a 0 means that column's width is left
	 * unchanged.
	 */
	private static final VoucherEditWidthConfig CONFIG_1 = new VoucherEditWidthConfig(18, 16, 14, 6, 12, 10, 12, 12, 0, 0);

	private static final VoucherEditWidthConfig CONFIG_2 = new VoucherEditWidthConfig(25, 20, 23, 0, 0, 0, 15, 15, 0, 0);

	private static final VoucherEditWidthConfig CONFIG_3 = new VoucherEditWidthConfig(22, 18, 22, 8, 0, 0, 15, 15, 0, 0);

	private static final VoucherEditWidthConfig CONFIG_4 = new VoucherEditWidthConfig(18, 18, 16, 12, 0, 12, 12, 12, 0, 0);

	private static final VoucherEditWidthConfig CONFIG_5 = new VoucherEditWidthConfig(18, 16, 14, 0, 0, 0, 12, 12, 6, 12);

	/**
	 * Keys are the widthConfigIndex values callers pass in.
	 */
	private static final Map<Integer, VoucherEditWidthConfig> CONFIG_MAP = new HashMap<>(5);

	static {
		CONFIG_MAP.put(1, CONFIG_1);
		CONFIG_MAP.put(2, CONFIG_2);
		CONFIG_MAP.put(3, CONFIG_3);
		CONFIG_MAP.put(4, CONFIG_4);
		CONFIG_MAP.put(5, CONFIG_5);
	}

	/**
	 * Visibility is set first for all keys, so an unknown index still shows or hides the columns
	 * and only skips the width step.
	 */
	protected static void setVisibleAndWidth(IFormView voucherEditView, int widthConfigIndex, boolean visiable, String... keys) {
		voucherEditView.setVisible(visiable, keys);
		boolean containRateType = ArrayUtils.contains(keys, "ratetype") && visiable;
		if (containRateType) {
			boolean enableIndirectRateConversion = RateServiceHelper.isEnableIndirectRateConversion();
			if (!enableIndirectRateConversion) {
				// The rate type column stays hidden when indirect rate conversion is off, even if
				// the caller asked to show it.
				voucherEditView.setVisible(Boolean.FALSE, "ratetype");
			}
		}
		EntryGrid entryGrid = voucherEditView.getControl("entries");

		VoucherEditWidthConfig voucherEditWidthConfig = CONFIG_MAP.get(widthConfigIndex);

		if (Objects.isNull(voucherEditWidthConfig)) {
			return;
		}
		Map<String, Integer> widthMap = voucherEditWidthConfig.getWidthMap();
		for (Map.Entry<String, Integer> entry : widthMap.entrySet()) {
			Integer width = entry.getValue();
			// Zero widths are skipped; a positive width is applied as a percentage string, for
			// example 25 becomes "25%".
			if (width > 0) {
				entryGrid.setColumnProperty(entry.getKey(), W, new LocaleString(width + "%"));
			}
		}
	}

}
