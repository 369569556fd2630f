package kd.fi.gl.synvoucher;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取分录单价 (the group key part of the price)
 */
public interface IGetPrice {
	/**
	 * Compared by value in the group key; a null only matches another null.
	 */
	BigDecimal getValue(DynamicObject entryRow);
}
