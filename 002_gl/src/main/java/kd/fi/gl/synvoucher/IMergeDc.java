package kd.fi.gl.synvoucher;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合并借贷方向: nets the kept entry's debit against its credit
 */
public interface IMergeDc {
	/**
	 * oldEntryRow is the row that is kept, and newEntryRow is the row folded into it.
	 */
	boolean merge(DynamicObject oldEntryRow, DynamicObject newEntryRow);
}
