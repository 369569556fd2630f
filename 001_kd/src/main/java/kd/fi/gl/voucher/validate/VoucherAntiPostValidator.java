/*
 * Checks vouchers before they are unposted. It batches two lookups for the whole set of vouchers:
 * ids that appear as a source in gl_reverserelation, and ids with filing data whose status is "1".
 * Then it checks each voucher in turn: not reversed, period not closed, book enabled, currently
 * posted, and not filed. The first failed check gives the voucher's only message.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherAntiPostValidator extends AbstractValidator {
	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		setOperationName(ResManager.loadKDString("反过账", "VoucherAntiPostValidator_0", "fi-gl-opplugin"));
	}

	@Override
	public void validate() {
		Set<Long> ids = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long id = (long) dataEntity.getValue("id");
			ids.add(id);
		}

		// One query covers every voucher in the batch. Any voucher id found as srcentity counts as
		// reversed.
		QFilter sourceIdF = new QFilter("srcentity", "in", ids);
		DynamicObjectCollection againsts = QueryServiceHelper.query("gl_reverserelation", "srcentity", new QFilter[] { sourceIdF });
		Set<Long> againstVouchers = new HashSet<>(againsts.size());
		for(DynamicObject against : againsts){
			long againstVoucher = against.getLong("srcentity");
			againstVouchers.add(againstVoucher);
		}

		QFilter fvchId = new QFilter("voucherid", "in", ids);
		// Only filing rows whose status equals "1" count; vouchers with other filing statuses are
		// not blocked here.
		QFilter fstatus = new QFilter("filingstatus ", "=", "1");
		DynamicObjectCollection existVchs = QueryServiceHelper.query("gl_filingdata", "voucherid", new QFilter[]{fvchId, fstatus});
		Set<Long> existVchIds = new HashSet<>(existVchs.size());
		for(DynamicObject existVch : existVchs){
			existVchIds.add(existVch.getLong("voucherid"));
		}
		// The order of the checks sets which message is shown. For example, a voucher that is
		// reversed and also unposted is reported only as reversed.
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject voucher = dataEntity.getDataEntity();
			if(againstVouchers.contains(voucher.getLong("id"))){
				addMessage(dataEntity, ResManager.loadKDString("凭证已冲销，无法反过账。", "VoucherAntiPostValidator_1", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(voucher.getLong("book_id"),"gl_accountbook");
			Long curPeriodId = book.getDynamicObject("curperiod").getLong("id");
			Long vchPeriodId = voucher.getDynamicObject("period").getLong("id");
			List<Long> opPeriod = GLUtil.getOpenPeriod(voucher.getLong("org.id"),voucher.getLong("booktype.id"));
			// Same closed-period rule as the other voucher validators: a voucher is blocked only
			// if its period id is below the book's current period and not among the open periods.
			if (vchPeriodId < curPeriodId && !opPeriod.contains(vchPeriodId)) {
				addMessage(dataEntity, ResManager.loadKDString("凭证所属期间已结账，请先反结账后再操作凭证。", "VoucherAntiPostValidator_2", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			String enable = book.getString("enable");
			if("0".equals(enable)){
				addMessage(dataEntity, ResManager.loadKDString("无法操作已禁用账簿的凭证。", "VoucherAntiPostValidator_3", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			if(!voucher.getBoolean("ispost")){
				addMessage(dataEntity, ResManager.loadKDString("已过账凭证才允许反过账。", "VoucherAntiPostValidator_4", "fi-gl-opplugin"), ErrorLevel.Error);
				continue;
			}
			long id = voucher.getLong("id");
			// Last check, so it needs no continue. It runs only for posted vouchers that passed
			// every earlier check.
			if(existVchIds.contains(id)){
				addMessage(dataEntity, ResManager.loadKDString("已经归档的凭证不允许反过账。", "VoucherAntiPostValidator_5", "fi-gl-opplugin"), ErrorLevel.Error);
			}

		}
	}
}
