/*
 * Rejects a voucher on submit for two reciprocal-accounting reasons, and returns the first error
 * found or an empty result. First it compares the entry ids the wrapper recorded at load time with
 * the non-zero ids of the entries now present. Any ids that have gone are passed to
 * ReciprocalUtils.writeOffEndtryIds, and the voucher is rejected if any of them are written off.
 * It then loads gl_reci_init_state rows for the reciprocal account master ids that
 * VchEntryCollector gathers. The voucher is rejected when a row for its org, book type and account
 * has ended initialization in a period later than the voucher's period.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

public class ReciValidator implements IVchEntriesSummaryValidator {

	@Override
	public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
		ValidateResult result = ValidateResult.create();

		// 核销凭证不允许被删除分录
		Set<Object> entryOidSet = vchExtDataEntityWrapper.getEntryOidSet();
		DynamicObjectCollection entries = vchExtDataEntityWrapper.getEntries();
		// The deletion check is skipped when no original ids were recorded or the entry collection
		// is null.
		if (entryOidSet.isEmpty() || entries == null) {
			// do nothing
		} else {
			Set<Object> entryNidSet = new HashSet<>(8);

			for (DynamicObject entry : entries) {
				long entryId = entry.getLong("id");
				// Entries whose id is 0 are not added, so only non-zero ids can match recorded
				// ids.
				if (0 != entryId) {
					entryNidSet.add(entryId);
				}
			}

			// 存在分录id被删除
			entryOidSet.removeAll(entryNidSet);
			if (!entryOidSet.isEmpty()) {
				long voucherId = vchExtDataEntityWrapper.getVchDynWrapper().getId();
				// Each remaining element is cast to Long, so the recorded id set must hold Long
				// values.
				List<Long> ids = entryOidSet.stream().map(x -> (Long) x).collect(Collectors.toList());
				Set<Long> writeOffEndtryIds = ReciprocalUtils.writeOffEndtryIds(voucherId, ids);
				if (!writeOffEndtryIds.isEmpty()) {
					return result.setErrorMsg(ResManager.loadKDString("存在已核销分录被删除，不允许提交凭证。",
							"ReciValidator_0", GLApp.instance.oppluginModule()));
				}
			}

		}

		// 不允许末级发生日期早于上游初始化月份，且该末级为上游结束初始化

		Map<String, DynamicObject> map = new HashMap<>();
		List<Long> acAccMasterIdList = vchExtDataEntityWrapper.getAcAccMasterIdList();
		// The query runs only for a non-empty list, so the "in" filter never gets an empty value
		// list.
		if (!acAccMasterIdList.isEmpty()) {
			QFilter facctId = new QFilter("account.masterid", "in", acAccMasterIdList);
			DynamicObjectCollection col = QueryServiceHelper.query("gl_reci_init_state",
					"org,booktype,account.masterid,endinitperiod,isendinit", new QFilter[] { facctId });
			for (DynamicObject obj : col) {
				// 使用 orgId-bookTypeId-acctId 做key
				String key = obj.getLong("org") + "-" + obj.getLong("booktype") + "-"
						+ obj.getLong("account.masterid");
				map.put(key, obj);
			}
		}

		// The key is built the same way from the voucher's own org and book type, so only rows for
		// that org and book are matched. An account used on several entries is checked once per
		// occurrence.
		for (Long acctId : acAccMasterIdList) {
			String key = vchExtDataEntityWrapper.getOrgId() + "-" + vchExtDataEntityWrapper.getBookTypeId() + "-"
					+ acctId;
			if (map.containsKey(key)) {
				DynamicObject reci = map.get(key);
				long initPeriod = reci.getLong("endinitperiod");
				// For example, voucher period id 5 with endinitperiod 7 fails when isendinit is
				// true. A voucher in period 7 passes.
				if (vchExtDataEntityWrapper.getPeriodId() < initPeriod) {
					boolean isEndInit = reci.getBoolean("isendinit");
					if (isEndInit) {
						return result.setErrorMsg(ResManager.loadKDString("科目结束往来初始化期间大于凭证当前期间，不允许提交凭证。",
								"ReciValidator_1", GLApp.instance.oppluginModule()));
					}
				}
			}

		}

		return result;
	}

}
