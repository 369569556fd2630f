/*
 * Declares a single method mapping an entry row to its local exchange rate.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取分录本位币汇率
 */
public interface IGetLocalRate {
	BigDecimal getValue(DynamicObject entryRow);
}
