/*
 * Maps voucher entries between a source voucher and its mirror by entry id. getMappingEntry looks
 * up forward in a bidirectional map, and getSourceEntry looks up through its inverse view.
 */
package kd.fi.gl.voucher.map;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Map;

import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.vo.EntryId;

public class EntryIdMapping implements IEntryMapping<EntryId, EntryId> {
	private final BiMap<Long, Long> mapping;// K-源entryId,V-镜像entryId，双向不同时重复视为同一条分录

	public EntryIdMapping(Map<Long, Long> sourceEntryIdToMappingEntryId) {
		// HashBiMap.create throws IllegalArgumentException if two source ids share one mirror id,
		// so mirror ids must be unique.
		mapping = HashBiMap.create(sourceEntryIdToMappingEntryId);
	}

	public BiMap<Long, Long> getMapping() {
		return mapping;
	}

	@Override
	public EntryId getSourceEntry(IVoucherEntryPK mappingEntry) {
		return new EntryId(mapping.inverse().get(mappingEntry.getEntryId()));
	}

	@Override
	public EntryId getMappingEntry(IVoucherEntryPK sourceEntry) {
		return new EntryId(mapping.get(sourceEntry.getEntryId()));
	}
}
