/*
 * Checks vouchers before audit. It loads each distinct account book once with a single query, then
 * checks each voucher against its book: period not closed, book enabled, and stored status "B".
 * For vouchers that pass, it flags every entry as loaded from the database.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * <p>
 * 凭证审核校验器
 * </p>
 *
 */
public class VoucherAuditValidator extends AbstractValidator {

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.setOperationName(ResManager.loadKDString("\t凭证审核", "VoucherAuditValidator_0", "fi-gl-opplugin"));
	}

	@Override
	public void validate() {
		Map<Long, String> map = VoucherUtils.getStatusFromDB(this.dataEntities);
		Set<Long> bookId = new HashSet<Long>(1);
		Map<Long, DynamicObject> bookMap = new HashMap<Long, DynamicObject>(1);
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			bookId.add(voucher.getLong("book_id"));
		}
		// One query loads id, curperiod and enable for all distinct book ids, instead of one book
		// load per voucher.
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,curperiod,enable", new QFilter("id", "in", bookId).toArray());
		for (DynamicObject book : books) {
			bookMap.put(book.getLong("id"), book);
		}
		for (ExtendedDataEntity entity : this.dataEntities) {
			DynamicObject voucher = entity.getDataEntity();
			DynamicObject book = bookMap.get(voucher.getLong("book_id"));
			// In this query result curperiod is read directly as a long id, not as a nested
			// object.
			Long curPeriodId = book.getLong("curperiod");
			Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			
			List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"), voucher.getLong("booktype.id"));
			
			if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
				addMessage(entity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAuditValidator_1", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			if (!book.getBoolean("enable")) {
				addMessage(entity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherAuditValidator_2", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			// Only the stored status is used, with no fallback to billstatus. A voucher with no
			// stored row gets a null status, which is not "B", so it is rejected.
			if (!"B".equals(map.get(voucher.getLong("id")))) {
				addMessage(entity, ResManager.loadKDString("提交状态的凭证才能进行审核。", "VoucherAuditValidator_3", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			// The type is checked for an entries property before the collection is read. Only
			// vouchers that passed every check above reach this point.
			if (voucher.getDataEntityType().getProperties().containsKey("entries")) {
				for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
					entry.getDataEntityState().setFromDatabase(true);
				}
			}
		}
	}
}
