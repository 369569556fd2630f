/*
 * Checks each voucher in a post operation against its account book and its own state, stopping at
 * the first failed check so a voucher gets at most one error message. The book is loaded from
 * cache by the voucher's book_id, and open periods come from GLUtil for the voucher's organization
 * and book type.
 */
package kd.fi.gl.voucher.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * @Description 单据过账校验器
 */
public class VoucherPostValidator extends AbstractValidator {
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		// Names the operation as posting, with a localized label loaded through ResManager.
		setOperationName(ResManager.loadKDString("过账", "VoucherPostValidator_0", "fi-gl-opplugin", new Object[0]));
	}

	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject voucher = dataEntity.getDataEntity();
			// 当前期间校验
			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(
					Long.valueOf(voucher.getLong("book_id")), "gl_accountbook");
			// Period IDs are compared as numbers: with current period 5 and voucher period 3, the
			// voucher passes only if 3 is in the open list, while a voucher in period 5 or later
			// skips the open-period test.
			Long curPeriodId = Long.valueOf(book.getDynamicObject("curperiod").getLong("id"));
			Long vchPeriodId = Long.valueOf(voucher.getDynamicObject("period").getLong("id"));
			List<Long> ids = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
			// 凭证期间早于账簿当前期间且不在开放期间内，视为已结账
			if ((vchPeriodId.longValue() < curPeriodId.longValue()) && !ids.contains(vchPeriodId)) {
				addMessage(dataEntity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。","VoucherPostValidator_1", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}
			// Only the string "0" marks the book as disabled; any other value passes this check.
			String enable = book.getString("enable");
			if ("0".equals(enable)) {
				addMessage(dataEntity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherPostValidator_2","fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
				continue;
			}
			// Vouchers whose billstatus is anything but "C" fail here, before the posted and
			// ischeck tests run.
			if (!"C".equals(voucher.getString("billstatus"))) {
				addMessage(dataEntity, ResManager.loadKDString("已审核凭证才允许过账。", "VoucherPostValidator_3","fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
				continue;
			}
			if (voucher.getBoolean("ispost")) {
				addMessage(dataEntity, ResManager.loadKDString("“凭证”已过账。", "VoucherPostValidator_4", "fi-gl-opplugin", new Object[0]),
						ErrorLevel.Error);
				continue;
			}
			if ("b".equals(voucher.getString("ischeck"))) {
				addMessage(dataEntity, ResManager.loadKDString("该凭证需先进行复核操作。", "VoucherPostValidator_5","fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
				continue;
			}
		}
	}
}
