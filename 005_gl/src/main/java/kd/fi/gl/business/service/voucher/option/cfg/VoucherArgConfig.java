/*
 * Holds voucher argument settings for one org and user in a map keyed by ArgKey. A key that is
 * missing from the map falls back to the key's default value, and getArgValue passes the value
 * through the key's value reader. fromDynamic builds the map from a DynamicObject, using each
 * key's name as the property name and keeping only non-null values.
 */
package kd.fi.gl.business.service.voucher.option.cfg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

public class VoucherArgConfig {
	
	private long orgId;
	
	private long userId;
	
	private boolean defaultConfig =  false;

	private Map<ArgKey, Object> configMap;
	
	
	public VoucherArgConfig() {
		super();
	}


	public VoucherArgConfig(long orgId, long userId, Map<ArgKey, Object> configMap) {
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


	protected Map<ArgKey, Object> getConfigMap() {
		return configMap;
	}
	
	public Object getOriginalValue(ArgKey key) {
		Object originalValue = getConfigMap().get(key);
		return originalValue == null ? key.getDefaultValue() : originalValue;
	}
	
	/**
	 * The cast is unchecked, because the caller chooses T. A mismatch shows up as a
	 * ClassCastException where the result is assigned.
	 */
	public <T> T getArgValue(ArgKey key) {
		return (T)key.getValueReader().read(getOriginalValue(key));
	}
	
	public static VoucherArgConfig fromDynamic(long orgId, long userId, DynamicObject dynamicConfig) {
		ArgKey[] values = ArgKey.values();
		Map<ArgKey, Object> configMap = new HashMap<>(values.length);
		for (ArgKey key : values) {
			Object value = dynamicConfig.get(key.name());
			if (value != null) {
				configMap.put(key, value);
			}
		}
		return new VoucherArgConfig(orgId, userId, configMap);
	}

}
