/*
 * Adapts the big-entry validator base to vouchers. It supplies a VoucherContext and wraps each
 * voucher in a VchExtDataEntityWrapper that carries the voucher's entries collection. It also
 * wraps each entry in a VchEntryWrapper, so subclasses work with voucher-specific wrappers.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.validate.bigdata.AbstractBigEntryValidator;
import kd.fi.gl.validate.bigdata.Context;
import kd.fi.gl.validate.bigdata.ExtDataEntityWrapper;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 凭证大数据校验器基类：凭证上下文、凭证及分录的包装
 */
public abstract class AbstractBaseVoucherValidator extends AbstractBigEntryValidator {

    @Override
    protected VoucherContext getContext() {
        // The cast holds as long as buildContext returns a VoucherContext, as the override below
        // does.
        return (VoucherContext) super.getContext();
    }

    @Override
    protected Context buildContext() {
        return new VoucherContext();
    }

    /**
     * 凭证包装，分录取自凭证的 entries
     */
    @Override
    protected ExtDataEntityWrapper wrapDataEntity(ExtendedDataEntity extendedDataEntity) {
        VchExtDataEntityWrapper wrapper = new VchExtDataEntityWrapper(extendedDataEntity);
        DynamicObject vchDyn = extendedDataEntity.getDataEntity();
        // Entries are attached only when the loaded entity type declares an entries property;
        // otherwise the voucher is still wrapped, but without entries.
        if (vchDyn.getDynamicObjectType().getProperty("entries") != null) {
            wrapper.setEntries(vchDyn.getDynamicObjectCollection("entries"));
        }
        return wrapper;
    }

    @Override
    protected EntryWrapper wrapEntryDyn(DynamicObject entryDyn) {
        return new VchEntryWrapper(entryDyn);
    }
}
