/*
 * Maps entries by sequence number only: both directions wrap the given entry's own seq, so an
 * entry maps to the same position.
 */
package kd.fi.gl.voucher.map;

import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.vo.EntrySeq;

public class EntrySeqMapping implements IEntryMapping<EntrySeq, EntrySeq> {
	@Override
	public EntrySeq getSourceEntry(IVoucherEntryPK mappingEntry) {
		return new EntrySeq(mappingEntry.getSeq());
	}

	@Override
	public EntrySeq getMappingEntry(IVoucherEntryPK sourceEntry) {
		return new EntrySeq(sourceEntry.getSeq());
	}
}
