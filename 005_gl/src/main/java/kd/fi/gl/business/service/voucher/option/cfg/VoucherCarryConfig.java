/*
 * Records, for one org and user, which voucher fields are carried over, as a map from CarryKey to
 * a flag. A field name is resolved to a CarryKey first. Unknown names, null keys and keys absent
 * from the map all count as not carried.
 */
package kd.fi.gl.business.service.voucher.option.cfg;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;

public class VoucherCarryConfig {
	
	private long orgId;
	
	private long userId;
	
	private boolean defaultConfig =  false;

	private Map<CarryKey, Boolean> configMap;
	
	
	public VoucherCarryConfig() {
		super();
	}


	public VoucherCarryConfig(long orgId, long userId, Map<CarryKey, Boolean> configMap) {
		super();
		this.orgId = orgId;
		this.userId = userId;
		this.configMap = configMap;
	}
	

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isDefaultConfig() {
		return defaultConfig;
	}


	public void setDefaultConfig(boolean defaultConfig) {
		this.defaultConfig = defaultConfig;
	}


	protected Map<CarryKey, Boolean> getConfigMap() {
		return configMap;
	}
	
	public boolean isCarry(String voucherField) {
		return isCarry(CarryKey.tryGetKey(voucherField).orElse(null));
	}
	
	public boolean isCarry(CarryKey key) {
		if (key == null) {
			return false;
		}
		return getConfigMap().getOrDefault(key, Boolean.FALSE);
	}
	
	/**
	 * Every CarryKey gets an entry, read as a boolean from the DynamicObject property of the same
	 * name. Collectors.toMap throws on a null value, so that read must return a non-null flag for
	 * every key.
	 */
	public static VoucherCarryConfig fromDynamic(long orgId, long userId, DynamicObject dynamicConfig) {
		Map<CarryKey, Boolean> configMap = 
				Arrays.stream(CarryKey.values())
					.collect(Collectors.toMap(
							x -> x, 
							x -> dynamicConfig.getBoolean(x.name())));
		return new VoucherCarryConfig(orgId, userId, configMap);
	}

}
