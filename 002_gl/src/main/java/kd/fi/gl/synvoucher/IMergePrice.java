package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并单价: recomputes the kept entry's price after amounts and quantity are merged
 */
public interface IMergePrice {
	/**
	 * This reads the amounts and quantity of oldEntryRow after they have already been merged.
	 */
	boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
