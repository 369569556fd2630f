/*
 * Entry mapping that ignores its argument and returns a new EmptyEntry in both directions. The
 * single instance is built once in the static block and handed out by empty(); the private
 * constructor blocks other instances.
 */
package kd.fi.gl.voucher.map.impl;

import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.map.IEntryMapping;

public class EmptyEntryMapping implements IEntryMapping<EmptyEntry, EmptyEntry> {
	private static final EmptyEntryMapping EMPTY_ENTRY_MAPPING;

	static {
		EMPTY_ENTRY_MAPPING = new EmptyEntryMapping();
	}

	public static EmptyEntryMapping empty() {
		return EMPTY_ENTRY_MAPPING;
	}

	private EmptyEntryMapping() {
	}

	@Override
	public EmptyEntry getMappingEntry(IVoucherEntryPK sourceEntry) {
		return EmptyEntry.empty();
	}

	@Override
	public EmptyEntry getSourceEntry(IVoucherEntryPK mappingEntry) {
		return EmptyEntry.empty();
	}
}
