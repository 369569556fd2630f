/*
 * Contract that identifies a voucher entry by its entry id and sequence number.
 */
package kd.fi.gl.voucher;

public interface IVoucherEntryPK {

	Long getEntryId();
	Integer getSeq();
}
