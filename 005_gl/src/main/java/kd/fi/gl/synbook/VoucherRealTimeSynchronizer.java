/*
 * Triggers book synchronization for the given vouchers, but only for those whose organization has
 * an enabled real-time rule matching the given trigger timing. Vouchers are grouped by
 * organization, each organization is checked once through a locally cached rule lookup, and the
 * qualifying keys go in one batch to the voucher sync operation.
 */
package kd.fi.gl.synbook;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.enums.synbook.TriggerTiming;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.sdk.annotation.SdkDeprecated;

public class VoucherRealTimeSynchronizer {

	private static final String OPERATION_SYNBOOK = "syncbookvoucher";

	/**
	 * 根据传入单据的触发时机进行筛选，如果满足当前触发时机，则将其进行同步
	 * @param voucherDyns 支持多账簿，不同账簿可能在不同的组织下
	 * @param triggerTiming 真实触发时机
	 */
	@SdkDeprecated
	public static OperationResult doSynchronize(DynamicObject[] voucherDyns, TriggerTiming triggerTiming) {
		// With nothing to check, an empty result is returned.
		if (ArrayUtils.isEmpty(voucherDyns) || triggerTiming == null) {
			return new OperationResult();
		}
		// The property comes from the first voucher's type and is read from every voucher, so all
		// of them must share that type. Its value must be a Long for the cast below.
		DynamicProperty orgIdProperty = voucherDyns[0].getDynamicObjectType().getProperty("org_id");
		// Example: vouchers A and B in org 1 and C in org 2, where only org 1 has a matching rule,
		// yield the keys of A and B.
		Object[] toSyncVoucherPks = Arrays.stream(voucherDyns)
				.collect(Collectors.groupingBy(orgIdProperty::getValueFast))
				.entrySet()
				.stream()
				// 处于开启状态的规则，且触发时机匹配
				.filter(e -> existsRealTimeRule((Long) e.getKey(), triggerTiming))
				.flatMap(e -> e.getValue().stream())
				.map(DataEntityBase::getPkValue)
				.toArray();
		// 满足触发时机的单据
		if (toSyncVoucherPks.length > 0) {
			OperateOption option = OperateOption.create();
			option.setVariableValue(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName(), "");
			// 满足条件的单据，在执行操作时，无弹窗提示
			option.setVariableValue("ignoreValidation", "true");
			return OperationServiceHelper.executeOperate(OPERATION_SYNBOOK,
					"gl_voucher", toSyncVoucherPks, option);
		}
		// 无满足条件的单据，默认执行成功
		return new OperationResult();
	}

	/**
	 * 结果缓存在本地缓存中
	 * @param orgId 组织id
	 * @param timing 触发时机
	 * @return 对应组织是否存在处于开启状态的规则
	 */
	private static boolean existsRealTimeRule(long orgId, TriggerTiming timing) {
		// The key combines prefix, timing and org, so each org and timing pair is cached
		// separately. The supplier runs the database query.
		return LocalCacheHelper.getIfAbsent(
				CacheKey.getCacheKey(CacheKeyPrefix.REAL_TIME_SYNCHRONIZE, timing, orgId),
				Boolean.class,
				() -> existsRealTimeRuleFromDB(orgId, timing)
		);
	}

	private static Boolean existsRealTimeRuleFromDB(long orgId, TriggerTiming timing) {
		// The check is true when at least one rule visible to the org is enabled, runs on time and
		// fires on this timing.
		QFilterBuilder qFilterBuilder = QFilterBuilder.create("exeway", "=", "ontime")
				.addEqual("enable", Boolean.TRUE)
				.addEqual("strikeopre", timing.getValue())
				.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));

		return QueryServiceHelper.exists("gl_voucher_rulecondition",
				qFilterBuilder.toArray(new QFilter[0]));
	}


}
