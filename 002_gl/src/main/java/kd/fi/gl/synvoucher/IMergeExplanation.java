package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并摘要: merges the new entry's description into the kept entry
 */
public interface IMergeExplanation {
	/**
	 * oldEntryRow is the row that is kept, and newEntryRow is the row folded into it.
	 */
	boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
