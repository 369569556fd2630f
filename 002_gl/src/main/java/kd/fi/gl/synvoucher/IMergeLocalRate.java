package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并汇率: merges the new entry's rate into the kept entry
 */
public interface IMergeLocalRate {
	/**
	 * oldEntryRow is the row that is kept, and newEntryRow is the row folded into it.
	 */
	boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
