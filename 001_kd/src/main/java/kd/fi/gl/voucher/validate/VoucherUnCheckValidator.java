/*
 * Checks each voucher before its review is reversed. For every voucher it loads the voucher's
 * account book and finds the open periods for the voucher's org and book type. It rejects the
 * voucher on the first failing rule, in this order: closed period, disabled book, voucher not
 * reviewed, voucher already posted. Only a voucher that passes every rule has its entries marked
 * as loaded from the database.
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

public class VoucherUnCheckValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject voucher = dataEntity.getDataEntity();
			// The book is read from the cache once for each voucher, not in a batch. The code
			// reads curperiod straight away, so it expects the book and its current period to
			// exist.
			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"), "gl_accountbook");
			Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long> ids=GLUtil.getOpenPeriod(voucher.getLong("org.id"),voucher.getLong("booktype.id"));
			// A period counts as closed when its id is lower than the book's current period id and
			// it is not in the open-period list. The comparison relies on period ids rising with
			// time.
			if(vchPeriodId<curPeriodId&&!ids.contains(vchPeriodId)){
				addMessage(dataEntity,
						ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。",
								"VoucherUnCheckValidator_0", "fi-gl-opplugin",
								new Object[0]),ErrorLevel.Error);
			
			}else{
			String enable = book.getString("enable");
			// An enable value of "0" marks a disabled book. The voucher must also carry ischeck
			// "c" to pass, so any other value is rejected.
			if ("0".equals(enable)) {
				addMessage(dataEntity,
						ResManager.loadKDString("不能操作已禁用账簿的凭证。",
								"VoucherUnCheckValidator_1", "fi-gl-opplugin",
								new Object[0]),ErrorLevel.Error);
			} else if (!"c".equals(voucher.getString("ischeck"))) {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证未复核，无需反复核。",
								"VoucherUnCheckValidator_2", "fi-gl-opplugin",
								new Object[0]),ErrorLevel.Error);
			} else if (voucher.getBoolean("ispost")) {
				addMessage(dataEntity,
						ResManager.loadKDString("凭证已过账，不能反复核。",
								"VoucherUnCheckValidator_3", "fi-gl-opplugin",
								new Object[0]),ErrorLevel.Error);
			} else {
				String errorstatus = voucher.getString("errorstatus");
				if ("1".equals(errorstatus)) {
				}
				// This step is reached only by vouchers that pass every rule. The containsKey
				// guard skips entity types that have no entries collection.
				if (voucher.getDataEntityType().getProperties()
						.containsKey("entries")) {
					for (DynamicObject entry : voucher
							.getDynamicObjectCollection("entries")) {
						entry.getDataEntityState().setFromDatabase(true);
					}
				}
			}
		}
		}
	}
}
