package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取分录摘要 (the group key part of the description)
 */
public interface IGetExplanation {
	/**
	 * A null return groups together with an empty description in GLVoucherEntryGroupKey.
	 */
	String getValue(DynamicObject entryRow);
}
