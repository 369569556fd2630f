/*
 * Describes a write-off voucher as a key that links to its source voucher, an entry mapping
 * between their lines and a write-off type, each null until set.
 */
package kd.fi.gl.voucher.writeoff;

import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.voucher.IVoucherPK;
import kd.fi.gl.voucher.map.IEntryMapping;
import kd.fi.gl.voucher.map.IVoucherMapping;
import kd.fi.gl.voucher.vo.VoucherPK;

public class WriteOffVoucher extends VoucherPK implements IVoucherMapping<VoucherPK, WriteOffVoucher>, IVoucherPK {
    /**
     * Declared as VoucherPK so it can hold either a bare key or a DynamicVoucher that carries
     * loaded entries.
     */
    private VoucherPK sourceVoucher;

    private IEntryMapping<?, ?> entryMapping;

    private WriteOffTypeEnum writeOffType;

    public WriteOffVoucher() {
    }

    public WriteOffVoucher(Long id) {
        super(id);
    }

    @Override
    public VoucherPK getSourceVoucher() {
        return sourceVoucher;
    }

    public void setSourceVoucher(VoucherPK sourceVoucher) {
        this.sourceVoucher = sourceVoucher;
    }

    @Override
    public WriteOffVoucher getMappingVoucher() {
        return this;
    }

    @Override
    public IEntryMapping<?, ?> getEntryMapping() {
        return entryMapping;
    }

    public void setEntryMapping(IEntryMapping<?, ?> entryMapping) {
        this.entryMapping = entryMapping;
    }

    public WriteOffTypeEnum getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(WriteOffTypeEnum writeOffType) {
        this.writeOffType = writeOffType;
    }
}
