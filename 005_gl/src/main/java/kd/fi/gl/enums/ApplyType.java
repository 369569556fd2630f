/*
 * Manual and electronic voucher types, coded "0" and "1".
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum ApplyType {
	MANUAL("0"), ELECTRONIC("1");

	private String type;

	ApplyType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return getName(type);
	}

	/**
	 * Maps any code to its localized label through ResManager; an unknown code yields an empty
	 * string, and a null code throws NullPointerException from the switch.
	 */
	public String getName(String type) {
		switch (type) {
			case "0":
				return ResManager.loadKDString("手工凭证", "ApplyType_0", "fi-gl-common", new Object[0]);
			case "1":
				return ResManager.loadKDString("电子凭证", "ApplyType_1", "fi-gl-common", new Object[0]);
			default:
				return "";
		}
	}
}
