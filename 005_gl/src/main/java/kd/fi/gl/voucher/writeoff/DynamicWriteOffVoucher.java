/*
 * Binds a write-off voucher object to its source voucher and finds which line on one side
 * corresponds to a line on the other. Each constructor reads the id, source, entries and write-off
 * type, then builds the entry mapping through WriteOffService from the populated object. The find
 * methods turn a line into an (id, seq) key, ask the entry mapping for the counterpart key and
 * look it up in a lazily built index of the other voucher's lines. Replacing the mapping drops
 * both indexes.
 */
package kd.fi.gl.voucher.writeoff;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.voucher.IVoucherEntryPK;
import kd.fi.gl.voucher.map.IEntryMapping;
import kd.fi.gl.voucher.map.VoucherEntryMap;
import kd.fi.gl.voucher.vo.DynamicVoucher;
import kd.fi.gl.voucher.vo.VoucherEntryPK;
import kd.fi.gl.voucher.vo.VoucherPK;

public class DynamicWriteOffVoucher extends WriteOffVoucher {
    private final DynamicObject voucher;
    private final DynamicObjectCollection entries;

    private VoucherEntryMap<IVoucherEntryPK, DynamicObject> sourceEntriesMap;
    private VoucherEntryMap<IVoucherEntryPK, DynamicObject> mappingEntriesMap;

    /**
     * Use this form when the source voucher's lines are loaded, because findSourceEntry can index
     * source lines only when the source is a DynamicVoucher.
     */
    public DynamicWriteOffVoucher(DynamicObject voucher, DynamicVoucher sourceVoucher) {
        this.voucher = voucher;
        setId(voucher.getLong("id"));

        setSourceVoucher(sourceVoucher);

        this.entries = voucher.getDynamicObjectCollection("entries");
        setWriteOffType(WriteOffTypeEnum.get(voucher.getString("againsttype")));

        // The mapping is built last, so id, source, entries and write-off type are already set on
        // the object passed to the builder.
        setEntryMapping(WriteOffService.buildEntryMapping(this));
    }

    public DynamicWriteOffVoucher(DynamicObject voucher) {
        this.voucher = voucher;
        setId(voucher.getLong("id"));

        // Only the id in "sourcebill" is kept, so findSourceEntry on an object built this way
        // throws KDBizException.
        setSourceVoucher(new VoucherPK(voucher.getLong("sourcebill")));

        this.entries = voucher.getDynamicObjectCollection("entries");
        setWriteOffType(WriteOffTypeEnum.get(voucher.getString("againsttype")));

        setEntryMapping(WriteOffService.buildEntryMapping(this));
    }

    public DynamicObject getVoucher() {
        return voucher;
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }

    public VoucherPK getSourceVoucher() {
        return super.getSourceVoucher();
    }

    @Override
    public void setEntryMapping(IEntryMapping<?, ?> entryMapping) {
        super.setEntryMapping(entryMapping);
        // Both cached indexes are cleared, so the next find call rebuilds them; this also runs
        // during construction, while they are still null.
        this.sourceEntriesMap = null;
        this.mappingEntriesMap = null;
    }

    private VoucherEntryMap<IVoucherEntryPK, DynamicObject> getSourceEntriesMap() {
        if (sourceEntriesMap == null) {
            // A plain VoucherPK source carries no entries, so the lookup cannot proceed.
            if (!(getSourceVoucher() instanceof DynamicVoucher))
                throw new KDBizException("Source voucher not has entries. ");

            DynamicObjectCollection collection = ((DynamicVoucher) getSourceVoucher()).getEntries();
            sourceEntriesMap = new VoucherEntryMap<>(collection.size());
            for (DynamicObject entry : collection) {
                // Keys pair id and seq exactly as the lookup keys do, so VoucherEntryPK equality
                // decides which line matches.
                sourceEntriesMap.put(new VoucherEntryPK(entry.getLong("id"), entry.getInt("seq")), entry);
            }
        }
        return sourceEntriesMap;
    }

    private VoucherEntryMap<IVoucherEntryPK, DynamicObject> getMappingEntriesMap() {
        if (mappingEntriesMap == null) {
            DynamicObjectCollection collection = getEntries();
            mappingEntriesMap = new VoucherEntryMap<>(collection.size());
            for (DynamicObject entry : collection) {
                mappingEntriesMap.put(new VoucherEntryPK(entry.getLong("id"), entry.getInt("seq")), entry);
            }
        }
        return mappingEntriesMap;
    }

    public Optional<DynamicObject> findSourceEntry(DynamicObject mappingEntry) {
        // Returns empty when the mapped key finds no line in the source index.
        return Optional.ofNullable(
                getSourceEntriesMap().get(
                        getEntryMapping().getSourceEntry(
                                new VoucherEntryPK(mappingEntry.getLong("id"), mappingEntry.getInt("seq")))));

    }

    public Optional<DynamicObject> findMappingEntry(DynamicObject sourceEntry) {
        // Same path in the other direction: a source line's key is mapped to a key on this voucher
        // and looked up in its own lines.
        return Optional.ofNullable(
                getMappingEntriesMap().get(
                        getEntryMapping().getMappingEntry(
                                new VoucherEntryPK(sourceEntry.getLong("id"), sourceEntry.getInt("seq")))));
    }
}
