/*
 * Placeholder entry key with entry id 0 and seq -1; each call to empty() builds a new instance.
 */
package kd.fi.gl.voucher.map.impl;

import kd.fi.gl.voucher.IVoucherEntryPK;

public class EmptyEntry implements IVoucherEntryPK {
	public static EmptyEntry empty() {
		return new EmptyEntry();
	}

	@Override
	public Long getEntryId() {
		return 0L;
	}

	@Override
	public Integer getSeq() {
		return -1;
	}
}
