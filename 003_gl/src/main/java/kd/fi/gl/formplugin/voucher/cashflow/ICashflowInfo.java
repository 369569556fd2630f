/*
 * Common contract for computing a voucher's cash-flow Result, whether from the entity or from
 * stored rows.
 */
package kd.fi.gl.formplugin.voucher.cashflow;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICashflowInfo {
	Result calCfInfo(DynamicObject voucher, boolean localSet);
}
